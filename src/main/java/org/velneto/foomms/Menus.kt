package org.velneto.foomms

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri

/** Menu actions shared by the activities. */
object Menus {
    /**
     * A null number is still put as an extra, holding null.
     */
    fun search(activity: Activity, number: String? = null) =
        activity.startActivity(Intent(activity, SearchActivity::class.java).putExtra("number", number))

    fun configure(activity: Activity) = activity.startActivity(Intent(activity, ConfActivity::class.java))

    /** Opens the editor, optionally with text and an attached stream it is allowed to read. */
    fun write(activity: Activity, text: String? = null, carried: Uri? = null) {
        val intent = Intent(activity, WriteActivity::class.java)
            .putExtra(Intent.EXTRA_TEXT, text)
        if (carried != null) {
            intent.putExtra(Intent.EXTRA_STREAM, carried)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The read grant applies to URIs in data or clipData, so the stream is also placed in
            // clipData.
            intent.clipData = ClipData.newRawUri(null, carried)
        }
        activity.startActivity(intent)
    }
}
