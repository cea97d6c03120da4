// Stand-in for the mobile network around the handset: it delivers an SMS as the platform does (an
// SMS-DELIVER PDU in SMS_DELIVER, to the default SMS app), pushes an MMS's m-notification-ind as a WAP
// push, and answers the app's fetch with the m-retrieve-conf that its MMSC made of the sender's
// m-send-req, the sender's address put in.
package host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.provider.Telephony
import com.android.internal.telephony.GsmAlphabet
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.velneto.foomms.Pdu
import org.velneto.foomms.Send
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset

object Carrier {

    // The user's own number, to which the MMSC addresses what it keeps.
    private const val OWN = "+447700900000"

    // What the MMSC keeps until it is fetched, by where it is fetched from.
    private val kept = HashMap<String, ByteArray>()

    // The app's fetches not answered yet, oldest first.
    private val asked = ArrayList<ShadowSmsManager.DownloadMultimediaMessageParams>()

    /** Delivers [text] from [from] as one SMS. */
    fun sms(from: String, text: String, at: Long = System.currentTimeMillis()) {
        deliver(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliver(from, text, at))).putExtra("format", "3gpp"))
    }

    /** As the platform does: to the default SMS app's own receiver for it, named. */
    private fun deliver(intent: Intent) {
        intent.setPackage(Handset.app.packageName)
        // Delivers to the app's own receiver whether or not the app holds the SMS role, whereas
        // the platform sends SMS_DELIVER only to the default SMS app.
        val receiver = Handset.app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo
        Handset.app.sendBroadcast(intent.setComponent(ComponentName(receiver.packageName, receiver.name)))
        Handset.settle()
    }

    /** An SMS-DELIVER PDU: no service centre, the sender, GSM 7-bit words and when it was sent. */
    private fun deliver(from: String, text: String, at: Long): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0)
        out.write(0x04)
        val digits = from.filter(Char::isDigit)
        out.write(digits.length)
        out.write(if (from.startsWith("+")) 0x91 else 0x81)
        out.write(semiOctets(digits))
        out.write(0)
        out.write(0)
        val time = Instant.ofEpochMilli(at).atOffset(ZoneOffset.UTC)
        out.write(semiOctets("%02d%02d%02d%02d%02d%02d00".format(time.year % 100, time.monthValue, time.dayOfMonth,
            time.hour, time.minute, time.second)))
        out.write(GsmAlphabet.stringToGsm7BitPacked(text))
        return out.toByteArray()
    }

    /** Digits two to a byte, the first in the low half, an odd one out padded with F. */
    private fun semiOctets(digits: String) = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)
        .map { (it[1].digitToInt(16) shl 4 or it[0].digitToInt(16)).toByte() }.toByteArray()

    /** The MMSC takes an MMS that [from] sent with [parts], and pushes its m-notification-ind. */
    fun mms(from: String, parts: List<Pdu.Part>, transaction: String = "T${kept.size + 1}") {
        val location = "http://mmsc.example/$transaction"
        val sent = Pdu.send(transaction, listOf(OWN), parts)
        kept[location] = retrieved(sent, from)
        val notice = ByteArrayOutputStream().apply {
            write(0x8C); write(0x82)
            write(0x98); text(transaction)
            write(0x8D); write(0x92)
            from(from)
            write(0x8A); write(0x80)
            write(0x8E); write(4); write(ByteArray(4) { (sent.size shr (24 - 8 * it)).toByte() })
            write(0x83); text(location)
        }.toByteArray()
        val before = shadowOf(Send.phone(Handset.app)).lastDownloadedMultimediaMessageParams
        deliver(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
            .putExtra("data", notice).putExtra("transactionId", 1).putExtra("pduType", 6))
        shadowOf(Send.phone(Handset.app)).lastDownloadedMultimediaMessageParams?.takeIf { it !== before }?.let { asked += it }
    }

    /** The m-send-req as it is retrieved: an m-retrieve-conf from [from] in place of the inserted address. */
    private fun retrieved(sent: ByteArray, from: String): ByteArray {
        val insert = (0 until sent.size - 2).first { sent[it] == 0x89.toByte() && sent[it + 1] == 1.toByte() && sent[it + 2] == 0x81.toByte() }
        val out = ByteArrayOutputStream()
        out.write(sent, 0, insert)
        out.from(from)
        out.write(sent, insert + 3, sent.size - insert - 3)
        return out.toByteArray().also { it[1] = 0x84.toByte() }
    }

    private fun ByteArrayOutputStream.text(words: String) {
        write(words.toByteArray())
        write(0)
    }

    /** A From header with the address present. */
    private fun ByteArrayOutputStream.from(address: String) {
        val value = "$address/TYPE=PLMN".toByteArray()
        write(0x89); write(value.size + 2); write(0x80); write(value); write(0)
    }

    /** Answers each of the app's fetches in turn: the m-retrieve-conf written where it asked, or a failure. */
    fun fetch(ok: Boolean = true) {
        for (one in asked.toList().also { asked.clear() }) {
            val pdu = kept.remove(one.locationUrl)
            if (ok && pdu != null) Handset.app.contentResolver.openOutputStream(one.contentUri)!!.use { it.write(pdu) }
            one.downloadedIntent!!.send(Handset.app, if (ok && pdu != null) Activity.RESULT_OK else 1, null)
        }
        Handset.settle()
    }
}
