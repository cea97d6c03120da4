package org.velneto.foomms

import android.app.Activity
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/*
 * Saving and restoring backups through the system document picker.
 */
object Saving {
    /** Conversation chosen for the pending save, kept until the picker answers. */
    private var saving: Long? = null

    /**
     * These request codes must not clash with any other startActivityForResult code the activity
     * uses.
     */
    const val SAVE = 1441
    const val RESTORE = 1442

    /** Asks where to write a backup, of one conversation only if thread is given. */
    fun save(activity: Activity, thread: Long? = null, name: String? = null) {
        // Held until done runs. A save with no thread clears any earlier choice.
        saving = thread

        // A plus sign also survives the slug regex, so "Ann & Bo" becomes "Ann-Bo" and "+1 555"
        // becomes "+1-555".
        val day = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date())
        // The name reduced to letters, digits and dashes for the file name.
        val slug = name?.replace(Regex("[^\\p{L}\\p{N}+]+"), "-")?.trim('-')

        // The suggested name is "sms-Ann-Bo-<day>.xml", or "sms-<day>.xml" when no name is given.
        activity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("text/xml")
            .putExtra(Intent.EXTRA_TITLE, "sms${slug?.let { "-$it" } ?: ""}-$day.xml"),
            SAVE)
    }

    /** Asks for a backup file to read; refused unless Keep.ours allows it. */
    fun restore(activity: Activity): Boolean {
        // Returns false without opening the picker.
        if (!Keep.ours(activity)) return false

        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*"),
            RESTORE)

        return true
    }

    /** Handles the picker's result; false if the request was not ours. */
    fun done(activity: Activity, request: Int, outcome: Int, data: Intent?,
            say: (String) -> Unit) : Boolean {
        // Other request codes are left to the caller.
        if (request != SAVE && request != RESTORE) return false

        // A cancelled or empty pick still counts as handled, with nothing said.
        val where = if (outcome == Activity.RESULT_OK) data?.data else return true
        if (where == null) return true

        // Read on the main thread before the worker starts, so a later save cannot change it
        // mid-run.
        val one = saving
        say(activity.getString(R.string.backup_working))

        // The backup runs off the main thread; the outcome is said back on it.
        thread {
            // Any failure, including a stream that cannot be opened, becomes the R.string.failed
            // message.
            val words = runCatching {
                if (request == SAVE) {
                    val done = activity.contentResolver.openOutputStream(where)
                        ?.use { Backup.write(activity, it, one) }
                        ?: error("nowhere to write")

                    activity.getString(R.string.backup_saved, done.sms, done.mms)
                } else {
                    val done = activity.contentResolver.openInputStream(where)
                        ?.use { Backup.read(activity, it) }
                        ?: error("nothing to read")

                    activity.getString(R.string.backup_restored, done.sms, done.mms, done.skipped)
                }
            }.getOrElse { activity.getString(R.string.failed, it.message) }

            // Say nothing if the screen is already gone.
            activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) say(words) }
        }

        return true
    }
}
