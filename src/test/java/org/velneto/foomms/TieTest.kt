/*
 * Checks the talk menu's tie and cert_refresh items end to end. Each test builds the phone and the
 * main screen, long-presses a row, picks the item, and answers any dialog on the ThreadActivity
 * that the item opens. It then reads the contact's data rows back through the contacts provider.
 * FoodjisApp's held map and its refusing flag set up each case: a held certificate, a missing one,
 * or a provider that refuses.
 */
package org.velneto.foomms

import android.content.DialogInterface
import android.provider.ContactsContract
import host.FoodjisApp
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Tying the key that signed a talk to its contact, and refreshing it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class TieTest {

    private val app get() = Handset.app

    /** The talk that the list's talk menu opens for [item] on the row of [name]. */
    private fun asked(main: MainActivity, name: String, item: Int): ThreadActivity {
        // Unlike TalksTest, it passes 0 as the item id. The chosen item must start a
        // ThreadActivity, which Screens.next returns.
        val at = Screens.items<MainActivity.Row>(main).indexOfFirst { it.name == name }
        Screens.list(main).onItemLongClickListener.onItemLongClick(Screens.list(main), null, at, 0)
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        menu.clickOnItem(menu.items.indexOfFirst { it == main.getString(item) })
        return Screens.next(main, ThreadActivity::class.java)
    }

    /**
     * Reads one column from every data row of the given mimetype that belongs to the contact
     * Book.who finds for the number. If Book.who finds none, the !! fails the test. Each list slot
     * advances the cursor once, so the values keep the cursor's order.
     */
    private fun values(number: String, mime: String, column: String): List<String> =
        app.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf(column), "contact_id = ? AND mimetype = ?",
            arrayOf(Book.who(app, number)!!.contact.toString(), mime), null)!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    @Test
    fun tiesTheKeyOfTheNewestSignedLine() {
        Screens.phone()
        val main = Screens.main()
        val talk = asked(main, "Ben Carter", R.string.tie)
        val ben = FoodjisApp.held.getValue("ben")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        val said = shadowOf(ask).message.lines()
        // The first line shows the held key's fingerprint in groups of four separated by spaces
        // (for example "ABCD1234EF" becomes "ABCD 1234 EF"), followed by the contact's name.
        assertEquals(talk.getString(R.string.tie_ask, ben.fingerprint.chunked(4).joinToString(" "), "Ben Carter"), said.first())
        // The other lines list what the card brings: an email, a second number and a photo.
        assertTrue(said.containsAll(listOf("ben@example.org", "+44 7700 900457", talk.getString(R.string.card_photo))))
        // Confirming stores the fingerprint, the photo, the email and the added number on Ben's
        // contact. Ben's row then reads uncertified.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Handset.settle()
        assertEquals(talk.getString(R.string.tied), ShadowToast.getTextOfLatestToast())

        val person = Book.who(app, "+447700900456")!!
        assertEquals(ben.fingerprint, person.fingerprint)
        assertNotNull(person.photo)
        assertEquals(listOf("ben@example.org"), values("+447700900456", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1"))
        assertTrue("+447700900457" in values("+447700900456", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1"))
        assertEquals("uncertified", Screens.items<MainActivity.Row>(Screens.main()).first { it.name == "Ben Carter" }.standing)
    }

    @Test
    fun saysWhyNoKeyCanBeTied() {
        Screens.phone()
        val main = Screens.main()
        asked(main, "+447700900999", R.string.tie)
        assertEquals(app.getString(R.string.tie_write), ShadowToast.getTextOfLatestToast())
        // Each case fails for its own reason: a number with no contact gives tie_write, and a
        // contact with no held certificate gives certificate_not_held.
        asked(main, "+447700900888", R.string.tie)
        assertEquals(app.getString(R.string.certificate_not_held), ShadowToast.getTextOfLatestToast())
        // Set only after the first two cases, so that those fail before the provider is asked.
        FoodjisApp.refusing = true
        asked(main, "Ben Carter", R.string.tie)
        assertEquals(app.getString(R.string.foodjis_shut), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshAddsWhatTheCardNowBrings() {
        Screens.phone()
        val main = Screens.main()
        // Appends a NOTE line with the vCard line break, so the refreshed card brings a note that
        // the contact lacked.
        FoodjisApp.held.getValue("ann").card += "\r\nNOTE:Moved to Leeds"
        asked(main, "Ann Lee", R.string.cert_refresh)
        assertEquals(app.getString(R.string.tied), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Moved to Leeds"), values("+447700900123", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1"))
        // The refresh also stores the held certificate's address as the contact's website.
        assertEquals(listOf(FoodjisApp.held.getValue("ann").address),
            values("+447700900123", ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, "data1"))

        // With no held certificate for Ann, the refresh reports no_certificate.
        FoodjisApp.held.remove("ann")
        asked(main, "Ann Lee", R.string.cert_refresh)
        assertEquals(app.getString(R.string.no_certificate), ShadowToast.getTextOfLatestToast())
    }
}
