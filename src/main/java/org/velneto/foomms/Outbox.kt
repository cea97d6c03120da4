/*
 * Exposes files in the app's outbox folder through a content provider, so the system MMS service
 * can read and write PDUs by URI while the app uses the same files directly. file pairs a name
 * with both its File and its URI, and openFile maps the URI's last path segment back to that File.
 * Only opening and deleting are supported.
 */
package org.velneto.foomms

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * The app's own folder, and the provider in front of it, through which MMS PDUs pass to and from the
 * system's MMS service: content://org.velneto.foomms.outbox/<name>.
 */
class Outbox : ContentProvider() {

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val name = uri.lastPathSegment ?: throw FileNotFoundException(uri.toString())
        val file = File(folder(context!!), name)
        // parseMode turns strings such as "r", "w" or "rw" into open flags; a missing file opened
        // for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String = "application/vnd.wap.mms-message"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (File(folder(context!!), uri.lastPathSegment ?: "").delete()) 1 else 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "org.velneto.foomms.outbox"

        /**
         * mkdirs runs on every call, so the folder exists before any file in it is used.
         */
        private fun folder(context: Context) = File(context.filesDir, "outbox").apply { mkdirs() }

        /** A file of the outbox, and the URI the MMS service is given for it. */
        fun file(context: Context, name: String): Pair<File, Uri> =
            File(folder(context), name) to Uri.parse("content://$AUTHORITY/$name")

        /** Removes whatever is left in the outbox. */
        fun shut(context: Context) {
            folder(context).listFiles()?.forEach { it.delete() }
        }
    }
}
