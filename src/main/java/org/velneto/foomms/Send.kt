package org.velneto.foomms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager

/**
 * Hands a message to the phone, as SMS or as MMS, and keeps it in the provider's sent box: the
 * default SMS app writes its own sent messages.
 */
object Send {

    // Without a carrier's word, an MMS carries this much.
    private const val MOST_MMS = 300_000

    fun phone(context: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= 31) context.getSystemService(SmsManager::class.java)!!
        else @Suppress("DEPRECATION") SmsManager.getDefault()

    /** How many SMS the words make. */
    fun pieces(context: Context, words: String): Int =
        if (words.isEmpty()) 0 else phone(context).divideMessage(words).size

    /** Whether these words, with [attached] pieces, leave as an MMS. */
    fun asMms(context: Context, words: String, attached: Int): Boolean =
        attached > 0 || Conf.asMms(pieces(context, words), Conf.preferMms(context))

    /** The most bytes an MMS may carry: the carrier's maximum, else 300 000. */
    fun most(context: Context): Int = runCatching {
        phone(context).carrierConfigValues.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 0)
    }.getOrNull()?.takeIf { it > 0 } ?: MOST_MMS

    /** Sends [words] to [number] as SMS, in as many pieces as it takes. */
    fun sms(context: Context, number: String, words: String) {
        val line = Keep.sent(context, number, words)
        val parts = phone(context).divideMessage(words)
        // Only the last piece reports, for the whole message.
        val sent = ArrayList<PendingIntent?>(parts.map { null })
        sent[sent.size - 1] = reported(context, line)
        // One the phone refuses at once goes to the failed box.
        runCatching { phone(context).sendMultipartTextMessage(number, null, parts, sent, null) }
            .onFailure { line?.let { Keep.failed(context, it) } }.getOrThrow()
    }

    /** Sends [words] and [attached] to [number] as one MMS, built as an m-send-req behind the outbox. */
    fun mms(context: Context, number: String, words: String, attached: List<Media.Attachment>) {
        val transaction = "T" + java.lang.Long.toHexString(System.currentTimeMillis()) + (1000..9999).random()
        val parts = listOfNotNull(words.takeIf { it.isNotEmpty() }?.let { Pdu.Part.text(it) }) +
            attached.map { Pdu.Part(it.type, it.name, it.bytes) }
        val pdu = Pdu.send(transaction, listOf(number), parts)
        val (file, uri) = Outbox.file(context, "$transaction.pdu")
        file.writeBytes(pdu)
        val line = Keep.mms(context, PduRead.read(pdu), pdu.size)
        phone(context).sendMultimediaMessage(context, uri, null, null, reported(context, line))
    }

    /** The intent that tells [Sent] how the message [line] went. */
    private fun reported(context: Context, line: Uri?): PendingIntent = PendingIntent.getBroadcast(context, 0,
        Intent(context, Sent::class.java).setData(line), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
