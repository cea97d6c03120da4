// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: a plain SQLite store of contacts, raw contacts and their data rows that answers the URIs
// FooMMS asks: phone lookup, phones and their filter, data, raw contacts, a contact, its vCard and photo.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.telephony.PhoneNumberUtils
import java.util.Base64

class Contacts : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = memory(context!!, SCHEMA)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       args: Array<out String>?, sort: String?): Cursor? {
        val p = uri.pathSegments
        return when {
            p == listOf("data") -> db.query("data_view", projection, selection, args, null, null, sort)
            p == listOf("raw_contacts") -> db.query("raw_contacts", projection, selection, args, null, null, sort)
            // Ignores the caller's selection and its arguments and returns every phone row,
            // whereas the real provider applies them.
            p == listOf("data", "phones") -> db.query("data_view", projection,
                "mimetype = '${Phone.CONTENT_ITEM_TYPE}'", null, null, null, sort)
            p.size == 4 && p[1] == "phones" && p[2] == "filter" -> phones(projection, sort) { name, number ->
                name.contains(p[3], ignoreCase = true) ||
                    p[3].filter(Char::isDigit).let { it.isNotEmpty() && it in number.filter(Char::isDigit) }
            }
            p.size == 2 && p[0] == "phone_lookup" -> lookup(p[1], projection)
            // Takes the last path segment as the contact _id and ignores the selection. The real
            // provider also resolves lookup keys in contact URIs.
            p.size >= 2 && p[0] == "contacts" -> db.query("contacts_view", projection, "_id = ?",
                arrayOf(p.last()), null, null, null)
            else -> null
        }
    }

    /** The phones whose name and number pass [wanted]. */
    private fun phones(projection: Array<out String>?, sort: String?, wanted: (String, String) -> Boolean): Cursor {
        val all = db.query("data_view", projection, "mimetype = '${Phone.CONTENT_ITEM_TYPE}'", null, null, null, sort)
        val out = MatrixCursor(all.columnNames)
        all.use {
            val name = it.getColumnIndex("display_name")
            val number = it.getColumnIndex("data1")
            while (it.moveToNext())
                if (wanted(it.getString(name) ?: "", it.getString(number) ?: ""))
                    out.addRow(Array<Any?>(it.columnCount) { i -> it.getString(i) })
        }
        return out
    }

    /** The contacts holding [number]: one row per matching phone. */
    private fun lookup(number: String, projection: Array<out String>?): Cursor {
        val columns = projection ?: arrayOf("_id", "display_name", "photo_thumb_uri")
        val out = MatrixCursor(columns)
        db.query("data_view", arrayOf("contact_id", "display_name", "data1"),
            "mimetype = '${Phone.CONTENT_ITEM_TYPE}'", null, null, null, "contact_id").use {
            while (it.moveToNext()) {
                if (!PhoneNumberUtils.compare(it.getString(2), number)) continue
                val contact = it.getLong(0)
                val row = mapOf<String, Any?>("_id" to contact, "display_name" to it.getString(1),
                    "photo_thumb_uri" to photo(contact)?.let { "content://com.android.contacts/contacts/$contact/photo" })
                out.addRow(columns.map { c -> row[c] })
            }
        }
        return out
    }

    private fun photo(contact: Long): ByteArray? =
        db.query("data_view", arrayOf("data15"), "contact_id = ? AND mimetype = ?",
            arrayOf(contact.toString(), Photo.CONTENT_ITEM_TYPE), null, null, null).use {
            if (it.moveToFirst()) it.getBlob(0) else null
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues())
        val id = when (uri.pathSegments) {
            listOf("raw_contacts") -> {
                // A new raw contact is a new contact of its own.
                val contact = db.insert("contacts", null, ContentValues().apply { putNull("lookup") })
                db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", arrayOf<Any>("0r$contact", contact))
                row.put("contact_id", contact)
                db.insert("raw_contacts", null, row)
            }
            listOf("data") -> db.insert("data", null, row)
            else -> return null
        }
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Changes nothing and reports zero rows, whereas the real provider updates matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        // Only data rows can be deleted. Other URIs report zero here, whereas the real provider
        // also deletes raw contacts and contacts.
        if (uri.pathSegments != listOf("data")) return 0
        return db.delete("data", "_id IN (SELECT _id FROM data_view WHERE ${selection ?: "1"})", args)
    }

    /** A contact's photo, or its vCard by lookup key. */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val p = uri.pathSegments
        val bytes = when {
            p.size == 3 && p[0] == "contacts" && p[2] == "photo" -> photo(p[1].toLong())
            p.size == 3 && p[1] == "as_vcard" -> card(p[2])
            else -> null
        } ?: return null
        val (read, write) = ParcelFileDescriptor.createPipe()
        Thread { ParcelFileDescriptor.AutoCloseOutputStream(write).use { it.write(bytes) } }.start()
        return AssetFileDescriptor(read, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = openAssetFile(uri, mode)?.parcelFileDescriptor

    /** The contact's data rows as a vCard 3.0. */
    private fun card(lookup: String): ByteArray? {
        val contact = db.query("contacts", arrayOf("_id"), "lookup = ?", arrayOf(lookup), null, null, null)
            .use { if (it.moveToFirst()) it.getLong(0) else return null }
        val text = StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n")
        db.query("data_view", arrayOf("mimetype", "data1", "data15"), "contact_id = ?",
            arrayOf(contact.toString()), null, null, "_id").use {
            while (it.moveToNext()) {
                val value = it.getString(1)?.replace("\n", "\\n")
                when (it.getString(0)) {
                    StructuredName.CONTENT_ITEM_TYPE -> text.append("FN:$value\r\n")
                    Phone.CONTENT_ITEM_TYPE -> text.append("TEL:$value\r\n")
                    Email.CONTENT_ITEM_TYPE -> text.append("EMAIL:$value\r\n")
                    StructuredPostal.CONTENT_ITEM_TYPE -> text.append("ADR:;;$value;;;;\r\n")
                    Website.CONTENT_ITEM_TYPE -> text.append("URL:$value\r\n")
                    Note.CONTENT_ITEM_TYPE -> text.append("NOTE:$value\r\n")
                    Photo.CONTENT_ITEM_TYPE -> it.getBlob(2)?.let { photo ->
                        text.append("PHOTO;ENCODING=b:${Base64.getEncoder().encodeToString(photo)}\r\n")
                    }
                }
            }
        }
        return text.append("END:VCARD\r\n").toString().toByteArray()
    }

    /**
     * Gives no MIME type for any URI, whereas the real provider names one for its URIs.
     */
    override fun getType(uri: Uri): String? = null

    private companion object {
        val SCHEMA = listOf(
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)",
            """CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,
                data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)""",
            // A data row with its contact and the contact's name.
            """CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, (SELECT n.data1 FROM data n
                JOIN raw_contacts nr ON n.raw_contact_id = nr._id WHERE nr.contact_id = r.contact_id
                AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}' LIMIT 1) AS display_name
                FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id""",
            """CREATE VIEW contacts_view AS SELECT c._id AS _id, c.lookup AS lookup, (SELECT display_name
                FROM data_view WHERE contact_id = c._id LIMIT 1) AS display_name FROM contacts c""",
        )
    }
}
