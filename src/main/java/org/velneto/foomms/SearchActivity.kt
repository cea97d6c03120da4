/*
 * Shows a one-line query box above a result list and runs a background lookup on every edit,
 * either over contacts or over stored messages, limited to one conversation when a number is
 * passed in. Each lookup increments the shared counter turn and keeps its own value. It publishes
 * on the UI thread only if no newer lookup has started, the activity is alive and the mode still
 * matches. The adapter reads inContacts, people and hits to decide which list and row layout to
 * show. dressFor clears both lists and reruns the query whenever the mode changes, and the names
 * cache is filled by worker threads and read by the adapter under a lock.
 */
package org.velneto.foomms

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Telephony
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import kotlin.concurrent.thread

// Tiny search: one line, results under it. Looks through your contacts
// or through all messages; flip between them with the dropdown.
// Tap a contact to write; tap a message to open its conversation.
class SearchActivity : Activity() {

    /**
     * Lazy, so the intent is read only once the activity exists; null means messages are searched
     * across all conversations.
     */
    private val number: String? by lazy { intent.getStringExtra(EXTRA_NUMBER) }
    /**
     * Read by the adapter, the click handler and both publish checks, so a mode switch immediately
     * changes which list is shown.
     */
    private var inContacts = false
    private var hits = emptyList<Store.Hit>()
    /**
     * Maps a number to a display name, or to the number itself when no contact matches; worker
     * threads write it and the adapter reads it, so every access is synchronized.
     */
    private val names = HashMap<String, String>()
    private lateinit var asked: EditText
    private lateinit var where: Button
    /**
     * For example, quick typing starts lookups with mine 1 and 2; if lookup 1 finishes last, 1 !=
     * turn (2), so its stale result is dropped.
     */
    private var turn = 0

    /**
     * typed marks the row built from the query itself when it reads as a phone number; it shows
     * write_to text and no second line.
     */
    private class Whom(val number: String, val name: String, val face: Bitmap?,
                       val typed: Boolean = false)
    private var people = emptyList<Whom>()

    // Painted faces for contacts without a photo, drawn from their fingerprint.
    private val foodjis by lazy { Foodjis.of(this) }
    // Swipe gestures get every touch first.
    private val swipes by lazy { Swipes.watch(this) }

    /**
     * A swipe that consumes the event stops normal dispatch; otherwise the touch reaches the views
     * as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent) = swipes.feed(ev) || super.dispatchTouchEvent(ev)

    private val found = object : BaseAdapter() {
        // Count, item and view all branch on inContacts; changing one without the others would
        // index the wrong list.
        override fun getCount() = if (inContacts) people.size else hits.size
        override fun getItem(i: Int) = if (inContacts) people[i] else hits[i]
        // Views are never recycled; each row is built fresh.
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, old: View?, parent: ViewGroup): View =
            if (inContacts) person(people[i]) else message(hits[i])

        private fun person(p: Whom): View = with(this@SearchActivity) {
            val pad = Look.dp(this, 8)
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, pad, 0, pad)
                addView(Look.face(this@SearchActivity, 44, null, p.face))
                addView(LinearLayout(this@SearchActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(Look.dp(this@SearchActivity, 12), 0, Look.dp(this@SearchActivity, 8), 0)
                    addView(Look.words(this@SearchActivity,
                        if (p.typed) getString(R.string.write_to, p.number) else p.name, 16f)
                        .apply { setTypeface(typeface, Typeface.BOLD); maxLines = 1 })
                    // The number line is skipped when the name is just the number, so it never
                    // shows twice.
                    if (!p.typed && p.name != p.number)
                        addView(Look.words(this@SearchActivity, p.number, 14f, dim = true))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Kept unfocusable so a focusable child does not stop the ListView's row click
                // from firing.
                addView(Look.small(this@SearchActivity, getString(R.string.whom_write)) { write(p.number) }
                    .apply { isFocusable = false })
            }
        }

        private fun message(r: Store.Hit): View = with(this@SearchActivity) {
            // Falls back from the cached name to the raw number, then to the unknown label for
            // hits without a number.
            val who = r.number?.let { synchronized(names) { names[it] } } ?: r.number ?: getString(R.string.unknown_number)
            // Time is relative to now at minute resolution, abbreviated.
            val line = getString(if (r.incoming) R.string.hit_from else R.string.hit_to, who) +
                "  ·  " + DateUtils.getRelativeTimeSpanString(r.at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL)
            val pad = Look.dp(this, 10)
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad / 2, pad, pad / 2, pad)
                addView(Look.words(this@SearchActivity, line, 13f, dim = true))
                // Newlines are flattened so the three-line cap applies to wrapped text rather than
                // hard breaks.
                addView(Look.words(this@SearchActivity, r.words.replace('\n', ' '), 16f).apply {
                    maxLines = 3; ellipsize = TextUtils.TruncateAt.END
                })
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        Look.dress(this)
        super.onCreate(state)
        // With a number we search only that conversation.
        inContacts = number == null && Conf.searchContacts(this)
        asked = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
            addTextChangedListener(object : TextWatcher {
                // Every change, including clearing the box, starts a fresh lookup.
                override fun afterTextChanged(s: Editable?) = look(s.toString())
                override fun beforeTextChanged(c: CharSequence?, i: Int, a: Int, b: Int) {}
                override fun onTextChanged(c: CharSequence?, i: Int, a: Int, b: Int) {}
            })
        }
        val list = ListView(this).apply {
            divider = null
            adapter = found
            onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
                if (inContacts) { people.getOrNull(i)?.let { write(it.number) }; return@OnItemClickListener }
                val r = hits[i]
                // A hit without a number cannot open a conversation, so the tap does nothing.
                val n = r.number ?: return@OnItemClickListener
                // The hit's time goes along with the number as the "at" extra.
                startActivity(Intent(this@SearchActivity, ThreadActivity::class.java)
                    .putExtra(EXTRA_NUMBER, n).putExtra("at", r.at))
            }
        }
        val pad = Look.dp(this, 12)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            // The contact/message dropdown — but only when there's a choice to make.
            addView(LinearLayout(this@SearchActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(asked, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                where = Look.small(this@SearchActivity, "") { choose() }
                if (number == null) addView(where)   // in a thread, never any choice about who
            })
            // Height 0 with weight 1 lets the list fill what the search row leaves.
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        Edges.fit(this)
        // Also fires the first lookup, with the empty query.
        dressFor()
        asked.requestFocus()
    }

    private fun choose() {
        val items = arrayOf(getString(R.string.search_contacts), getString(R.string.search_all))
        AlertDialog.Builder(this).setItems(items) { _, which ->
            inContacts = which == 0
            Conf.searchContacts(this, inContacts)
            dressFor()
        }.show()
    }

    private fun dressFor() {
        // A conversation search takes precedence over the contacts/messages mode.
        setTitle(if (number != null) R.string.search_here else if (inContacts) R.string.search_contacts else R.string.search_all)
        asked.setHint(if (inContacts) R.string.whom_hint else R.string.search_hint)
        where.text = getString(if (inContacts) R.string.contacts else R.string.talks) + " ▾"
        // Both lists are emptied so rows from the previous mode or query do not linger until the
        // new lookup lands.
        hits = emptyList(); people = emptyList(); found.notifyDataSetChanged()
        look(asked.text.toString())
    }

    private fun write(to: String) =
        startActivity(Intent(this, ThreadActivity::class.java).putExtra(EXTRA_NUMBER, to))

    private fun lookContacts(wanted: String) {
        // Shares turn with look, so switching modes also voids pending lookups of the other kind.
        val mine = ++turn
        thread {
            val out = ArrayList<Whom>()
            // The typed number goes first, so the check below drops contacts with the same number.
            Phone.plain(wanted)?.let { out.add(Whom(it, it, null, typed = true)) }
            // Without contact permission only the typed row can appear.
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Book.find(this, wanted, MOST_CONTACTS).forEach { c ->
                    // Skip numbers already listed.
                    if (out.none { Phone.same(it.number, c.number) }) {
                        val info = Book.who(this, c.number)
                        // Uses the contact's photo when Book.face gives one, else a painted face
                        // from the fingerprint, else no face.
                        out.add(Whom(c.number, c.name, info?.let { Book.face(this, it) }
                            ?: info?.fingerprint?.let { foodjis.face(it) }))
                    }
                }
            }
            // inContacts is rechecked because the user may have switched to messages while this
            // thread ran.
            runOnUiThread { if (!isFinishing && !isDestroyed && mine == turn && inContacts) { people = out; found.notifyDataSetChanged() } }
        }
    }

    private fun look(wanted: String) {
        // Contact mode bumps turn itself inside lookContacts.
        if (inContacts) { lookContacts(wanted); return }
        val mine = ++turn
        thread {
            // Null searches everything; otherwise the conversation id comes from Store.thread or
            // the system, with -1 when both fail.
            val talk = number?.let {
                runCatching { Store.thread(this, it) ?: Telephony.Threads.getOrCreateThreadId(this, it) }.getOrNull() ?: -1L
            }
            // A failed search shows an empty list instead of crashing the thread.
            val out = runCatching { Store.search(this, wanted, talk) }.getOrDefault(emptyList())
            // Name each result where we can.
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                // distinct asks once per number per search, and the cache skips numbers named by
                // earlier searches.
                out.mapNotNull { it.number }.distinct().forEach { n ->
                    if (synchronized(names) { n !in names }) {
                        // Misses store the number itself, so unknown numbers are not looked up
                        // again.
                        val name = Book.who(this, n)?.name ?: n
                        synchronized(names) { names[n] = name }
                    }
                }
            runOnUiThread { if (!isFinishing && !isDestroyed && mine == turn && !inContacts) { hits = out; found.notifyDataSetChanged() } }
        }
    }

    /**
     * MOST_CONTACTS caps how many contacts Book.find returns per keystroke.
     */
    companion object { const val EXTRA_NUMBER = "number"; private const val MOST_CONTACTS = 200 }
}
