package org.velneto.foomms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * A new message to one or many: recipients typed or chosen from the contacts, the words and what is
 * attached, prefilled from what was shared (EXTRA_TEXT, EXTRA_STREAM). One recipient's message goes
 * as a talk's does and opens that talk; several each get the same message in turn.
 */
class WriteActivity : Activity() {

    private val chosen = ArrayList<Book.Found>()
    private var found: List<Book.Found> = emptyList()
    private val provider by lazy { Provider(this) }
    private val writing by lazy { Writing(this, provider, { chosen.map { it.number } }, ::gone).apply { going = ::sending } }

    private lateinit var whom: EditText
    private lateinit var number: EditText
    private lateinit var soFar: android.widget.TextView
    private lateinit var suggestions: ArrayAdapter<String>

    // Counts lookups; an older one's answer is dropped.
    private var turn = 0

    override fun onCreate(state: Bundle?) {
        Look.dress(this)
        super.onCreate(state)
        setTitle(R.string.write)

        soFar = Look.words(this, "", 15f)
        whom = EditText(this).apply {
            setHint(R.string.whom_hint)
            setSingleLine()
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = look(s.toString())
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        number = EditText(this).apply {
            setHint(R.string.number_hint)
            inputType = InputType.TYPE_CLASS_PHONE
            setSingleLine()
        }
        suggestions = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val pad = Look.dp(this, 8)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(LinearLayout(this@WriteActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(soFar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Look.small(this@WriteActivity, "\u2715") {
                    chosen.clear()
                    show()
                })
            })
            addView(whom)
            addView(LinearLayout(this@WriteActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(number, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Look.small(this@WriteActivity, "+") { typed() })
            })
            addView(ListView(this@WriteActivity).apply {
                adapter = suggestions
                setOnItemClickListener { _, _, position, _ -> found.getOrNull(position)?.let { choose(it) } }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(writing.view)
        })
        Edges.fit(this)
        show()

        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { writing.words.setText(it) }
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { writing.attach(it) }
    }

    /** The contacts whose name or number holds what was typed. */
    private fun look(typed: String) {
        val mine = ++turn
        if (typed.isBlank() || checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            found = emptyList()
            suggestions.clear()
            return
        }
        thread {
            val out = Book.find(this, typed)
            runOnUiThread {
                if (mine != turn || isDestroyed) return@runOnUiThread
                found = out
                suggestions.clear()
                suggestions.addAll(out.map { "${it.name}  ${it.number}" })
            }
        }
    }

    /** Adds the typed number, or says it is none. */
    private fun typed() {
        val typed = number.text.toString()
        val plain = Phone.plain(typed) ?: return say(getString(R.string.not_a_number, typed))
        number.setText("")
        choose(Book.Found(plain, plain))
    }

    private fun choose(one: Book.Found) {
        if (chosen.none { Phone.same(it.number, one.number) }) chosen += one
        whom.setText("")
        show()
    }

    /** Shows whom the message goes to, and offers locking when it goes to one person with a usable key. */
    private fun show() {
        soFar.text = getString(R.string.whom_so_far, chosen.joinToString(", ") { it.name })
        val one = chosen.singleOrNull()
        writing.meet(null, false)
        if (one != null) thread {
            val person = Book.who(this, one.number)
            val usable = person?.fingerprint?.let { Foodjis.of(this).card(it)?.usable } == true
            runOnUiThread { if (chosen.singleOrNull() == one) writing.meet(person, usable) }
        }
    }

    private fun sending() {
        if (chosen.size > 1) title = getString(R.string.many_title, chosen.size)
    }

    /** Once sent: one recipient's talk opens; several are told how it went. */
    private fun gone(failed: List<String>) {
        val to = chosen.toList()
        if (to.size == 1 && failed.isEmpty()) {
            startActivity(Intent(this, ThreadActivity::class.java).putExtra("number", to[0].number))
            finish()
            return
        }
        setTitle(R.string.write)
        if (failed.isEmpty()) {
            say(getString(R.string.many_sent, to.size))
            finish()
        } else say(getString(R.string.many_failed, to.filter { it.number in failed }.joinToString(", ") { it.name }))
    }

    private fun say(words: String) = Toast.makeText(this, words, Toast.LENGTH_LONG).show()

    override fun onActivityResult(request: Int, outcome: Int, data: Intent?) {
        super.onActivityResult(request, outcome, data)
        writing.result(request, outcome, data)
    }

    override fun onRequestPermissionsResult(request: Int, permissions: Array<out String>, results: IntArray) =
        writing.allowed(request, results)

    override fun onDestroy() {
        writing.drop()
        provider.close()
        super.onDestroy()
    }
}
