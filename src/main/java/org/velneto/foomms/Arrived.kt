/*
 * Handles incoming SMS, MMS push notices and the results of MMS downloads, stores each through
 * Keep and posts a notification. An SMS is stored and told at once. An MMS takes two steps: pushed
 * asks the telephony service to download it into an Outbox file and names that file in the result
 * broadcast, then fetched reads and deletes the file, stores the message and tells it. Nothing is
 * notified when Keep returns null, and tell skips muted senders.
 */
package org.velneto.foomms

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** An SMS delivered to the default SMS app. */
class SmsArrived : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Arrived.sms(context, intent)
}

/** An MMS's notification pushed to the default SMS app: the MMS itself is fetched. */
class MmsArrived : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Arrived.pushed(context, intent)
}

/** The phone's answer to a fetch: the MMS is in the outbox, or it could not be had. */
class MmsFetched : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Arrived.fetched(context, intent, resultCode)
}

/** What arrives, kept by the default SMS app and told in a notification, unless its sender is muted. */
object Arrived {

    private const val CHANNEL = "messages"
    private const val FETCHED = "fetched"

    fun sms(context: Context, intent: Intent) {
        // A long SMS arrives as several pieces: the first gives the sender and time, and the
        // bodies are joined with no separator.
        val pieces = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        val first = pieces.firstOrNull() ?: return
        val number = first.displayOriginatingAddress ?: return
        val body = pieces.joinToString("") { it.displayMessageBody ?: "" }
        // This is null when the app is not the default SMS app or the insert failed, and then no
        // notification is posted.
        Keep.arrived(context, number, body, first.timestampMillis) ?: return
        tell(context, number, body)
    }

    /** Reads the m-notification-ind and asks the phone to fetch the MMS into the outbox. */
    fun pushed(context: Context, intent: Intent) {
        // A missing "data" extra throws at !! inside runCatching, so it ends here just like a PDU
        // that cannot be read.
        val notice = runCatching { PduRead.read(intent.getByteArrayExtra("data")!!) }.getOrNull() ?: return
        val where = notice.location ?: return
        if (notice.kind != PduRead.NOTIFICATION) return
        // The file is named by the transaction id, or by the current time when the PDU has none.
        // The same name comes back in the FETCHED extra.
        val name = "fetch-${notice.transaction ?: System.currentTimeMillis()}.pdu"
        val (_, uri) = Outbox.file(context, name)
        // setIdentifier makes each fetch's intent distinct under filterEquals, so with request
        // code 0 and FLAG_UPDATE_CURRENT a second fetch does not overwrite the first one's extra.
        Send.phone(context).downloadMultimediaMessage(context, where, uri, null, PendingIntent.getBroadcast(context, 0,
            Intent(context, MmsFetched::class.java).putExtra(FETCHED, name).setIdentifier(name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /** Keeps the m-retrieve-conf the phone fetched, or says that it was given up. */
    fun fetched(context: Context, intent: Intent, outcome: Int) {
        val (file, _) = Outbox.file(context, intent.getStringExtra(FETCHED) ?: return)
        // The file is read only on RESULT_OK and is deleted whatever the outcome, so fetched PDUs
        // do not pile up in the outbox.
        val pdu = if (outcome == Activity.RESULT_OK) runCatching { file.readBytes() }.getOrNull() else null
        file.delete()
        val message = pdu?.let { runCatching { PduRead.read(it) }.getOrNull() }?.takeIf { it.kind == PduRead.RETRIEVED }
        if (message == null) {
            show(context, context.getString(R.string.app_name), context.getString(R.string.given_up), null, 0)
            return
        }
        Keep.mms(context, message, pdu.size) ?: return
        val number = message.from ?: return
        // The notification text is the text parts joined by newlines. With no text parts it is the
        // subject, and with no subject it is each part's name, or else its type, joined by spaces.
        tell(context, number, message.parts.filter { it.isText }.joinToString("\n") { it.text() }.ifEmpty {
            message.subject ?: message.parts.joinToString(" ") { it.name ?: it.type } })
    }

    /** A notification that names the sender and opens the talk; none for a muted sender. */
    private fun tell(context: Context, number: String, body: String) {
        if (Marks.muted(context, number)) return
        val name = runCatching { Book.who(context, number)?.name }.getOrNull() ?: number
        // Armored bodies are never shown; the notification says only whether the message is locked
        // or signed.
        val words = Pgp.armorIn(body)?.let {
            context.getString(if (Pgp.isLocked(it)) R.string.locked_message else R.string.signed_message)
        } ?: body
        // The thread id doubles as the notification id, so a later message in the same talk
        // replaces the earlier notification; when the thread cannot be had, -1 is used.
        val thread = runCatching { Telephony.Threads.getOrCreateThreadId(context, number) }.getOrDefault(-1L)
        show(context, name, words, Intent(context, ThreadActivity::class.java).putExtra("number", number)
            .putExtra("thread", thread).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), thread.toInt())
    }

    private fun show(context: Context, title: String, words: String, opens: Intent?, id: Int) {
        val notices = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists leaves the user's settings for it as they are, so
        // this can run before every notification.
        notices.createNotificationChannel(NotificationChannel(CHANNEL,
            context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH))
        notices.notify(id, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.mark)
            .setContentTitle(title)
            .setContentText(words)
            .setAutoCancel(true)
            .apply {
                // The request code is the notification id, so each thread keeps a PendingIntent of
                // its own.
                if (opens != null) setContentIntent(PendingIntent.getActivity(context, id, opens,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
            .build())
    }
}
