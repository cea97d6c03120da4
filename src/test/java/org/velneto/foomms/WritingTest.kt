/*
 * Exercises ThreadActivity's writing path: the size hint as words are typed, SMS send with its
 * sent and failed outcomes, the switch to MMS for long words, and locking and signing through
 * FoodjisApp. Helpers type into the one EditText, tap the arrow button, find the two Flip toggles
 * in view order, and count SMS rows of a given type and body. Outcomes are read from Robolectric's
 * ShadowSmsManager for the manager that Send.phone returns. Sent and delivery results are fed back
 * by firing the captured PendingIntents with a result code and settling.
 */
package org.velneto.foomms

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import host.FoodjisApp
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.openintents.openpgp.OpenPgpSignatureResult
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Writing in a talk: SMS or MMS, locked or signed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class WritingTest {

    private val app get() = Handset.app
    /**
     * Read fresh on each use, so clearing its last-sent params below affects the same shadow that
     * later reads check.
     */
    private val phone get() = shadowOf(Send.phone(app))

    private fun ThreadActivity.type(words: String) {
        Handset.find(window.decorView, EditText::class.java)!!.setText(words)
        Handset.settle()
    }

    private fun ThreadActivity.send(words: String) {
        type(words)
        // The send button is found by its arrow label.
        Handset.tap(this, "\u27A4")
    }

    /**
     * Each search starts a new counter, and ++n == i accepts the i-th Flip met, counting from 0.
     * The !! fails if fewer than two exist.
     */
    private fun ThreadActivity.flips() = listOf(0, 1).map { i ->
        var n = -1
        Handset.find(window.decorView, Flip::class.java) { ++n == i }!!
    }

    /**
     * Counts SMS rows by their Telephony type. Below, 2 is the sent box and 5 the failed box.
     */
    private fun box(type: Int, body: String) = app.contentResolver.query(Uri.parse("content://sms"), null,
        "type = ? AND body = ?", arrayOf(type.toString(), body), null)!!.use { it.count }

    @Test
    fun tellsWhatTheWordsMake() {
        Screens.phone()
        val talk = Screens.talk("+447700900123")
        // Tapping send with nothing typed is refused with words_or_voice.
        Handset.tap(talk, "\u27A4")
        assertEquals(talk.getString(R.string.words_or_voice), ShadowToast.getTextOfLatestToast())
        // The counts follow GSM 7-bit limits: 2 characters fit one message, 400 characters at 153
        // per part need 3, and 1000 need 7, which is shown as carrying_long.
        for ((words, shown) in listOf("hi" to talk.getString(R.string.carrying, 1),
                "a".repeat(400) to talk.getString(R.string.carrying, 3),
                "a".repeat(1000) to talk.getString(R.string.carrying_long, 7))) {
            talk.type(words)
            assertTrue(shown, Handset.find(talk.window.decorView, shown) != null)
        }
    }

    @Test
    fun saysWhenASendFails() {
        Screens.phone()
        val talk = Robolectric.buildActivity(ThreadActivity::class.java,
            Intent(Intent.ACTION_SENDTO, Uri.parse("sms:?body=Hi"))).setup().get()
        Handset.settle()
        talk.send("Anyone there?")
        assertEquals(talk.getString(R.string.not_sent), ShadowToast.getTextOfLatestToast())
        assertEquals(1, box(5, "Anyone there?"))
    }

    @Test
    fun sendsAsSmsAndKeepsItInTheSentBox() {
        Screens.phone()
        val talk = Screens.talk(Screens.main(), "Ann Lee")
        talk.send("See you at eight")
        val sent = phone.lastSentMultipartTextMessageParams
        // A short body goes out as one part to Ann's number. It shows at once as an outgoing line
        // and as the main list's newest last line.
        assertEquals("+447700900123" to listOf("See you at eight"), sent.destinationAddress to sent.parts)
        assertEquals("See you at eight" to false, Screens.items<Store.Line>(talk).last().let { it.body to it.incoming })
        assertEquals("See you at eight", Screens.items<MainActivity.Row>(Screens.main()).first().last)
        // Firing the sent intent with RESULT_OK yields the sent toast and moves the message to the
        // sent box.
        sent.sentIntents.last().send(app, Activity.RESULT_OK, null)
        Handset.settle()
        assertEquals(talk.getString(R.string.sent), ShadowToast.getTextOfLatestToast())
        assertEquals(1, box(2, "See you at eight"))

        // 300 characters exceed 160, so they split into two parts. Result code 1 is not RESULT_OK,
        // so the message lands in the failed box.
        talk.send("a".repeat(300))
        val long = phone.lastSentMultipartTextMessageParams
        assertEquals(2, long.parts.size)
        long.sentIntents.last().send(app, 1, null)
        Handset.settle()
        assertEquals(talk.getString(R.string.not_sent), ShadowToast.getTextOfLatestToast())
        assertEquals(1, box(5, "a".repeat(300)))
    }

    @Test
    fun sendsLongWordsAsMmsToANewNumber() {
        Screens.phone()
        val talk = Screens.talk("+447700900555")
        // 200 words trimmed make 999 characters, which go out as one MMS text part to the new
        // number.
        val words = "word ".repeat(200).trim()
        talk.send(words)
        assertEquals(talk.getString(R.string.handed_mms), ShadowToast.getTextOfLatestToast())
        // The MMS bytes are read back through the content URI that was handed to the manager, then
        // parsed as an m-send-req.
        val pdu = app.contentResolver.openInputStream(phone.lastSentMultimediaMessageParams.contentUri)!!.use { it.readBytes() }
        val read = PduRead.read(pdu)
        assertEquals(PduRead.SEND to listOf("+447700900555"), read.kind to read.to)
        assertEquals(words, read.parts.single().text())
        assertEquals(words to true, Screens.items<Store.Line>(talk).single().let { it.body to it.mms })

        Conf.preferMms(app, true)
        Conf.warnMms(app, true)
        phone.clearLastSentMultimediaMessageParams()
        // With both settings on, 200 characters ask mms_ask first, and nothing is sent until the
        // positive button is pressed.
        talk.send("b".repeat(200))
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(talk.getString(R.string.mms_ask), shadowOf(ask).message)
        assertNull(phone.lastSentMultimediaMessageParams)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Handset.settle()
        assertEquals(2, Screens.items<Store.Line>(talk).count { it.mms })
    }

    @Test
    fun locksAndSignsThroughTheProvider() {
        Screens.phone()
        // The lock toggle is disabled for these two numbers but enabled for Ann's.
        assertFalse(Screens.talk("+447700900888").flips()[0].isEnabled)
        assertFalse(Screens.talk("+447700900777").flips()[0].isEnabled)
        val talk = Screens.talk("+447700900123")
        val (lock, sign) = talk.flips()
        assertTrue(lock.isEnabled)

        // Joins the last multipart send back into one text and opens it through FoodjisApp.
        fun sent() = FoodjisApp.open(phone.lastSentMultipartTextMessageParams.parts.joinToString("").toByteArray())
        // The toggles flip state on each click: lock only, then lock and sign, then sign only,
        // each read back from the sent text.
        lock.performClick()
        talk.send("The key is in the plant")
        assertEquals("The key is in the plant" to OpenPgpSignatureResult.RESULT_NO_SIGNATURE, sent().let { String(it.words) to it.signature.result })
        sign.performClick()
        talk.send("Signed and locked")
        assertEquals(FoodjisApp.me.id, sent().signature.keyId)
        lock.performClick()
        talk.send("Signed only")
        assertFalse(Pgp.isLocked(phone.lastSentMultipartTextMessageParams.parts.joinToString("")))
        assertEquals("Signed only" to OpenPgpSignatureResult.RESULT_VALID_KEY_CONFIRMED, sent().let { String(it.words) to it.signature.result })

        FoodjisApp.held.remove("ann")
        // Turns the lock back on after the earlier click turned it off. The params are cleared
        // first so that the null afterwards proves nothing was sent.
        lock.performClick()
        phone.clearLastSentMultipartTextMessageParams()
        talk.send("Nobody can open this")
        assertEquals("no key 0x484BD1CFE6050167", ShadowToast.getTextOfLatestToast())
        assertNull(phone.lastSentMultipartTextMessageParams)
    }
}
