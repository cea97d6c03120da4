// Stand-in for the phone's SMS/MMS provider (authorities sms, mms and mms-sms), which Robolectric
// lacks: a plain SQLite store that holds what is inserted and answers the URIs FooMMS asks.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.telephony.PhoneNumberUtils
import java.io.File

/** A database in memory, made with [schema]: each provider stand-in starts empty. */
internal fun memory(context: Context, schema: List<String>): SQLiteDatabase = object : SQLiteOpenHelper(context, null, null, 1) {
    override fun onCreate(db: SQLiteDatabase) = schema.forEach(db::execSQL)
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
}.writableDatabase

class Messages : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = memory(context!!, SCHEMA)
        return true
    }

    // content://<authority>/<first>/<second>...
    private fun path(uri: Uri): List<String> = listOf(uri.authority ?: "") + uri.pathSegments

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       args: Array<out String>?, sort: String?): Cursor? {
        val p = path(uri)
        val cursor = when {
            p == listOf("sms") -> db.query("sms", projection, selection, args, null, null, sort)
            p.size == 2 && p[0] == "sms" -> db.query("sms", projection, "_id = ?", arrayOf(p[1]), null, null, sort)
            p == listOf("mms") -> db.query("mms", projection, selection, args, null, null, sort)
            p == listOf("mms", "part") -> db.query("part", projection, selection, args, null, null, sort)
            p.size == 2 && p[0] == "mms" -> db.query("mms", projection, "_id = ?", arrayOf(p[1]), null, null, sort)
            p.size == 3 && p[0] == "mms" && p[2] == "addr" ->
                db.query("addr", projection, and("msg_id = ${p[1].toLong()}", selection), args, null, null, sort)
            p == listOf("mms-sms", "conversations") -> db.query("conversations", projection, selection, args, null, null, sort)
            p.size == 3 && p[1] == "canonical-address" ->
                db.query("canonical_addresses", arrayOf("address"), "_id = ?", arrayOf(p[2]), null, null, null)
            p == listOf("mms-sms", "threadID") ->
                MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(thread(uri.getQueryParameters("recipient")))) }
            else -> return null
        }
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    /**
     * Any caller's inserts, updates and deletes take effect here, whichever app is the default for
     * SMS; on Android only the default SMS app's writes reach the real provider.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val p = path(uri)
        val row = ContentValues(values ?: ContentValues())
        val (table, base) = when {
            p == listOf("sms") -> {
                if (!row.containsKey("thread_id")) row.put("thread_id", thread(listOf(row.getAsString("address") ?: "")))
                "sms" to "content://sms"
            }
            p == listOf("mms") -> "mms" to "content://mms"
            p.size == 3 && p[0] == "mms" && p[2] == "part" -> {
                row.put("mid", p[1].toLong())
                "part" to "content://mms/part"
            }
            p.size == 3 && p[0] == "mms" && p[2] == "addr" -> {
                row.put("msg_id", p[1].toLong())
                "addr" to "content://mms/${p[1]}/addr"
            }
            else -> return null
        }
        val id = db.insert(table, null, row)
        if (id < 0) return null
        changed()
        return ContentUris.withAppendedId(Uri.parse(base), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val p = path(uri)
        val (table, where) = when {
            p.size == 1 && p[0] in setOf("sms", "mms") -> p[0] to selection
            p.size == 2 && p[0] in setOf("sms", "mms") -> p[0] to and("_id = ${p[1].toLong()}", selection)
            else -> return 0
        }
        return db.update(table, values, where, args).also { if (it > 0) changed() }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val p = path(uri)
        val gone = when {
            p.size == 1 && p[0] in setOf("sms", "mms") -> db.delete(p[0], selection, args)
            p.size == 2 && p[0] in setOf("sms", "mms") -> db.delete(p[0], and("_id = ${p[1].toLong()}", selection), args)
            p.size == 3 && p[1] == "conversations" -> {
                val thread = p[2].toLong()
                db.delete("sms", "thread_id = $thread", null) + db.delete("mms", "thread_id = $thread", null)
            }
            else -> return 0
        }
        // Parts and addresses go with their message.
        db.delete("part", "mid NOT IN (SELECT _id FROM mms)", null)
        db.delete("addr", "msg_id NOT IN (SELECT _id FROM mms)", null)
        if (gone > 0) changed()
        return gone
    }

    /** A part's bytes, kept in a file of its own. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val p = path(uri)
        require(p.size == 3 && p[0] == "mms" && p[1] == "part") { "no file at $uri" }
        val file = File(context!!.filesDir, "parts/${p[2].toLong()}").apply { parentFile.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }

    /**
     * Every URI gives null here, unlike Android's telephony providers, which report a MIME type
     * for the message URIs they serve.
     */
    override fun getType(uri: Uri): String? = null

    /** The thread of these recipients, made with their canonical addresses when there is none yet. */
    private fun thread(recipients: List<String>): Long {
        val ids = recipients.map { canonical(it) }.distinct().sorted().joinToString(" ")
        db.query("threads", arrayOf("_id"), "recipient_ids = ?", arrayOf(ids), null, null, null).use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return db.insert("threads", null, ContentValues().apply { put("recipient_ids", ids) })
    }

    private fun canonical(address: String): Long {
        db.query("canonical_addresses", arrayOf("_id", "address"), null, null, null, null, null).use {
            while (it.moveToNext()) {
                val known = it.getString(1)
                if (known.equals(address, ignoreCase = true) || PhoneNumberUtils.compare(known, address)) return it.getLong(0)
            }
        }
        return db.insert("canonical_addresses", null, ContentValues().apply { put("address", address) })
    }

    private fun changed() {
        for (uri in listOf("content://sms", "content://mms", "content://mms-sms/"))
            context!!.contentResolver.notifyChange(Uri.parse(uri), null)
    }

    private fun and(where: String, selection: String?) = if (selection.isNullOrEmpty()) where else "$where AND ($selection)"

    companion object {
        private val SCHEMA = listOf(
            """CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,
                date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,
                seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT,
                service_center TEXT, toa INTEGER, sc_toa INTEGER, locked INTEGER DEFAULT 0,
                error_code INTEGER DEFAULT 0)""",
            """CREATE TABLE mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,
                msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER,
                ct_t TEXT, ct_l TEXT, m_type INTEGER, m_id TEXT, tr_id TEXT, m_cls TEXT, m_size INTEGER,
                v INTEGER, exp INTEGER, pri INTEGER, rr INTEGER, d_rpt INTEGER, st INTEGER, resp_st INTEGER,
                text_only INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)""",
            """CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,
                chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, text TEXT)""",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
            // Each thread's newest message gives its date and snippet; any unread message makes it unread.
            """CREATE VIEW conversations AS SELECT * FROM (SELECT t._id AS _id, t.recipient_ids AS recipient_ids,
                (SELECT MAX(d) FROM (SELECT date AS d FROM sms WHERE thread_id = t._id
                    UNION ALL SELECT date * 1000 FROM mms WHERE thread_id = t._id)) AS date,
                (SELECT s FROM (SELECT body AS s, date AS d FROM sms WHERE thread_id = t._id
                    UNION ALL SELECT COALESCE(m.sub, (SELECT text FROM part WHERE mid = m._id AND ct = 'text/plain'
                        ORDER BY seq LIMIT 1), ''), m.date * 1000 FROM mms m WHERE m.thread_id = t._id)
                    ORDER BY d DESC LIMIT 1) AS snippet,
                (SELECT COUNT(*) FROM sms WHERE thread_id = t._id) + (SELECT COUNT(*) FROM mms WHERE thread_id = t._id)
                    AS message_count,
                CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id = t._id AND read = 0)
                    OR EXISTS (SELECT 1 FROM mms WHERE thread_id = t._id AND read = 0) THEN 0 ELSE 1 END AS read
                FROM threads t) WHERE message_count > 0""",
        )
    }
}
