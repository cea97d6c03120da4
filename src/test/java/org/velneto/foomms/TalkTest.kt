/*
 * Exercises ThreadActivity: order and read marks, opening at a search hit, opening and saving an
 * attachment, opening locked lines for a while, letting in new locked lines, the provider's unlock
 * screen, and each line's long-press menu. Tests seed through Screens.phone() and insert extra SMS
 * and MMS rows straight into the platform providers before opening the talk, so the screen loads
 * them when it is created. menu() and yes() act on ShadowAlertDialog's latest dialog, which is why
 * each is called right after the step that shows that dialog. FoodjisApp.locked switches the
 * provider between giving words and asking for its own screen.
 */
package org.velneto.foomms

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import host.FoodjisApp
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The talk screen: reading a talk, letting it in, and a line's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class TalkTest {

    private val app get() = Handset.app
    /**
     * True when any view under the screen's decor shows exactly these words, as found by
     * Handset.find.
     */
    private fun shows(screen: Activity, words: String) = Handset.find(screen.window.decorView, words) != null

    /**
     * Type 1 is a received message in the platform SMS provider, and read 1 keeps it out of unread
     * counts.
     */
    private fun incoming(number: String, body: String, at: Long) = app.contentResolver.insert(Uri.parse("content://sms"),
        ContentValues().apply { put("address", number); put("body", body); put("type", 1); put("read", 1); put("date", at) })!!

    /**
     * Long-presses the first line that matches and returns the menu it shows.
     */
    private fun menu(talk: ThreadActivity, body: (Store.Line) -> Boolean): ShadowAlertDialog {
        val at = Screens.items<Store.Line>(talk).indexOfFirst(body)
        Screens.list(talk).onItemLongClickListener.onItemLongClick(Screens.list(talk), null, at, 0)
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Presses the latest dialog's positive button, then settles so the work it starts finishes.
     */
    private fun yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Handset.settle()
    }

    @Test
    fun readsATalkOldestFirstAndMarksItRead() {
        Screens.phone()
        val talk = Screens.talk(Screens.main(), "Ann Lee")
        assertEquals("Ann Lee", talk.title)
        val lines = Screens.items<Store.Line>(talk)
        // Oldest line first.
        assertEquals(listOf("Are you coming tonight?", "Yes, at eight.", "The place, from the street"), lines.take(3).map { it.body })
        assertEquals(listOf(true, false, true, true, true), lines.map { it.incoming })
        assertEquals(lines.map { it.at }.sorted(), lines.map { it.at })
        assertNotNull(Handset.find(Screens.list(talk), ImageView::class.java))
        // The list opens scrolled to its last line.
        assertEquals(lines.size - 1, Screens.list(talk).lastVisiblePosition)
        // No unread line is left in this thread once the talk has been shown.
        assertEquals(0, app.contentResolver.query(Uri.parse("content://sms"), null, "thread_id = ? AND read = 0",
            arrayOf(lines[0].let { Store.thread(app, "+447700900123") }.toString()), null)!!.use { it.count })

        // Menu item 1 starts a screen for this number; item 2 shows a chooser whose first item
        // lets lines in.
        shadowOf(talk).clickMenuItem(1)
        assertEquals("+447700900123", shadowOf(talk).nextStartedActivity.getStringExtra("number"))
        shadowOf(talk).clickMenuItem(2)
        assertEquals(talk.getString(R.string.let_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[0])
    }

    @Test
    @Config(qualifiers = "w400dp-h470dp")
    fun opensAtASearchHitsLine() {
        Screens.phone()
        val hit = Robolectric.buildActivity(ThreadActivity::class.java, Intent(app, ThreadActivity::class.java)
            .putExtra("number", "+447700900123").putExtra("at", 1797238800000L)).setup().get()
        Handset.settle()
        assertEquals(0, Screens.list(hit).firstVisiblePosition)
    }

    @Test
    fun opensAndSavesOtherPieces() {
        Screens.phone()
        val thread = Store.thread(app, "+447700900123")!!
        // MMS dates in the platform provider are in seconds, unlike SMS dates; msg_box 1 is the
        // inbox.
        val mms = app.contentResolver.insert(Uri.parse("content://mms"), ContentValues().apply {
            put("thread_id", thread); put("date", 1797330000L); put("msg_box", 1); put("read", 1) })!!
        app.contentResolver.insert(Uri.withAppendedPath(mms, "addr"), ContentValues().apply { put("address", "+447700900123"); put("type", 137) })
        val part = app.contentResolver.insert(Uri.withAppendedPath(mms, "part"), ContentValues().apply {
            // The part is stored with a generic type and a .dat name while its bytes begin with a
            // PDF header.
            put("ct", "application/octet-stream"); put("name", "plan.dat") })!!
        val bytes = "%PDF-1.4 the plan".toByteArray()
        app.contentResolver.openOutputStream(part)!!.use { it.write(bytes) }
        val talk = Screens.talk("+447700900123")

        Handset.tap(talk, talk.getString(R.string.open_file))
        val view = shadowOf(talk).nextStartedActivity
        // Opening hands the part's URI to a viewer with the stored type unchanged.
        assertEquals(Intent.ACTION_VIEW to "application/octet-stream", view.action to view.type)
        assertEquals(Uri.parse("content://mms/part/${part.lastPathSegment}"), view.data)

        Handset.tap(talk, talk.getString(R.string.save))
        val file = File.createTempFile("saved", ".pdf")
        // Handset.pick answers the save request with the temp file and returns the intent that
        // asked.
        val asked = Handset.pick(talk, file)
        // The suggested name and type come from the bytes, not from the stored ct or name.
        assertEquals("plan.pdf" to "application/pdf", asked.getStringExtra(Intent.EXTRA_TITLE) to asked.type)
        assertEquals(bytes.toList(), file.readBytes().toList())
        assertEquals(talk.getString(R.string.saved, file.name), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensALockedLineUntilClosed() {
        Screens.phone()
        val main = Screens.main()
        val talk = Screens.talk(main, "Ann Lee")
        assertTrue(shows(talk, talk.getString(R.string.locked_message)))
        // The seeded locked line shows its placeholder until this tap opens it.
        Handset.tap(talk, talk.getString(R.string.decrypt_this))
        assertTrue(shows(talk, "The door code is 2741."))
        assertTrue(shows(talk, talk.getString(R.string.signed_certified, "Ann Lee")))
        // The opened line shows its words, the signer and a countdown to closing.
        assertTrue(shows(talk, talk.getString(R.string.closes_in, "5:00")))
        val again = Screens.main()
        // The main screen also tells that this talk is open and when it closes.
        assertTrue(shows(again, again.getString(R.string.closes_talk, "Ann Lee", "5:00")))

        // Closing early puts the placeholder back and leaves Opened with no latest opening.
        Handset.tap(talk, talk.getString(R.string.close_now))
        assertTrue(shows(talk, talk.getString(R.string.locked_message)))
        assertNull(Opened.latest())
        // Foodjis's service dies and comes back: nothing asked before is asked again, and a new ask still works.
        FoodjisApp.restart()
        Handset.settle()
        assertNull(Opened.latest())
        Handset.tap(talk, talk.getString(R.string.decrypt_this))
        assertTrue(shows(talk, "The door code is 2741."))
    }

    @Test
    fun letsInTheNewestLockedLines() {
        Screens.phone()
        Conf.around(app, 1)
        val ann = FoodjisApp.held.getValue("ann")
        for ((i, words) in listOf("First new secret", "Second new secret").withIndex())
            // Each new line is locked to FoodjisApp.me and signed with the held key; their times
            // differ by one millisecond, so their order is fixed.
            incoming("+447700900123", String(FoodjisApp.write(words, ann, listOf(FoodjisApp.me))), 1797330000000L + i)
        val talk = Screens.talk("+447700900123")
        shadowOf(talk).clickMenuItem(2)
        // Picks the chooser's first item, letting lines in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        Handset.settle()
        assertTrue(shows(talk, "First new secret") && shows(talk, "Second new secret"))
        // The seeded older locked line stays closed: only the new lines were let in.
        assertTrue(shows(talk, talk.getString(R.string.locked_message)))
    }

    @Test
    fun asksTheProvidersScreenOrSaysWhatFailed() {
        Screens.phone()
        // While locked, the provider answers with an IntentSender for its screen instead of words.
        FoodjisApp.locked = true
        val talk = Screens.talk("+447700900123")
        Handset.tap(talk, talk.getString(R.string.decrypt_this))
        val screen = shadowOf(talk).lastIntentSenderRequest
        // Sending it starts the provider's unlock action.
        screen.send()
        assertEquals("org.velneto.foodjis.action.UNLOCK", shadowOf(app).nextStartedActivity.action)
        FoodjisApp.locked = false
        // A RESULT_OK return, with the provider now unlocked, retries the open, which then gives
        // the words.
        shadowOf(talk).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, null)
        Handset.settle()
        assertTrue(shows(talk, "The door code is 2741."))

        // Locked only to another held key, so opening it fails and the provider's reason is shown
        // as a toast.
        incoming("+447700900888", String(FoodjisApp.write("Not for you", null, listOf(FoodjisApp.held.getValue("ben")))), 1797330000000L)
        val eve = Screens.talk("+447700900888")
        Handset.tap(eve, eve.getString(R.string.decrypt_this))
        assertEquals("the message is not locked to your key", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLinesMenu() {
        // Without the role, so forgetting a line is refused at first.
        Screens.phone(ours = false)
        val talk = Screens.talk("+447700900123")
        val plain = menu(talk) { it.body == "Yes, at eight." }
        // The menu of a plain line, in this order; the clicks below go by these indexes.
        assertEquals(listOf(R.string.copy_text, R.string.forward, R.string.details, R.string.forget_message)
            .map { talk.getString(it) }, plain.items.map { it.toString() })
        plain.clickOnItem(0)
        assertEquals("Yes, at eight.", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(talk.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
        menu(talk) { it.body == "Yes, at eight." }.clickOnItem(1)
        val forward = shadowOf(talk).nextStartedActivity
        assertEquals(WriteActivity::class.java.name to "Yes, at eight.", forward.component!!.className to forward.getStringExtra(Intent.EXTRA_TEXT))

        // Details of a signed line that is not locked: no locked row, plus sender, kind, signer
        // state, key id and fingerprint.
        menu(talk) { Pgp.armorIn(it.body) != null && !Pgp.isLocked(it.body) }.clickOnItem(2)
        val details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.lines()
        assertTrue(talk.getString(R.string.detail_locked) !in details)
        assertTrue(details.containsAll(listOf(talk.getString(R.string.detail_from, "+447700900123"),
            talk.getString(R.string.detail_kind, "SMS"),
            talk.getString(R.string.detail_signed, talk.getString(R.string.signed_certified, "Ann Lee")),
            talk.getString(R.string.detail_signer_key, "0x484BD1CFE6050167"),
            talk.getString(R.string.detail_signer_fpr, FoodjisApp.held.getValue("ann").fingerprint))))

        menu(talk) { it.body == "Yes, at eight." }.clickOnItem(3)
        yes()
        // Without the role the confirmed forget is refused with forget_not_ours; after acceptRole
        // the same steps remove the line.
        assertEquals(talk.getString(R.string.forget_not_ours), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        Handset.acceptRole()
        menu(talk) { it.body == "Yes, at eight." }.clickOnItem(3)
        yes()
        assertTrue(Screens.items<Store.Line>(talk).none { it.body == "Yes, at eight." })

        val eve = Screens.talk("+447700900888")
        // The first line in that talk, whose signer key is not known.
        menu(eve) { true }.clickOnItem(2)
        assertTrue(talk.getString(R.string.detail_unknown_key) in shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.lines())
    }
}
