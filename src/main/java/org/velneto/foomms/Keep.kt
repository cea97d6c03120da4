package org.velneto.foomms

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

    /** Deletes every message of a talk; false when not [ours] or nothing went. */
    fun forgetAll(context: Context, thread: Long): Boolean = ours(context) && runCatching {
        context.contentResolver.delete(Uri.parse("content://mms-sms/conversations/$thread"), null, null) > 0
    }.getOrDefault(false)
}
