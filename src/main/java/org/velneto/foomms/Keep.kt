/*
 * Writes SMS and MMS rows into the telephony provider: it stores received and sent messages, moves
 * one to the failed box, marks a thread read, and deletes. Every public write checks ours first
 * and gives null, false or nothing when this app is not the default SMS app. Provider errors are
 * caught with runCatching and give the same results. An MMS goes in as a main row, then its
 * address rows, then its part rows under that row's URI.
 */
package org.velneto.foomms

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony

/**
 * Writes to the phone's messages. Only the default SMS app may write there, so each write first
 * asks [ours].
 */
object Keep {

    /** Whether this app is the default SMS app. */
    fun ours(context: Context): Boolean = Telephony.Sms.getDefaultSmsPackage(context) == context.packageName

    // Boxes: SMS types and MMS msg_box share these numbers.
    private const val INBOX = 1
    private const val SENT = 2
    private const val FAILED = 5

    // Address types of an MMS, as its PDU numbers them.
    private const val FROM = 0x89
    private const val TO = 0x97

    /** Keeps an SMS this app sent, in the sent box; null when not [ours] or it was not kept. */
    fun sent(context: Context, number: String, body: String): Uri? = sms(context, number, body, SENT, System.currentTimeMillis())

    /** Keeps an SMS that arrived, unread in the inbox; null when not [ours] or it was not kept. */
    fun arrived(context: Context, number: String, body: String, sentAt: Long): Uri? =
        sms(context, number, body, INBOX, sentAt)

    /**
     * date is when the row is stored and date_sent is the given time, so for a sent SMS both are
     * the current time. Inbox rows start unread and unseen; others start read.
     */
    private fun sms(context: Context, number: String, body: String, box: Int, sentAt: Long): Uri? =
        if (!ours(context)) null else runCatching {
            context.contentResolver.insert(Uri.parse("content://sms"), ContentValues().apply {
                put("thread_id", Telephony.Threads.getOrCreateThreadId(context, number))
                put("address", number)
                put("body", body)
                put("type", box)
                put("date", System.currentTimeMillis())
                put("date_sent", sentAt)
                put("read", if (box == INBOX) 0 else 1)
                put("seen", if (box == INBOX) 0 else 1)
            })
        }.getOrNull()

    /**
     * Keeps an MMS read from its PDU, with its parts and addresses: one this app sends in the sent
     * box, one retrieved unread in the inbox. Null when not [ours] or it was not kept.
     */
    fun mms(context: Context, message: PduRead.Message, size: Int): Uri? {
        if (!ours(context)) return null
        val incoming = message.kind == PduRead.RETRIEVED
        // The thread is found by the other party: the sender of a retrieved MMS, or the recipients
        // of one this app sends.
        val others = if (incoming) listOfNotNull(message.from) else message.to
        return runCatching {
            val resolver = context.contentResolver
            // A null from insert throws at !!, which runCatching turns into a null result with no
            // address or part rows written.
            val uri = resolver.insert(Uri.parse("content://mms"), ContentValues().apply {
                put("thread_id", Telephony.Threads.getOrCreateThreadId(context, others.toSet()))
                // The fallback is in seconds, not milliseconds: the current time is divided by
                // 1000.
                put("date", message.date ?: (System.currentTimeMillis() / 1000))
                put("msg_box", if (incoming) INBOX else SENT)
                put("read", if (incoming) 0 else 1)
                put("seen", if (incoming) 0 else 1)
                put("m_type", message.kind)
                put("tr_id", message.transaction)
                put("m_id", message.id)
                put("sub", message.subject)
                put("ct_t", message.type)
                put("m_size", size)
            })!!
            // One FROM row comes first, holding the literal "insert-address-token" when the sender
            // is unknown, then one TO row per recipient.
            val addresses = listOf((message.from ?: "insert-address-token") to FROM) + message.to.map { it to TO }
            for ((address, type) in addresses)
                resolver.insert(Uri.withAppendedPath(uri, "addr"), ContentValues().apply {
                    put("address", address)
                    put("type", type)
                    put("charset", 106)
                })
            message.parts.forEachIndexed { at, part ->
                val row = resolver.insert(Uri.withAppendedPath(uri, "part"), ContentValues().apply {
                    put("seq", at)
                    put("ct", part.type)
                    put("name", part.name)
                    put("cl", part.location)
                    put("cid", part.id)
                    part.charset?.let { put("chset", it) }
                    if (part.isText) put("text", part.text())
                })
                // Text parts keep their words in the text column; any other part's bytes are
                // streamed into the file behind that part's own row URI.
                if (!part.isText && row != null) resolver.openOutputStream(row)?.use { it.write(part.bytes) }
            }
            uri
        }.getOrNull()
    }

    /** Moves a message that could not go to the failed box. */
    fun failed(context: Context, line: Uri) {
        if (!ours(context)) return
        runCatching {
            context.contentResolver.update(line, ContentValues().apply {
                // MMS rows keep their box in msg_box and SMS rows in type, and the URI's authority
                // tells the two apart.
                put(if (line.authority == "mms") "msg_box" else "type", FAILED)
            }, null, null)
        }
    }

    /** Marks a talk's messages read; nothing when not [ours]. */
    fun read(context: Context, thread: Long) {
        if (!ours(context)) return
        val read = ContentValues().apply { put("read", 1); put("seen", 1) }
        // Each table is updated in its own runCatching, so a failure on sms does not skip mms.
        for (table in listOf("sms", "mms")) runCatching {
            context.contentResolver.update(Uri.parse("content://$table"), read, "thread_id = ? AND read = 0", arrayOf(thread.toString()))
        }
    }

    /** Deletes one message by its URI; false when not [ours] or it did not go. */
    fun forget(context: Context, line: Uri): Boolean = ours(context) && runCatching {
        // ours comes first in the &&, so nothing is deleted unless this app is the default; a
        // provider error counts as false.
        context.contentResolver.delete(line, null, null) > 0
    }.getOrDefault(false)

    /** Deletes every message of a talk; false when not [ours] or nothing went. */
    fun forgetAll(context: Context, thread: Long): Boolean = ours(context) && runCatching {
        // True when the provider reports at least one row deleted for the thread.
        context.contentResolver.delete(Uri.parse("content://mms-sms/conversations/$thread"), null, null) > 0
    }.getOrDefault(false)
}
