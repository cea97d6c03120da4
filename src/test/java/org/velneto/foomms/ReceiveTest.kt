/*
 * Drives messages in through the Carrier and the platform's respond-via-message service, then
 * checks what the talk screen, the main list, the Store and the notifications show afterwards.
 * Each test calls Screens.phone() first, because the screens and Store read what the handset was
 * seeded with. An MMS push alone stores nothing; its line appears only after Carrier.fetch().
 * Notifications are read from the Robolectric shadow of NotificationManager, so within one test
 * they add up and counts include earlier notices.
 */
package org.velneto.foomms

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import host.Carrier
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Receiving as the default SMS app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ReceiveTest {

    /**
     * A getter, not a stored value, so every access reads the Handset.app of the running test.
     */
    private val app get() = Handset.app
    /**
     * Queried anew on each access, so a size check made after a later step sees every notice
     * posted since.
     */
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Pairs the title and text extras so that one assertEquals checks both.
     */
    private fun Notification.said() = extras.getString(Notification.EXTRA_TITLE) to extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun keepsAnArrivingSmsAndTellsOfIt() {
        Screens.phone()
        val main = Screens.main()
        val talk = Screens.talk(main, "Ann Lee")
        // The talk screen is already running here, so the next check shows that an arriving SMS
        // reaches an open screen, not only one opened afterwards.
        Carrier.sms("+447700900123", "On my way")
        assertEquals("On my way" to true, Screens.items<Store.Line>(talk).last().let { it.body to it.incoming })
        // The talk that just got a line is expected as the first row, which the muted case below
        // also relies on.
        assertEquals("Ann Lee" to "On my way", Screens.items<MainActivity.Row>(main).first().let { it.name to it.last })
        val notice = notices.single()
        assertEquals("Ann Lee" to "On my way", notice.said())
        assertEquals("messages" to R.drawable.mark, notice.channelId to notice.smallIcon.resId)
        // The tap target carries the sender as the "number" extra, the same extra
        // Screens.talk(number) uses to open a talk.
        assertEquals("+447700900123", shadowOf(notice.contentIntent).savedIntent.getStringExtra("number"))

        // The mute is set on a national, spaced form while the SMS comes from the international
        // form, so the mute must match numbers by meaning rather than by text.
        Marks.mute(app, "07700 900456", true)
        Carrier.sms("+447700900456", "Quietly")
        assertEquals("Quietly", Screens.items<MainActivity.Row>(main).first().last)
        // Still one notice: the muted line updates the list but posts nothing.
        assertEquals(1, notices.size)
    }

    @Test
    fun fetchesAnArrivingMms() {
        Screens.phone()
        val picture = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        Carrier.mms("+447700900777", listOf(Pdu.Part.text("New pictures"), Pdu.Part("image/png", "sea.png", picture)))
        // The data for the push is only stored after this fetch completes.
        Carrier.fetch()
        val line = Store.lines(app, Store.talks(app, 1).single().thread).last()
        assertEquals(listOf("New pictures", "+447700900777", "image/png", "sea.png"),
            listOf(line.body, line.address, line.pieces.single().type, line.pieces.single().name))
        // The attachment is read back through the content resolver and compared byte for byte with
        // what was pushed.
        assertEquals(picture.toList(), app.contentResolver.openInputStream(line.pieces.single().uri)!!.use { it.readBytes().toList() })
        // The notice shows a contact name although only a number arrived, so the sender is looked
        // up among the seeded contacts.
        assertEquals("Dan Ford" to "New pictures", notices.single().said())

        Carrier.mms("+447700900777", listOf(Pdu.Part.text("Lost on the way")))
        // With ok = false the fetch fails, and the one new notice carries the R.string.given_up
        // text.
        Carrier.fetch(ok = false)
        // Minus on a list removes the first equal element, leaving only the text of notices posted
        // after the first.
        assertEquals(listOf(app.getString(R.string.given_up)), notices.map { it.said().second } - "New pictures")
    }

    @Test
    fun fetchesTwoMmsPushedBackToBack() {
        Screens.phone()
        Carrier.mms("+447700900777", listOf(Pdu.Part.text("First")))
        // Both pushes come before any fetch, so two downloads are pending at once and one fetch
        // must deliver both.
        Carrier.mms("+447700900777", listOf(Pdu.Part.text("Second")))
        Carrier.fetch()
        val lines = Store.lines(app, Store.talks(app, 1).single().thread)
        // Compared as a set, since the order in which the two lines land is not fixed.
        assertEquals(setOf("First", "Second"), lines.takeLast(2).map { it.body }.toSet())
    }

    @Test
    fun respondsViaMessage() {
        Screens.phone()
        // The service gets the platform's respond-via-message intent, with the number in the smsto
        // URI and the reply in EXTRA_TEXT.
        Robolectric.buildService(Respond::class.java, Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+447700900123"))
            .putExtra(Intent.EXTRA_TEXT, "Cannot talk now")).create().startCommand(0, 1)
        // Lets the queued send run before the shadow's last multipart send is read.
        Handset.settle()
        val sent = shadowOf(Send.phone(app)).lastSentMultipartTextMessageParams
        assertEquals("+447700900123" to listOf("Cannot talk now"), sent.destinationAddress to sent.parts)
        // The reply is also stored as the newest line of the only talk.
        assertEquals("Cannot talk now", Store.talks(app, 1).single().last)
    }

    @Test
    fun opensTheTalkOfAnSmsLink() {
        Screens.phone()
        val link = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+447700900123"))
        // The manifest must route an smsto SENDTO intent to ThreadActivity.
        assertEquals(ThreadActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val talk = Robolectric.buildActivity(ThreadActivity::class.java, link).setup().get()
        Handset.settle()
        assertEquals("Ann Lee", talk.title)
        // The last line's body holds armored text, so its words are read from Opened rather than
        // from the raw body.
        assertEquals("Dinner is at Rosa's, 8 pm.", Screens.items<Store.Line>(talk).last().let { Opened.words(Pgp.armorIn(it.body)!!)?.words })
    }

    @Test
    fun opensATalkOfMmsOnlyByItsNumber() {
        Screens.phone()
        // A number with no seeded contact or SMS, so the talk must be found by the number alone.
        Carrier.mms("+447700900765", listOf(Pdu.Part.text("From a new number")))
        Carrier.fetch()
        val talk = Robolectric.buildActivity(ThreadActivity::class.java,
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+447700900765"))).setup().get()
        Handset.settle()
        assertEquals(listOf("From a new number"), Screens.items<Store.Line>(talk).map { it.body })
    }
}
