/*
 * Drives MainActivity under Robolectric over a handset that each test first installs and seeds,
 * checking the talk list, the unread view and its counts, the permission and SMS role requests,
 * and the long-press talk menu. Each test calls open() first, which grants permissions unless told
 * not to, builds and sets up the activity, and settles. The getters main, list and rows then read
 * the live activity and its adapter on every access, so they see the state after each settle. The
 * menu helpers long-press a row by its name, pick items by their shown text and confirm the newest
 * dialog.
 */
package org.velneto.foomms

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import host.Carrier
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.NumberFormat

/** The main screen's jobs over the seeded phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class TalksTest {

    /**
     * Set only by open(), so touching main, list or rows before open() fails with an uninitialised
     * property.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()
    /**
     * Searched again on every access, so a rebuilt view is still found. Rows casts each adapter
     * item, so an item that is not a MainActivity.Row fails the test.
     */
    private val list get() = Handset.find(main.window.decorView, ListView::class.java) as ListView
    private val rows get() = (0 until list.adapter.count).map { list.adapter.getItem(it) as MainActivity.Row }

    @Before
    fun seeded() {
        // Every count below assumes this seeded state: six talks and twelve messages, as count_all
        // asserts.
        Handset.install()
        Handset.seed()
    }

    private fun open(granted: Boolean = true) {
        // With granted false, nothing is granted, so the screen must show why_read and an empty
        // list until Handset.allow answers the request.
        if (granted) shadowOf(Handset.app).grantPermissions(Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        Handset.settle()
    }

    /**
     * Gives -1 when no row carries the name, which the forget test uses to prove that a row is
     * gone.
     */
    private fun row(name: String) = rows.indexOfFirst { it.name == name }

    private fun menu(name: String): ShadowAlertDialog {
        val at = row(name)
        // Passes the row's thread as the item id and no view. A missing name gives index -1, so
        // rows[-1] throws.
        list.onItemLongClickListener.onItemLongClick(list, null, at, rows[at].talk.thread)
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun choose(dialog: ShadowAlertDialog, item: Int) {
        // Picks the item by its text rather than its position, so the helper keeps working when
        // the menu's items differ by talk, as with mute and unmute.
        dialog.clickOnItem(dialog.items.indexOfFirst { it == main.getString(item) })
        Handset.settle()
    }

    private fun yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Handset.settle()
    }

    /**
     * Matches by prefix because the shown name can carry a trailing mark, such as the muted mark.
     * The !! fails the test when no such view exists.
     */
    private fun name(name: String) = Handset.find(list, TextView::class.java) { it.text.startsWith(name) }!!

    @Test
    fun asksToReadThenLists() {
        open(granted = false)
        assertNotNull(Handset.find(main.window.decorView, main.getString(R.string.why_read)))
        assertEquals(0, list.adapter.count)

        Handset.tap(main, main.getString(R.string.allow))
        assertEquals(listOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        Handset.allow(main)
        assertNull(Handset.find(main.window.decorView, main.getString(R.string.why_read)))
        // Once permission is given, the six seeded talks load, and the header reads count_all with
        // 6 talks and 12 messages.
        assertEquals(6, list.adapter.count)
        assertNotNull(Handset.find(main.window.decorView, main.getString(R.string.count_all, 6, 12)))
    }

    @Test
    fun listsNewestFirstInTwoReads() {
        // Adds 22 read inbox messages, each from its own number and dated one minute apart going
        // back, so note 1 is the newest of them and note 22 the oldest.
        for (i in 1..22) Handset.app.contentResolver.insert(Uri.parse("content://sms"), ContentValues().apply {
            put("address", "+3120555%04d".format(i)); put("body", "note $i"); put("type", 1); put("read", 1)
            put("date", 1797000000000L - i * 60_000L)
        })
        open()
        // Six seeded talks plus 22 new ones gives 28 rows.
        assertEquals(28, rows.size)
        // The seeded talks sort ahead of the new ones, so the first new row, +31205550001 carrying
        // note 1, is seventh.
        assertEquals(listOf("Ann Lee", "Ben Carter", "+447700900999", "+447700900888", "Dan Ford", "Cleo Diaz", "+31205550001"),
            rows.take(7).map { it.name })
        assertEquals("note 22", rows.last().last)
        assertEquals("Holiday pictures", rows[row("Dan Ford")].last)
        assertNotNull(rows[row("Ann Lee")].face)
        assertNull(rows[row("Ben Carter")].face)
        // Only the first three talks have unread lines. These are the same three the unread view
        // lists below.
        assertEquals(listOf(true, true, true, false, false),
            rows.take(5).map { name(it.name).typeface.style == Typeface.BOLD })
    }

    @Test
    fun unreadViewCounts() {
        open()
        Handset.tap(main, main.getString(R.string.show_unread))
        assertEquals(listOf("Ann Lee", "Ben Carter", "+447700900999"), rows.map { it.name })
        // The byte count is formatted with the default locale's grouping so that the expected text
        // matches what the screen builds.
        val bytes = NumberFormat.getIntegerInstance().format(Store.counts(main).bytes)
        // Matched by prefix only, because the unread details are appended to the end.
        val detail = Handset.find(main.window.decorView, TextView::class.java) { it.text.startsWith(
            main.getString(R.string.count_detail, 12, 10, 2, 6, 6, 0, 6, bytes)) } as TextView
        assertTrue(detail.text.endsWith(main.getString(R.string.count_detail_unread, 4) +
            main.getString(R.string.count_detail_unread_rest, 2, 3)))
        Handset.tap(main, main.getString(R.string.show_all))
        assertEquals(6, rows.size)
        // The detail view kept from the unread view is hidden once the view switches back to all.
        assertFalse(detail.isShown)
    }

    @Test
    fun showAllListsWhatCameInTheUnreadView() {
        open()
        // The role is taken before the SMS arrives. The new number, first delivered while only
        // unread talks show, must head the full list, making 7 rows.
        Handset.acceptRole()
        Handset.tap(main, main.getString(R.string.show_unread))
        Carrier.sms("+447700900765", "Hello from a new number")
        Handset.tap(main, main.getString(R.string.show_all))
        assertEquals("+447700900765" to 7, rows.first().name to rows.size)
    }

    @Test
    fun asksForTheSmsRole() {
        open()
        Handset.tap(main, main.getString(R.string.become_default))
        // Reads the role request that the tap started, then accepts it on the handset.
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, asked.intent.action)
        assertEquals(RoleManager.ROLE_SMS, asked.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        Handset.acceptRole()
        // The banner disappears only after a pause and resume, so the screen checks the role again
        // when it comes back.
        screen.pause().resume()
        Handset.settle()
        assertNull(Handset.find(main.window.decorView, main.getString(R.string.not_default)))
    }

    @Test
    fun talkMenuCallsMutesAndForgets() {
        open()
        val ben = menu("Ben Carter")
        assertEquals("Ben Carter", ben.title)
        // A talk with a known contact offers, in order: call its number, show the contact, tie,
        // mute, back up and forget.
        assertEquals(listOf(main.getString(R.string.call, "+447700900456"), main.getString(R.string.contact_show),
            main.getString(R.string.tie), main.getString(R.string.mute), main.getString(R.string.backup_one),
            main.getString(R.string.forget_talk)), ben.items.map { it.toString() })
        ben.clickOnItem(0)
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).nextStartedActivity.action)

        choose(menu("Ann Lee"), R.string.mute)
        // Muting appends the muted mark to the shown name, and unmuting removes it again.
        assertTrue(name("Ann Lee").text.endsWith("\uD83D\uDD15"))
        choose(menu("Ann Lee"), R.string.unmute)
        assertFalse(name("Ann Lee").text.endsWith("\uD83D\uDD15"))

        // A number without a contact offers contact_add, which starts an insert.
        choose(menu("+447700900999"), R.string.contact_add)
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).nextStartedActivity.action)

        choose(menu("Ben Carter"), R.string.forget_talk)
        // Without the SMS role, forgetting is refused with forget_not_ours. After acceptRole, the
        // same steps remove the row.
        yes()
        assertEquals(main.getString(R.string.forget_not_ours), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        Handset.acceptRole()
        choose(menu("Ben Carter"), R.string.forget_talk)
        yes()
        assertEquals(-1, row("Ben Carter"))
    }

    @Test
    fun talkMenuBacksUpOneTalk() {
        open()
        choose(menu("Ann Lee"), R.string.backup_one)
        val file = File.createTempFile("talk", ".xml")
        // Handset.pick answers the create-document request with the temp file. The title must
        // match sms-Ann-Lee, eight digits, four digits and .xml.
        val asked = Handset.pick(main, file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("sms-Ann-Lee-\\d{8}-\\d{4}\\.xml")))
        assertEquals(main.getString(R.string.backup_saved, 4, 1), ShadowToast.getTextOfLatestToast())
        val saved = file.readText()
        // The file holds only Ann's talk: two of her lines are present, while a line from another
        // talk is absent.
        assertTrue("Yes, at eight." in saved && "The place, from the street" in saved && "parcel" !in saved)
    }
}
