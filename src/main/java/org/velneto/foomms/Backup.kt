/*
 * Streams the device's SMS and MMS rows from the telephony content provider into an XML document,
 * and rebuilds them from such a document. write copies a fixed column list for each row, adds each
 * MMS's address rows and parts (non-text part bodies as Base64), and counts what it wrote. read
 * walks the XML with a pull parser: it inserts each sms element at once, but buffers an mms
 * element's values and its addr and part children until the end tag. Both directions treat the
 * literal text "null" as a missing value, and MMS dates are milliseconds in the file but seconds
 * in the provider.
 */
package org.velneto.foomms

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.util.Base64
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Exports SMS and MMS messages to an XML backup and imports them back,
 * skipping messages that are already present.
 */
object Backup {
    /**
     * Address-row type values matched against the type column of MMS addr rows: FROM marks the
     * sender on export and received messages on import, and TO marks recipients and is the default
     * for an imported addr without a type.
     */
    private const val FROM = 137
    private const val TO = 151

    /** Columns copied verbatim from the telephony provider rows. */
    private val SMS_COLUMNS = listOf(
        "protocol", "address", "date", "type", "subject", "body", "toa", "sc_toa",
        "service_center", "read", "status", "locked", "date_sent"
    )
    /**
     * Each name is looked up with getColumnIndex, so a column the provider lacks is written as
     * "null" rather than failing; on import only these names are copied back into the new MMS row.
     */
    private val MMS_COLUMNS = listOf(
        "date", "date_sent", "ct_t", "msg_box", "read", "seen",
        "sub", "sub_cs", "m_type", "m_id", "tr_id", "m_cls", "m_size", "v",
        "exp", "pri", "rr", "d_rpt", "ct_l", "text_only"
    )
    /**
     * The part attributes that are written and restored; a binary body travels separately in a
     * data attribute.
     */
    private val PART_COLUMNS = listOf(
        "seq", "ct", "name", "chset", "cd", "fn", "cid", "cl", "ctt_s", "ctt_t", "text"
    )

    /**
     * Counts returned by write and read; skipped is only filled by read, for rows found already
     * present.
     */
    class Done(val sms: Int, val mms: Int, val skipped: Int = 0)

    /** [thread] limits the export to a single conversation; null exports all. */
    @Throws(IOException::class)
    fun write(context: Context, out: OutputStream, thread: Long?): Done {
        val cr = context.contentResolver
        // A raw SQL fragment applied to both the SMS and MMS queries, so the thread filter relies
        // on a thread_id column in each.
        val where = thread?.let { "thread_id = $it" }
        val ser: XmlSerializer = Xml.newSerializer()
        ser.setOutput(out, "UTF-8")
        ser.startDocument("UTF-8", true)

        var smsCount = 0
        var mmsCount = 0
        val sms = cr.query(Uri.parse("content://sms"), null, where, null, "date ASC")
        val mms = cr.query(Uri.parse("content://mms"), null, where, null, "date ASC")
        // The header count is taken from both cursors before any row is read, e.g. 12 SMS and 3
        // MMS give count=15; a null cursor counts as zero.
        val total = (sms?.count ?: 0) + (mms?.count ?: 0)

        // The MMS cursor is closed below once read, or here if the header or the SMS rows fail.
        try {
            ser.startTag(null, "smses")
            ser.attribute(null, "count", total.toString())
            ser.attribute(null, "backup_set", UUID.randomUUID().toString())
            ser.attribute(null, "backup_date", System.currentTimeMillis().toString())
            ser.attribute(null, "type", "full")

            sms?.use { c ->
                while (c.moveToNext()) {
                    ser.startTag(null, "sms")
                    for (col in SMS_COLUMNS) {
                        val i = c.getColumnIndex(col)
                        // Missing columns and SQL NULLs both become the text "null", which read
                        // turns back into an absent value via given.
                        ser.attribute(null, col, if (i < 0 || c.isNull(i)) "null" else c.getString(i))
                    }
                    ser.endTag(null, "sms")
                    smsCount++
                }
            }
        } catch (e: Exception) {
            mms?.close()
            throw e
        }

        mms?.use { c ->
            while (c.moveToNext()) {
                // The _id is needed to fetch this message's addr rows and parts, so a cursor
                // without it throws here.
                val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                ser.startTag(null, "mms")
                for (col in MMS_COLUMNS) {
                    val i = c.getColumnIndex(col)
                    var value = if (i < 0 || c.isNull(i)) "null" else c.getString(i)
                    if ((col == "date" || col == "date_sent") && value != "null") {
                        // The MMS provider stores seconds and the file uses milliseconds, like
                        // SMS, e.g. 1700000000 becomes 1700000000000.
                        value = (value.toLong() * 1000L).toString() // seconds -> ms
                    }
                    ser.attribute(null, col, value)
                }
                // Joined addresses, leaving out the sender unless it is the only one.
                val addrs = mutableListOf<Pair<String, Int>>()
                cr.query(
                    Uri.parse("content://mms/$id/addr"),
                    arrayOf("address", "type", "charset"), null, null, null
                )?.use { a ->
                    while (a.moveToNext()) addrs += (a.getString(0) ?: "") to a.getInt(1)
                }
                // For addresses [A FROM, B TO, C TO] this gives "B~C"; a lone address is kept even
                // when it is the sender, so a one-address message still has an address attribute.
                val others = addrs.filter { !(it.second == FROM && addrs.size != 1) }
                    .joinToString("~") { it.first }
                ser.attribute(null, "address", others)

                ser.startTag(null, "parts")
                cr.query(
                    Uri.parse("content://mms/part"), null, "mid = ?",
                    arrayOf(id.toString()), "seq ASC"
                )?.use { p ->
                    while (p.moveToNext()) {
                        ser.startTag(null, "part")
                        for (col in PART_COLUMNS) {
                            val i = p.getColumnIndex(col)
                            ser.attribute(null, col, if (i < 0 || p.isNull(i)) "null" else p.getString(i))
                        }
                        // A null content type becomes empty and falls through to the binary branch
                        // below.
                        val ct = p.getString(p.getColumnIndexOrThrow("ct")) ?: ""
                        if (!ct.startsWith("text/") && ct != "application/smil") {
                            // Any failure opening or reading the part stream is swallowed and the
                            // part is written without data, so one unreadable attachment does not
                            // abort the export.
                            val bytes = runCatching {
                                val partId = p.getLong(p.getColumnIndexOrThrow("_id"))
                                cr.openInputStream(Uri.parse("content://mms/part/$partId"))?.use {
                                    it.readBytes()
                                }
                            }.getOrNull()
                            if (bytes != null) {
                                // NO_WRAP keeps the Base64 text free of line breaks inside the
                                // attribute value.
                                ser.attribute(null, "data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                            }
                        }
                        ser.endTag(null, "part")
                    }
                }
                ser.endTag(null, "parts")

                ser.startTag(null, "addrs")
                for ((address, type) in addrs) {
                    ser.startTag(null, "addr")
                    ser.attribute(null, "address", address)
                    ser.attribute(null, "type", type.toString())
                    // The charset is written as a fixed value rather than taken from the queried
                    // charset column.
                    ser.attribute(null, "charset", "106")
                    ser.endTag(null, "addr")
                }
                ser.endTag(null, "addrs")
                ser.endTag(null, "mms")
                mmsCount++
            }
        }

        // Closing the root and flushing is needed for the caller's stream to hold a complete
        // document; the stream itself is left open.
        ser.endTag(null, "smses")
        ser.endDocument()
        ser.flush()
        return Done(smsCount, mmsCount)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun read(context: Context, from: InputStream): Done {
        val cr = context.contentResolver
        val parser = Xml.newPullParser()
        // A null encoding lets the parser detect it from the XML declaration.
        parser.setInput(from, null)

        var sms = 0
        var mms = 0
        var skipped = 0

        // Holds the MMS row being assembled between its start and end tags. addr and part children
        // are only collected while it is non-null, and it is reset to null at the end tag whether
        // or not the message is inserted.
        var pendingMms: ContentValues? = null
        val pendingParts = mutableListOf<Map<String, String>>()
        val pendingAddrs = mutableListOf<Pair<String, Int>>()

        // Maps the "null" marker used by write back to a missing value.
        fun given(s: String?): String? = s?.takeIf { it != "null" }

        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "sms" -> {
                        val a = attrs(parser)
                        // SMS elements lacking an address or a date are ignored without being
                        // counted as skipped.
                        val address = given(a["address"]) ?: continue
                        val date = given(a["date"]) ?: continue
                        val body = given(a["body"]) ?: ""
                        // The duplicate check matches address, date and body exactly, so
                        // re-importing the same message is skipped, while a row whose body differs
                        // by one character is inserted.
                        val dup = cr.query(
                            Uri.parse("content://sms"), arrayOf("_id"),
                            "address = ? AND date = ? AND body = ?",
                            arrayOf(address, date, body), null
                        )
                        val exists = dup?.use { it.count > 0 } ?: false
                        if (exists) { skipped++; continue }
                        val cv = ContentValues()
                        cv.put("address", address)
                        cv.put("date", date.toLong())
                        given(a["date_sent"])?.toLongOrNull()?.let { cv.put("date_sent", it) }
                        cv.put("body", body)
                        // An absent or non-numeric type or read falls back to 1, and seen is
                        // always set to 1.
                        cv.put("type", given(a["type"])?.toIntOrNull() ?: 1)
                        cv.put("read", given(a["read"])?.toIntOrNull() ?: 1)
                        cv.put("seen", 1)
                        given(a["subject"])?.let { cv.put("subject", it) }
                        given(a["service_center"])?.let { cv.put("service_center", it) }
                        if (cr.insert(Uri.parse("content://sms"), cv) != null) sms++
                    }
                    "mms" -> {
                        val a = attrs(parser)
                        // Children of a previous mms element are discarded here, so each message
                        // keeps only the addr and part elements that follow its own start tag.
                        pendingParts.clear()
                        pendingAddrs.clear()
                        pendingMms = ContentValues().also { cv ->
                            for (col in MMS_COLUMNS) {
                                val raw = given(a[col]) ?: continue
                                if (col == "date" || col == "date_sent") {
                                    // backup stores ms, the provider wants seconds
                                    cv.put(col, (raw.toLongOrNull() ?: 0L) / 1000L)
                                } else cv.put(col, raw)
                            }
                            cv.put("seen", 1)
                        }
                    }
                    "addr" -> if (pendingMms != null) {
                        val a = attrs(parser)
                        val address = given(a["address"]) ?: continue
                        pendingAddrs += address to (given(a["type"])?.toIntOrNull() ?: TO)
                    }
                    "part" -> if (pendingMms != null) pendingParts += attrs(parser)
                }
                XmlPullParser.END_TAG -> if (parser.name == "mms") {
                    val cv = pendingMms ?: continue
                    pendingMms = null
                    // A message with no date is dropped without being counted; the duplicate check
                    // below relies on date and box alone.
                    val date = cv.getAsLong("date") ?: continue
                    val msgBox = cv.getAsInteger("msg_box") ?: 1
                    val dup = cr.query(
                        Uri.parse("content://mms"), arrayOf("_id"),
                        "date = ? AND msg_box = ?",
                        arrayOf(date.toString(), msgBox.toString()), null
                    )
                    val exists = dup?.use { it.count > 0 } ?: false
                    if (exists) { skipped++; continue }

                    // The other party: the sender for received, all TO for sent.
                    val others = pendingAddrs.filter { it.second == if (msgBox == 1) FROM else TO }
                        .map { it.first }.toSet().ifEmpty { pendingAddrs.map { it.first }.toSet() }
                    if (others.isEmpty()) continue
                    // getOrCreateThreadId looks up or creates the conversation for this address
                    // set, so imported messages join an existing thread with the same
                    // participants.
                    cv.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, others))

                    // The new row's id is the last path segment of the returned URI and keys the
                    // addr and part inserts below; if the insert fails, the message is dropped and
                    // not counted.
                    val uri = cr.insert(Uri.parse("content://mms"), cv) ?: continue
                    val newId = uri.lastPathSegment ?: continue
                    for ((address, type) in pendingAddrs) {
                        cr.insert(
                            Uri.parse("content://mms/$newId/addr"),
                            ContentValues().apply {
                                put("address", address)
                                put("type", type)
                                put("charset", 106)
                            }
                        )
                    }
                    for (part in pendingParts) {
                        val pcv = ContentValues().apply { put("mid", newId) }
                        for (col in PART_COLUMNS) {
                            // Only columns that are present and not "null" are copied; the mid set
                            // above links the part to the inserted message.
                            given(part[col])?.let { if (col != "_id" && col != "mid") pcv.put(col, it) }
                        }
                        // The part row is inserted before its data so that there is a part URI to
                        // open for writing; parts without data, such as text, end here.
                        val partUri = cr.insert(Uri.parse("content://mms/$newId/part"), pcv) ?: continue
                        val data = given(part["data"]) ?: continue
                        // A failure while writing the decoded bytes is ignored, leaving the part
                        // row in place without a body.
                        runCatching {
                            cr.openOutputStream(partUri)?.use {
                                it.write(Base64.decode(data, Base64.DEFAULT))
                            }
                        }
                    }
                    // Counted once the MMS row is inserted, however many of its addr or part
                    // inserts succeeded.
                    mms++
                }
            }
        }
        return Done(sms, mms, skipped)
    }

    private fun attrs(parser: XmlPullParser): Map<String, String> =
        (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
}
