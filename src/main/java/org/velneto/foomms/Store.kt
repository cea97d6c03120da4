package org.velneto.foomms

import android.content.Context
import android.net.Uri

/**
 * The device's SMS and MMS provider, read through its content URIs.
 */
object Store {
    private val sms = Uri.parse("content://sms")

    private val mms = Uri.parse("content://mms")

    /** One row per conversation, with its recipient ids. */
    private val threads: Uri = Uri.parse("content://mms-sms/conversations?simple=true")

    /** The parts of an MMS: one "ct" per part, the text inline, a name for anything else. */
    private val parts = Uri.parse("content://mms/part")
    // SMS type: 1 = received. MMS msg_box is 1 too.
    private const val smsInbox = 1

    private const val mmsInbox = 1

    // PduHeaders.FROM and PduHeaders.TO
    private const val from = 0x89

    private const val to = 0x97

    private const val banner = "-----BEGIN PGP MESSAGE-----"

    /** One attached file on a message. */
    class Piece(
        /** The part's row id in content://mms/part. */
        val id: Long,
        /** The mime type, e.g. "image/jpeg". */
        val type: String,
        val name: String?
    ) {
        val uri: Uri get() = Uri.withAppendedPath(parts, id.toString())
    }

    /** One line on screen: when, which way, and what it says, with any attached [pieces]. */
    class Line(
        val at: Long,

        val incoming: Boolean,

        val body: String,

        val pieces: List<Piece> = emptyList(),

        /** The row id and its table; [uri] is built from them. */
        val id: Long = -1,
        val mms: Boolean = false,

        /** When it was sent, as the provider records it. */
        val sentAt: Long = 0,

        /** The other side's address. */
        val address: String? = null
    ) {
        /** How many attachments the message carries. */
        val attachments: Int get() = pieces.size

        val uri: Uri
            get() = Uri.parse(if (mms) "content://mms/$id" else "content://sms/$id")
    }

    /** One message turned up by [search]: enough to show it, and what to open. */
    class Hit(
        val thread: Long,

        val number: String?,

        val at: Long,

        val incoming: Boolean,

        val words: String
    )

    /** One thread: who, when, the last line, and whether it is unread. */
    class Talk(
        val thread: Long,

        val number: String?,

        val at: Long,

        /** Preview text of the last line. */
        val last: String,

        val incoming: Boolean,

        val unread: Boolean
    )

    /** Counts of the messages in the provider, and their size in bytes. */
    class Counts(
        val pgp: Int,
        val all: Int,
        val unreadPgp: Int,
        val unread: Int,
        val sms: Int = 0,
        val mms: Int = 0,
        val talks: Int = 0,
        val unreadTalks: Int = 0,
        /** How many of the [pgp] are SMS. */
        val pgpSms: Int = 0,
        val pgpMms: Int = 0,
        val bytes: Long = 0
    ) {
        /** The same eleven numbers, comma-joined. */
        fun kept(): String = listOf(pgp, all, unreadPgp, unread, sms, mms, talks, unreadTalks, pgpSms, pgpMms, bytes).joinToString(",")

        companion object {
            /** Read back what [kept] wrote; fewer than eight numbers gives null, missing ones are 0. */
            fun of(kept: String?): Counts? {
                if (kept == null) return null
                // Fields that do not parse are dropped, not zeroed, so every later number moves
                // down one place. For example, "5,x,7,..." puts 7 into [all].
                val n = kept.split(',').mapNotNull { it.toLongOrNull() }
                // "1,2,3,4" gives null; "1,2,3,4,5,6,7,8" gives a Counts with pgpSms, pgpMms and
                // bytes at 0.
                if (n.size < 8) return null
                return Counts(n[0].toInt(), n[1].toInt(), n[2].toInt(), n[3].toInt(),
                    n.getOrElse(4) { 0 }.toInt(), n.getOrElse(5) { 0 }.toInt(),
                    n.getOrElse(6) { 0 }.toInt(), n.getOrElse(7) { 0 }.toInt(),
                    n.getOrElse(8) { 0 }.toInt(), n.getOrElse(9) { 0 }.toInt(),
                    n.getOrElse(10) { 0 }
                )
            }
        }
    }

    /** One row per conversation, newest first, at most [most] of them. */
    fun talks(
        context: Context,
        most: Int,
        unreadOnly: Boolean = false,
        // Asked between rows; true stops the read.
        given: () -> Boolean = { false }
    ): List<Talk> {
        val out = mutableListOf<Talk>()
        // These are column indexes into the projection below: 0 is _id and 3 is recipient_ids.
        val tid = 0
        val rec = 3
        // Without a thread list, the list is built from the messages themselves.
        val cursor = runCatching {
            context.contentResolver.query(
                threads,
                arrayOf("_id", "date", "snippet", "recipient_ids", "read"),
                if (unreadOnly) "read = 0" else null, null, "date DESC"
            )
        }.getOrNull()
            ?: return everyTalk(context).filter { !unreadOnly || it.unread }.take(most)
        cursor.use {
            // Reading stops at the end of the rows, at [most] talks, or when [given] answers true.
            while (it.moveToNext() && out.size < most && !given()) {
                val t = it.getLong(tid)
                // The first recipient id, looked up as an address.
                val id = it.getString(rec)?.trim()?.split(' ')?.firstOrNull()?.toLongOrNull()
                val who = id?.let { i -> address(context, i) }
                // Only SMS is read for the last line. In a thread holding only MMS this is null,
                // and the thread's own date and snippet are used, shown as incoming.
                val line = last(context, t)
                out += Talk(
                    thread = t,
                    number = who ?: number(context, t),
                    at = line?.at ?: it.getLong(1),
                    // The thread's own snippet when there is no SMS line.
                    last = line?.body ?: it.getString(2) ?: "",
                    incoming = line?.incoming ?: true,
                    unread = it.getInt(4) == 0
                )
            }
        }
        return out
    }

    /** The address behind a canonical-address id, or null. */
    private fun address(context: Context, id: Long): String? {
        return runCatching {
            context.contentResolver.query(
                Uri.parse("content://mms-sms/canonical-address/$id"),
                null, null, null, null
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
    }

    private fun last(context: Context, thread: Long): Line? =
        context.contentResolver.query(
            sms, arrayOf("date", "body", "type"), "thread_id = ?",
            arrayOf(thread.toString()), "date DESC LIMIT 1"
        )?.use { if (it.moveToFirst()) Line(it.getLong(0), it.getInt(2) == smsInbox, it.getString(1) ?: "") else null }

    /** The same list built from the messages themselves: the newest of each thread, newest first. */
    private fun everyTalk(context: Context): List<Talk> {
        val talks = HashMap<Long, Talk>()
        context.contentResolver.query(
            sms, arrayOf("thread_id", "address", "date", "body", "type", "read"), null, null, "date DESC"
        )?.use {
            val seen = HashSet<Long>()
            while (it.moveToNext()) {
                val t = it.getLong(0)
                // Rows are newest first, so the first row of a thread is its latest SMS.
                if (t in seen) continue

                seen += t
                offer(talks, Talk(t, it.getString(1), it.getLong(2), it.getString(3) ?: "", it.getInt(4) == smsInbox, it.getInt(5) == 0))
            }
        }

        context.contentResolver.query(
            mms, arrayOf("_id", "thread_id", "date", "msg_box", "read"), null, null, "date DESC"
        )?.use {
            val seen = HashSet<Long>()
            while (it.moveToNext()) {
                val t = it.getLong(1)
                if (t in seen) continue

                seen += t
                // MMS dates are in seconds, SMS dates in milliseconds.
                val at = it.getLong(2) * 1000
                // The newest MMS of each thread is weighed against that thread's newest SMS before
                // its parts and address are read. When the SMS is as new or newer, the SMS stays
                // and the MMS is never opened.
                if ((talks[t]?.at ?: 0L) >= at) continue

                val i = it.getLong(0)
                val incoming = it.getInt(3) == mmsInbox

                val (body, stickers) = parts(context, i)
                val who = number(context, i, incoming)

                val shown = body.ifEmpty {
                    // No text: one paperclip per attachment, up to three.
                    "\uD83D\uDCCE".repeat(minOf(stickers.size, 3))
                }

                offer(talks, Talk(t, who, at, shown, incoming, it.getInt(4) == 0))
            }
        }

        return talks.values.sortedByDescending { it.at }
    }

    /** Keep [talk] for its thread if it is newer than the one already there. */
    private fun offer(latest: HashMap<Long, Talk>, talk: Talk) {
        val best = latest[talk.thread]
        // On equal times, the Talk already held is kept.
        if (best == null || best.at < talk.at) latest[talk.thread] = talk
    }

    /** Everything said in a conversation, oldest first. SMS and MMS are separate tables,
     *  so both are read. */
    fun lines(context: Context, thread: Long): List<Line> {
        val out = mutableListOf<Line>()
        context.contentResolver.query(sms, arrayOf("date", "body", "type", "_id", "date_sent", "address"), "thread_id = ?", arrayOf(thread.toString()), null)?.use {
            while (it.moveToNext()) out += Line(
                at = it.getLong(0),
                incoming = it.getInt(2) == smsInbox,
                body = it.getString(1) ?: "",
                id = it.getLong(3),
                sentAt = it.getLong(4),
                address = it.getString(5)
            )
        }
        context.contentResolver.query(mms, arrayOf("_id", "date", "msg_box", "date_sent"), "thread_id = ?", arrayOf(thread.toString()), null)?.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                val (body, pieces) = parts(context, id)
                val incoming = it.getInt(2) == mmsInbox
                out += Line(
                    at = it.getLong(1) * 1000,
                    incoming = incoming,
                    body = body,
                    pieces = pieces,
                    id = id,
                    mms = true,
                    sentAt = it.getLong(3) * 1000,
                    address = number(context, id, incoming)
                )
            }
        }
        // Both tables are in milliseconds by now, so SMS and MMS interleave by time.
        return out.sortedBy { it.at }
    }

    /** The SMS thread already holding [number], if any. */
    fun thread(context: Context, number: String): Long? {
        context.contentResolver.query(
            sms, arrayOf("thread_id", "address"),
            null, null, "date DESC"
        )?.use {
            val seen = HashSet<Long>()
            // Only the newest message of each thread is compared.
            while (it.moveToNext()) {
                // Rows come newest first, so only a thread's first row is compared. add returns
                // false for a thread already met.
                if (!seen.add(it.getLong(0))) continue

                val a = it.getString(1) ?: continue

                if (Phone.same(a, number) || a.equals(number, ignoreCase = true)) return it.getLong(0)
            }
            return null
        }
        return null
    }

    /** The thread's most recent SMS address, or failing that an MMS one. */
    fun number(context: Context, thread: Long): String? {
        context.contentResolver.query(
            sms, arrayOf("address"), "thread_id = ?",
            arrayOf(thread.toString()), "date DESC"
        )?.use { while (it.moveToNext()) it.getString(0)?.let { n -> return n } }

        context.contentResolver.query(
            mms, arrayOf("_id", "msg_box"), "thread_id = ?",
            arrayOf(thread.toString()), "date DESC"
        )?.use {
            // Each MMS's own box decides whether its sender or its recipient is taken.
            while (it.moveToNext()) number(context, it.getLong(0), it.getInt(1) == mmsInbox)?.let { n -> return n }
        }

        return null
    }

    /** One MMS message's text, and its other parts as [Piece]s. */
    private fun parts(context: Context, message: Long): Pair<String, List<Piece>> {
        val text = StringBuilder()
        val pieces = mutableListOf<Piece>()
        context.contentResolver.query(parts, arrayOf("_id", "ct", "text", "name", "cl"), "mid = ?",
            arrayOf(message.toString()), null)?.use {
            while (it.moveToNext()) {
                val ct = it.getString(1) ?: ""
                if (ct == "application/smil") continue // layout
                // This uses startsWith because ct may carry parameters, such as a charset, after
                // the type. Any part that is neither layout nor text becomes a Piece.
                if (ct.startsWith("text/plain")) {
                    // The text is in the column, or else in the part's own stream.
                    val body = it.getString(2) ?: runCatching {
                        context.contentResolver.openInputStream(Uri.withAppendedPath(parts, it.getString(0)))
                            ?.use { s -> String(s.readBytes(), Charsets.UTF_8) }
                    }.getOrNull()
                    if (!body.isNullOrEmpty()) {
                        // Several text parts are joined with a newline between them.
                        if (text.isNotEmpty()) text.append("\n")
                        text.append(body)
                    }
                } else pieces += Piece(it.getLong(0), ct, it.getString(3) ?: it.getString(4))
            }
        }
        return text.toString() to pieces
    }

    /** A row count that is 0 when the provider fails or gives nothing. */
    private fun count(context: Context, target: Uri, where: String?): Int =
        runCatching { context.contentResolver.query(target, arrayOf("_id"), where, null, null)?.use { it.count } }.getOrNull() ?: 0

    fun counts(context: Context): Counts {
        val armored = "body LIKE '%$banner%'"
        // PGP MMS are found through their parts.
        val atMms = HashSet<Long>()
        // A failing provider leaves the set empty, so PGP MMS count as 0 rather than failing the
        // whole count.
        runCatching {
            context.contentResolver.query(
                parts, arrayOf("mid"), "text LIKE '%$banner%'", null, null
            )?.use { while (it.moveToNext()) atMms += it.getLong(0) }
        }
        // Read is a column of the message, not of its parts.
        val unread = HashSet<Long>()
        runCatching {
            context.contentResolver.query(mms, arrayOf("_id"), "read = 0", null, null)?.use {
                while (it.moveToNext()) unread += it.getLong(0)
            }
        }
        val smsCount = count(context, sms, null)
        val mmsCount = count(context, mms, null)
        val pgpSms = count(context, sms, armored)
        // SMS bodies as UTF-8 bytes, plus each MMS's m_size.
        var bytes = 0L
        runCatching {
            context.contentResolver.query(sms, arrayOf("body"), null, null, null)?.use {
                // Kotlin's toByteArray encodes as UTF-8, so "é" counts as 2 bytes.
                while (it.moveToNext()) it.getString(0)?.let { b -> bytes += b.toByteArray().size }
            }
        }
        runCatching {
            context.contentResolver.query(mms, arrayOf("m_size"), null, null, null)?.use {
                while (it.moveToNext()) bytes += it.getLong(0)
            }
        }
        // An MMS counts as unread PGP only when its id is in both the PGP set and the unread set.
        return Counts(
            pgp = pgpSms + atMms.size, all = smsCount + mmsCount, unreadPgp = count(context, sms, "$armored AND read = 0") + atMms.count { it in unread },
            unread = count(context, sms, "read = 0") + unread.size,
            sms = smsCount,
            mms = mmsCount,
            talks = count(context, threads, null),
            unreadTalks = count(context, threads, "read = 0"),
            pgpSms = pgpSms,
            pgpMms = atMms.size,
            bytes = bytes
        )
    }

    /** Messages containing [wanted], newest first, at most [most] of them, within [thread] if
     *  given. PGP messages are opened and matched on their plain text. */
    fun search(context: Context, wanted: String, thread: Long?, most: Int = 200): List<Hit> {
        val text = wanted.trim()
        if (text.isEmpty()) return emptyList()

        val outs = mutableListOf<Hit>()
        val one = if (thread != null) " AND thread_id = $thread" else ""
        // LIKE wildcards in the search text are escaped so they match literally. The backslash is
        // escaped first, so the backslashes added after it are not doubled again: "5%_a" becomes
        // "%5\%\_a%".
        val pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        val columns = arrayOf("thread_id", "address", "date", "body", "type")

        // Armored bodies are left out here, so a PGP SMS can only be found through its opened text
        // below and gives at most one hit.
        context.contentResolver.query(
            sms, columns, "body LIKE ? ESCAPE '\\' AND body NOT LIKE '%$banner%'$one", arrayOf(pattern), "date DESC"
        )?.use {
            while (it.moveToNext() && outs.size < most) outs += Hit(
                it.getLong(0), it.getString(1), it.getLong(2), it.getInt(4) == smsInbox, it.getString(3) ?: "")
        }
        // PGP SMS can only be matched once opened.
        context.contentResolver.query(
            sms, columns, "body LIKE '%$banner%'$one", null, "date DESC"
        )?.use {
            // Each armored body is opened. Rows whose armor or plain text cannot be read are
            // skipped.
            while (it.moveToNext()) {
                val body = it.getString(3) ?: ""
                val armored = Pgp.armorIn(body) ?: continue
                val plain = Opened.words(armored)?.words ?: continue

                if (plain.contains(text, ignoreCase = true)) outs += Hit(
                    it.getLong(0), it.getString(1), it.getLong(2), it.getInt(4) == smsInbox, plain
                )
            }
        }
        // This is keyed by message id. putIfAbsent keeps the first matching part, so an MMS with
        // several matching parts gives one hit.
        val matched = LinkedHashMap<Long, String>()
        runCatching {
            context.contentResolver.query(
                parts, arrayOf("mid", "text"), "ct = 'text/plain' AND (text LIKE ? ESCAPE '\\' OR text LIKE ?)",
                arrayOf(pattern, "%$banner%"), null
            )?.use {
                while (it.moveToNext()) {
                    val body = it.getString(1) ?: ""
                    val pgp = Pgp.armorIn(body)

                    if (pgp == null) {
                        matched.putIfAbsent(it.getLong(0), body); continue
                    }
                    val opened = Opened.words(pgp)?.words ?: continue
                    if (opened.contains(text, ignoreCase = true)) matched.putIfAbsent(it.getLong(0), opened)
                }
            }
        }
        for ((id, words) in matched) {
            // The matching part's message gives the thread, the time and the direction.
            context.contentResolver.query(
                Uri.withAppendedPath(mms, id.toString()), arrayOf("thread_id", "date", "msg_box"), null, null, null
            )?.use {
                if (!it.moveToFirst()) return@use
                val t = it.getLong(0)

                // The part query is not limited to a thread, so the thread filter is applied here,
                // once the message is known.
                if (thread != null && t != thread) return@use
                val incoming = it.getInt(2) == mmsInbox

                outs += Hit(t, number(context, id, incoming), it.getLong(1) * 1000, incoming, words)
            }
        }

        // [most] caps only the plain SMS query. PGP SMS and MMS hits are added uncapped, and the
        // merged list is sorted and cut here.
        return outs.sortedByDescending { it.at }.take(most)
    }

    /** An MMS's first address of the wanted kind: the sender when incoming, else the recipient. */
    private fun number(context: Context, message: Long, incoming: Boolean): String? {
        val wanted = if (incoming) from else to
        var found: String? = null
        context.contentResolver.query(
            Uri.parse("content://mms/$message/addr"), arrayOf("address", "type"), null, null, null
        )?.use {
            while (it.moveToNext()) {
                // Only the first address of the wanted kind is kept; later ones are ignored.
                if (it.getInt(1) == wanted) found = found ?: it.getString(0)
            }
        }

        return found
    }
}
