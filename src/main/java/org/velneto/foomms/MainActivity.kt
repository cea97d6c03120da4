/*
 * Lists the phone's message conversations, one row per talk, and keeps the list fresh as messages
 * change. fill() is the hub: on a background thread it reads talks from Store, builds each Row
 * from contact data in Book and signature data in Opened and Pgp, then hands the rows to the main
 * thread, where redraw() picks what the adapter shows. A turn counter makes results from an older
 * fill() drop away once a newer one has started. The name, row and count caches live in the
 * companion, so they outlast the activity and are cleared on a fresh start or when Book.written
 * changes. onResume shows permission and setup prompts before filling, and onStart and onStop
 * attach and detach a content observer and a one-second ticker for the closing bar.
 */
package org.velneto.foomms

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActionBar
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import kotlin.concurrent.thread

class MainActivity : Activity() {

  /**
   * one prepared list entry, built in rowFor off the main thread so getView only has to lay out
   * views; name falls back from the contact's name to the number to the unknown-number string
   */
  class Row(
    val talk: Store.Talk,
    val person: Book.Person?,
    val face: Bitmap?,
    val name: String,
    val verdict: Verdict,
    val last: String,
    // validity of the person's key, if known
    val standing: String? = null,
  )

  /**
   * rows for all talks; while everyWhole is false it may hold only the first FIRST talks
   */
  private var every: List<Row> = emptyList()

  // the unread talks when read on their own; null means filter them out of every
  private var unreadRows: List<Row>? = null

  /**
   * kept across recreation under ONLY_UNREAD through onSaveInstanceState and onCreate
   */
  private var onlyUnread = false

  /**
   * what the adapter shows; only redraw assigns it, choosing between every and the unread rows
   */
  private var rows: List<Row> = emptyList()
  private val provider by lazy { Provider(this) }
  /**
   * armored blocks with a verify request in flight; add returns false for a block already here, so
   * no block is asked twice at once
   */
  private val verifying = HashSet<String>()

  /**
   * every getView builds a fresh view tree from rows and ignores the recycled view
   */
  private val talks = object : BaseAdapter() {
    override fun getCount() = rows.size
    override fun getItem(at: Int) = rows[at]
    override fun getItemId(at: Int) = rows[at].talk.thread

    // a coloured bar for the verdict, a gap, a 44dp face, then a column holding the name and time
    // above a one-line preview
    override fun getView(at: Int, old: View?, parent: ViewGroup): View {
      val row = rows[at]
      val gap = Look.dp(this@MainActivity, 12)

      val head = LinearLayout(this@MainActivity).apply {
        orientation = LinearLayout.HORIZONTAL
      }
      head.addView(
        Look.words(this@MainActivity, marked(row), 17f)
          .apply {
            // the name is bold for unread talks and normal otherwise
            setTypeface(typeface, if (row.talk.unread) Typeface.BOLD else Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
          },
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
      )
      head.addView(
        Look.words(this@MainActivity, ago(row.talk.at), 13f, true)
      )

      val words = LinearLayout(this@MainActivity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(gap, 0, 0, 0)
        addView(head)
        // the preview is flattened to one line by turning newlines into spaces, and is dimmed once
        // the talk is read
        addView(
          Look.words(
            this@MainActivity,
            row.last.replace('\n', ' '),
            14f,
            !row.talk.unread,
          ).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
          }
        )
      }

      val line = LinearLayout(this@MainActivity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
      }
      // the bar is 6dp wide and 44dp tall, the same height as the face beside it
      line.addView(View(this@MainActivity).apply {
        background = Look.rounded(Look.colour(row.verdict), Look.dp(this@MainActivity, 3))
      }, LinearLayout.LayoutParams(
        Look.dp(this@MainActivity, 6),
        Look.dp(this@MainActivity, 44),
      ))
      line.addView(View(this@MainActivity), LinearLayout.LayoutParams(gap, 1))
      line.addView(Look.face(this@MainActivity, 44, null, row.face))
      line.addView(words, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      // the left padding is only 4dp because the verdict bar already sits at that edge
      line.setPadding(Look.dp(this@MainActivity, 4), gap, gap, gap)
      return line
    }
  }

  /**
   * holds the permission and setup prompts; onResume empties and rebuilds it each time
   */
  private lateinit var asking: LinearLayout
  private lateinit var list: ListView
  private lateinit var detail: TextView
  private lateinit var shower: Button

  private lateinit var all: TextView
  private lateinit var unread: TextView

  override fun onCreate(state: Bundle?) {
    Look.dress(this)
    // records the dark setting in force at creation, so that onResume can recreate the activity
    // when it changes
    dressed = Look.dark

    super.onCreate(state)

    setTitle(getString(R.string.app_title))

    // last known counts, shown until fresh ones are read
    if (counts == null) {
      // counts lives in the companion, so the saved value is read from preferences only once per
      // process
      counts = Store.Counts.of(getSharedPreferences("counts", MODE_PRIVATE).getString("last", null))
    }

    // a fresh start drops the cached names and rows
    if (state == null) {
      // a recreation, such as a rotation, passes a state and keeps both caches
      synchronized(people) { people.clear() }
      synchronized(lines) { lines.clear() }
    }
    onlyUnread = state?.getBoolean(ONLY_UNREAD) ?: false

    // Outbox is shut unless some talk is open or the launch carries a share
    if (!Opened.anyOpen() && intent?.action != Intent.ACTION_SEND) {
      Outbox.shut(this)
    }

    all = Look.words(this, "", 15f).apply {
      setTextColor(Look.ORANGE)
      setTypeface(typeface, Typeface.BOLD)
    }
    unread = Look.words(this, "", 13f).apply { setTextColor(0xFFE0E7FF.toInt()) }

    actionBar?.apply {
      setDisplayShowTitleEnabled(false)
      setDisplayShowCustomEnabled(true)
      customView = LinearLayout(this@MainActivity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // tapping anywhere in the bar toggles the unread filter, as the shower button does
        setOnClickListener { filter(!onlyUnread) }
        val mark = Look.dp(this@MainActivity, 36)
        addView(Look.icon(this@MainActivity, R.drawable.settings, getString(R.string.configure)) { Menus.configure(this@MainActivity) })
        addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.launcher) },
          LinearLayout.LayoutParams(mark, mark).apply { marginStart = Look.dp(this@MainActivity, 4) })
        addView(
          LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Look.dp(this@MainActivity, 12), 0, 0, 0)
            addView(all)
            // shower is assigned here, inside the bar, so the lateinit is set before redraw reads
            // it
            shower = Look.small(this@MainActivity, getString(R.string.show_unread)) { filter(!onlyUnread) }
            addView(LinearLayout(this@MainActivity).apply {
              orientation = LinearLayout.HORIZONTAL
              gravity = Gravity.CENTER_VERTICAL
              addView(unread)
              addView(shower, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
              ).apply { marginStart = Look.dp(this@MainActivity, 10) })
            })
          }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        addView(Look.icon(this@MainActivity, R.drawable.search, getString(R.string.search_all)) { Menus.search(this@MainActivity) })
      }
      customView.layoutParams = ActionBar.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      )
    }

    val screen = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      asking = Look.column(this@MainActivity)
      list = ListView(this@MainActivity).apply {
        setDivider(null)
        adapter = talks
        // a long press opens the talk's menu through about and returns true to consume the press
        setOnItemLongClickListener { _, _, position, _ ->
          about(rows[position])
          true
        }
        setOnItemClickListener { _, _, position, _ -> open(rows[position].talk) }
      }
      // first access to closing builds it and its remaining line, placing the bar above the
      // prompts
      addView(closing)
      addView(asking)
      detail = Look.words(this@MainActivity, "", 14f, true).apply {
        val pad = Look.dp(context, 16)
        setPadding(pad, pad / 2, pad, pad / 2)
        visibility = View.GONE
        // tapping the detail text leaves the unread view
        setOnClickListener { filter(false) }
      }
      addView(detail)
      addView(list, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
      ))
      val gap = Look.dp(this@MainActivity, 8)
      addView(
        Look.button(this@MainActivity, getString(R.string.write)) {
          Menus.write(this@MainActivity)
        }.apply {
          textSize = 16f
        },
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
          setMargins(gap, 0, gap, gap)
        }
      )
    }
    setContentView(screen)
    Edges.fit(this)

    // handles a share that started the activity; onNewIntent handles shares that arrive later
    shared(intent)
  }

  // asks the provider to check signed messages that have no known result yet
  private fun verifySigned(found: List<Row>) {
    // takes the inner block of each row whose last message holds armor, skipping locked blocks,
    // blocks whose words are already known, and blocks already being verified
    val asked = found
      .mapNotNull { row -> Pgp.armorIn(row.talk.last)?.let { Opened.inner(it) } }
      .filter { !Pgp.isLocked(it) && Opened.words(it) == null && verifying.add(it) }
    // one countdown for all requests: when the last answer comes in, fill runs once, but only if
    // at least one answer was Done; with three asked and two Done, fill runs after the third
    // answer
    var left = asked.size
    var any = false
    for (armor in asked) {
      provider.ask(Intent(Provider.DECRYPT_VERIFY), armor.toByteArray()) { answer ->
        if (isFinishing || isDestroyed) return@ask
        if (answer is Provider.Answer.Done) {
          Signer.keep(this, armor, answer)
          verifying.remove(armor)
          any = true
        }
        left--
        if (left == 0 && any) fill()
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    shared(intent)
  }

  // a text or file shared to the app opens the compose window
  private fun shared(asked: Intent?) {
    // only ACTION_SEND with text or a file opens the compose window; any other intent is left
    // alone
    if (asked == null || asked.action != Intent.ACTION_SEND) return
    val text = asked.getStringExtra(Intent.EXTRA_TEXT)
    @Suppress("DEPRECATION") val file = asked.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    if (text == null && file == null) return
    // drops the share from this activity's intent
    setIntent(Intent(this, MainActivity::class.java))
    Menus.write(this, text, file)
  }

  /**
   * does nothing when the mode is unchanged
   */
  private fun filter(only: Boolean) {
    if (only == onlyUnread) return
    onlyUnread = only
    // dropping unreadRows makes redraw filter every at once, so the switch shows something before
    // fill returns
    unreadRows = null
    redraw()
    // fill runs when switching to unread, or back to all when every holds only the first slice; a
    // whole every is shown as it is
    if (onlyUnread || !everyWhole) fill()
  }

  override fun onActivityResult(request: Int, outcome: Int, data: Intent?) {
    super.onActivityResult(request, outcome, data)
    // Saving.done gets every activity result and may show a message as a long toast
    Saving.done(this, request, outcome, data) { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
  }

  override fun onSaveInstanceState(state: Bundle) {
    super.onSaveInstanceState(state)
    state.putBoolean(ONLY_UNREAD, onlyUnread)
  }

  override fun onResume() {
    super.onResume()
    // the dark setting changed since creation, so the activity is rebuilt and this resume goes no
    // further
    if (Look.wantsDark(this) != dressed) {
      recreate()
      return
    }
    Look.dress(this)

    asking.removeAllViews()
    // only the NEEDED permissions still missing; all of them are requested together, though only a
    // missing READ_SMS shows the prompt
    val need = NEEDED.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    when {
      Manifest.permission.READ_SMS in need -> {
        asking.visibility = View.VISIBLE
        asking.addView(Look.words(this, getString(R.string.about), dim = true))
        asking.addView(
          Look.words(this, getString(R.string.why_read)).apply {
            setPadding(0, Look.dp(context, 12), 0, Look.dp(context, 12))
          }
        )
        asking.addView(
          Look.button(this, getString(R.string.allow)) {
            requestPermissions(need.toTypedArray(), 1)
          }
        )
        // without READ_SMS the list is not filled
        return
      }
      else -> asking.visibility = View.GONE
    }

    // offer to install foodjis when no provider is found
    if (Provider.whom(this) == null) {
      val name = "foodjis"
      asking.visibility = View.VISIBLE
      asking.addView(
        Look.words(this, getString(R.string.no_foodjis, name), 14f, true).apply {
          setPadding(0, 0, 0, Look.dp(context, 8))
        }
      )
      asking.addView(
        Look.button(this, getString(R.string.install_foodjis, name)) {
          Provider.install(this)
        }
      )
    }

    // offer to become the default SMS app
    if (!Keep.ours(this)) {
      asking.visibility = View.VISIBLE
      asking.addView(
        Look.words(this, getString(R.string.not_default), 14f, true).apply {
          setPadding(0, 0, 0, Look.dp(context, 8))
        }
      )
      asking.addView(
        Look.button(this, getString(R.string.become_default)) { becomeDefault() }
      )
    }

    // reached whenever READ_SMS is granted, whatever other prompts are showing
    fill()
  }

  override fun onDestroy() {
    provider.close()
    super.onDestroy()
  }

  /**
   * after the permission dialog, onResume runs again to rebuild the prompts and fill
   */
  override fun onRequestPermissionsResult(request: Int, permissions: Array<out String>, results: IntArray) =
    onResume()

  private val closing by lazy {
    // closes every open talk, shuts Outbox, then ticks so the bar hides and refills the list
    Look.closing(this, remaining, getString(R.string.close_all)) {
      Opened.closeAll()
      Outbox.shut(this)
      tick()
      fill()
    }
  }

  // tapping the line opens the conversation it names
  private val remaining by lazy {
    Look.words(this, "", 14f).apply {
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.MIDDLE
      setOnClickListener { goToLatest() }
    }
  }

  /**
   * reposts itself every second on closing's handler; onStart and onStop remove pending runs so
   * only one chain is live
   */
  private val ticking = object : Runnable {
    override fun run() {
      tick()
      closing.postDelayed(this, 1_000)
    }
  }

  private fun goToLatest() {
    // does nothing when no talk is open or its thread has no number
    val top = Opened.latest() ?: return
    val number = Opened.number(top.first) ?: return
    startActivity(Intent(this, ThreadActivity::class.java)
      .putExtra("number", number)
      .putExtra("thread", top.first))
  }

  private fun tick() {
    val top = Opened.latest()
    if (top != null) {
      val (_, label, until) = top
      // 999 is added before Media.clock so a partial second is not dropped: 1 ms left becomes
      // 1000, and a passed deadline is clamped to 0
      val text = getString(R.string.closes_talk, label ?: "", Media.clock((until - System.currentTimeMillis() + 999).coerceAtLeast(0)))
      val marked = SpannableString(text)
      // the label is underlined only if it is non-empty and found in the text, which is why
      // label!! cannot fail at that point
      val at = if (label.isNullOrEmpty()) -1 else text.indexOf(label)
      if (at >= 0) {
        marked.setSpan(UnderlineSpan(), at, at + label!!.length, 0)
      }
      remaining.text = marked
    }
    closing.visibility = if (top != null) View.VISIBLE else View.GONE
    // the last open talk has just closed
    if (top == null && wasOpen) {
      if (!Opened.anyOpen()) Outbox.shut(this)
      fill()
    }
    wasOpen = top != null
  }

  override fun onStart() {
    super.onStart()
    closing.removeCallbacks(ticking)
    ticking.run()
    // refill on any change to the messages
    runCatching {
      contentResolver.registerContentObserver(Uri.parse("content://mms-sms/"), true, arrivals)
    }
  }

  override fun onStop() {
    closing.removeCallbacks(ticking)
    contentResolver.unregisterContentObserver(arrivals)
    super.onStop()
  }

  private var wasOpen = false

  private val arrivals = object : ContentObserver(Handler(Looper.getMainLooper())) {
    // runs on the main looper; a burst of changes starts many fills, but only the latest one shows
    override fun onChange(self: Boolean) = fill()
  }

  // counts fill calls; results of an older call are dropped
  private var turns = 0

  // true once every talk has been read into every
  private var everyWhole = false

  /**
   * reads talks and builds rows on a new thread, then shows them through show, which keeps only
   * this turn's results
   */
  private fun fill() {
    // without READ_CONTACTS no number is looked up, so names fall back to numbers
    val named = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    val turn = ++turns
    // the mode is captured at the call, so rows land in the list that this fill was reading for
    val filtered = onlyUnread

    // when Book.written has moved on, cached names and rows are dropped so the rows are rebuilt
    if (written != Book.written) {
      synchronized(people) { people.clear() }
      synchronized(lines) { lines.clear() }
      written = Book.written
    }

    thread {
      val foodjis = Foodjis.of(this)
      // true once a newer fill has started
      val stale = { turn != turns }

      // the contact's photo first, then the face foodjis knows for the fingerprint
      fun face(person: Book.Person?): Bitmap? = person
        ?.let { Book.face(this, it) }
        ?: person?.fingerprint?.let { foodjis.face(it) }

      fun rowFor(talk: Store.Talk): Row {
        // a cached row is reused only if its time, unread flag and last text all match the fresh
        // talk
        synchronized(lines) { lines[talk.thread] }
          ?.takeIf {
            it.talk.at == talk.at && it.talk.unread == talk.unread && it.talk.last == talk.last
          }
          ?.let { return it }

        val sender = if (named) talk.number else null
        val person = sender?.let {
          // people keeps null results too, so a number with no contact is not looked up again
          synchronized(people) { if (people.containsKey(it)) return@let people[it] }
          Book.who(this, it).also { who ->
            synchronized(people) { people[it] = who }
          }
        }
        val envelope = Pgp.armorIn(talk.last)
        val block = envelope?.let { Opened.inner(it) }
        // a talk without armor is RED; a block with no known verdict is GREY
        val verdict = if (block == null) Verdict.RED else Opened.verdict(this, block) ?: Verdict.GREY
        // plain text for unsigned talks, the known words of a block, or else a locked or signed
        // placeholder
        val words = if (block == null) talk.last else Opened.words(block)?.words ?: getString(
          if (Pgp.isLocked(block)) R.string.locked_message
          else R.string.signed_message
        )
        val row = Row(
          talk,
          person,
          face(person),
          person?.name ?: talk.number ?: getString(R.string.unknown_number),
          verdict,
          words,
          person?.fingerprint?.let { foodjis.card(it) }?.validity,
        )
        // only rows without a block are cached; rows with a block are rebuilt each fill, so
        // Opened.verdict and Opened.words are read again
        if (block == null)
          synchronized(lines) { lines[talk.thread] = row }
        return row
      }

      fun show(found: List<Row>, whole: Boolean = false) {
        runOnUiThread {
          if (!isFinishing && !isDestroyed && turn == turns) {
            // Every is read again once the unread rows were, as messages may have come meanwhile.
            if (filtered) unreadRows = found.also { everyWhole = false } else {
              every = found
              everyWhole = whole
            }
            redraw()
            // rows shown are checked for signatures that still lack a result
            verifySigned(found)
          }
        }
      }

      fun count() {
        // a failed count is skipped; a good one is saved to preferences for the next cold start
        // and redraws the header
        runCatching { Store.counts(this) }.getOrNull()?.let { known ->
          counts = known
          getSharedPreferences("counts", MODE_PRIVATE)
            .edit().putString("last", known.kept()).apply()
          runOnUiThread {
            if (!isFinishing && !isDestroyed) redraw()
          }
        }
      }

      if (filtered) {
        val right = runCatching {
          // reads every talk with the third argument set to true, and hands stale to Store as well
          Store.talks(this, Int.MAX_VALUE, true, stale)
        }.getOrDefault(emptyList())
        show(right.map { talk -> rowFor(talk) })
        if (!stale()) count()
      } else {
        val first = runCatching { Store.talks(this, FIRST) }.getOrDefault(emptyList())
        // fewer than FIRST talks means this is already the whole list: with 12 talks they are
        // shown as whole and the thread stops, while with 20 the full read follows
        show(first.map { talk -> rowFor(talk) }, first.size < FIRST)
        if (!stale()) count()
        if (first.size < FIRST || stale()) return@thread

        // the full list, behind the first slice already shown
        val right = runCatching {
          Store.talks(this, Int.MAX_VALUE, given = stale)
        }.getOrDefault(emptyList())
        // checked again after the long read so an older result cannot replace a newer one
        if (stale()) return@thread
        show(right.map { talk -> rowFor(talk) }, true)
      }
    }
  }

  private fun redraw() {
    rows = when {
      // in unread mode every is filtered locally until the unread rows arrive
      !onlyUnread -> every
      else -> unreadRows ?: every.filter { row -> row.talk.unread }
    }
    talks.notifyDataSetChanged()
    // the header and detail text change only once counts are known
    val known = counts
    known?.let {
      all.text = getString(R.string.count_all, it.pgp, it.all)
      unread.text = getString(R.string.count_unread, it.unreadPgp, it.unread)
      // byte count with thousands separators
      val bytesStr = NumberFormat.getIntegerInstance().format(it.bytes)
      detail.text = SpannableStringBuilder(
        getString(R.string.count_detail, it.all, it.sms, it.mms, it.pgp, it.pgpSms, it.pgpMms, it.talks, bytesStr)
      )
        .append("\n\n")
        .append(getString(R.string.count_detail_unread, it.unread), StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        .append(getString(R.string.count_detail_unread_rest, it.unreadPgp, it.unreadTalks))
    }
    // the detail text shows only in unread mode and only when counts are known
    detail.visibility = if (onlyUnread && known != null) View.VISIBLE else View.GONE
    shower.text = getString(if (onlyUnread) R.string.show_all else R.string.show_unread)
  }

  private fun marked(row: Row): CharSequence =
    SpannableStringBuilder(row.name).apply {
      // the key's validity next to the name
      row.standing?.let { append("  ").append(Look.badge(it)) }
      // a mark is appended when Marks reports the number as muted
      if (Marks.muted(this@MainActivity, row.talk.number)) append("  \uD83D\uDD15")
    }

  private fun about(row: Row) {
    // talks without a number get no menu
    val sender = row.talk.number ?: return
    // tie and refresh open the thread with that ask; two callbacks refill the list and the last
    // saves the talk
    TalkMenu.show(
      this, row.name, sender, row.person, row.talk.thread,
      { open(row.talk, "tie") },
      { open(row.talk, "refresh") },
      { fill() },
      { fill() },
      { Saving.save(this, row.talk.thread, row.name) },
    )
  }

  private fun open(talk: Store.Talk, ask: String? = null) {
    startActivity(
      Intent(this, ThreadActivity::class.java)
        .putExtra("number", talk.number ?: getString(R.string.unknown_number))
        .putExtra("thread", talk.thread)
        .putExtra("ask", ask)
    )
  }

  @Suppress("DEPRECATION")
  @SuppressLint("NewApi")
  private fun becomeDefault() {
    startActivityForResult(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        (getSystemService(RoleManager::class.java) as RoleManager)
          .createRequestRoleIntent(RoleManager.ROLE_SMS)
      else Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
        .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName),
      3,
    )
  }

  /**
   * time since then at minute resolution, in abbreviated form
   */
  private fun ago(then: Long): CharSequence = DateUtils.getRelativeTimeSpanString(
    then, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
  )

  private var dressed = false

  /**
   * fields here outlive any one activity; people and lines are locked on themselves because fill's
   * thread and the main thread both touch them
   */
  private companion object {
    // talks read before the full list
    const val FIRST = 20
    const val ONLY_UNREAD = "onlyUnread"

    // shared by every instance of the activity
    @Volatile var counts: Store.Counts? = null
    @Volatile var written = 0
    val people = HashMap<String, Book.Person?>()
    val lines = HashMap<Long, Row>()

    val NEEDED = listOf(
      Manifest.permission.READ_SMS,
      Manifest.permission.SEND_SMS,
      Manifest.permission.READ_CONTACTS,
    )
  }
}
