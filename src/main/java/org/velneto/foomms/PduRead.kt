package org.velneto.foomms

import java.nio.charset.Charset

/**
 * Reads an MMS PDU: its headers and, when the body is multipart, its parts.
 */
object PduRead {

    /** Values of the message type header. */
    const val NOTIFICATION = 0x82
    /**
     * These are the bytes as they appear in the PDU, high bit included.
     */
    const val RETRIEVED = 0x84
    const val SEND = 0x80

    /** Address-present-token, first in a [FROM] value.*/
    private const val ADDRESS_PRESENT = 0x80

    /** Header fields. */
    private const val MESSAGE_TYPE = 0x8C
    private const val TRANSACTION_ID = 0x98
    private const val MESSAGE_ID = 0x8B
    private const val SUBJECT = 0x96
    private const val TO = 0x97
    private const val CONTENT_LOCATION = 0x83
    private const val DATE = 0x85
    private const val CONTENT_TYPE = 0x84
    private const val FROM = 0x89

    /** Well-known parameters of a Content-Type. */
    private const val PARAMETER_CHARSET = 0x01
    private const val PARAMETER_NAME = 0x05
    private const val PARAMETER_FILENAME = 0x06

    /** Name and file name as WSP 1.4 numbers them. */
    private const val PARAMETER_FILENAME_1_4 = 0x18
    private const val PARAMETER_NAME_1_4 = 0x17

    /** A part header's Content-Location, as its number without the high bit. */
    private const val PART_CONTENT_LOCATION = 0x0E

    /** A part header's Content-ID, likewise. */
    private const val PART_CONTENT_ID = 0x40


    /** Names of the charsets whose MIBenums [alphabet] has no case of its own for. */
    private val NAMES = mapOf(
        5 to "ISO-8859-2",
        12 to "ISO-8859-9",
        109 to "ISO-8859-13",
        111 to "ISO-8859-15",
        2026 to "Big5",
        17 to "Shift_JIS",
        2252 to "windows-1252",
    )

    /** One part of a message body. */
    class Part(
        val type: String,
        val charset: Int?,
        val name: String?,
        val location: String?,
        val id: String?,
        val bytes: ByteArray,
    ) {
        /** Whether this is a text/plain part. */
        val isText get() = type == "text/plain"
        /** This part's words, in the charset its headers named. */
        fun text() = String(bytes, alphabet(charset))
    }

    /** A PDU's headers and, for a multipart body, its parts. */
    class Message(
        /** [NOTIFICATION], [SEND], [RETRIEVED], or another message type; 0 when absent.*/
        val kind: Int,
        val from: String?,
        val to: List<String>,
        /** Decoded in the charset it names. */
        val subject: String?,
        val date: Long?,
        val location: String?,
        val transaction: String?,
        val id: String?,
        /** The message's Content-Type; [parts] are read only when it is multipart. */
        val type: String?,
        val parts: List<Part>,
    )

    /** Reads the headers, and the parts of a multipart body, of [pdu]. */
    fun read(pdu: ByteArray): Message = Reader(pdu).message()

    /** The charset a MIBenum [charset] names, UTF-8 when unknown. */
    private fun alphabet(charset: Int?) = when (charset) {
        /**
         * 3 is US-ASCII, which UTF-8 decodes the same way. No charset at all also means UTF-8.
         */
        null, 106, 3
            -> Charsets.UTF_8
        4 -> Charsets.ISO_8859_1 // ISO_8859_1
        1000, 1015 -> Charsets.UTF_16
        else -> try {
            // A MIBenum missing from NAMES is read as UTF-8. So is a named charset the runtime
            // lacks, where forName throws.
            Charset.forName(NAMES[charset] ?: "UTF-8")
        } catch (_: Throwable) {
            // a charset the runtime doesn't have.
            Charsets.UTF_8
        }
    }

    /** The media type a well-known content type number stands for; unknown numbers are
     * application/octet-stream. */
    private fun known(code: Int) = when (code) {
        0x00 -> "*/*"
        0x01 -> "text/*"
        0x02 -> "text/html"
        0x03 -> "text/plain"
        0x06 -> "text/x-vcalendar"
        0x07 -> "text/x-vcard"
        0x1C -> "image/*"
        0x1D -> "image/gif"
        0x1E -> "image/jpeg"
        0x1F -> "image/tiff"
        0x20 -> "image/png"
        0x21 -> "image/vnd.wap.wbmp"
        0x22 -> "application/vnd.wap.multipart.*"
        0x23 -> "application/vnd.wap.multipart.mixed"
        0x26 -> "application/vnd.wap.multipart.alternative"
        0x33 -> "application/vnd.wap.multipart.related"
        else -> "application/octet-stream"
    }

    /**
     * end lets a reader stop inside the PDU, at the end of a part's headers.
     */
    private class Reader(
        private val pdu: ByteArray,
        /** Where the next byte is read; [end] is one past the last byte this reader reads.
         *
         * `Value-length ::= Short-length | (Length-quote Length)`, `Short-length ::= <'0-30'>`,
         * `Length-quote ::= <31>`, `Length ::= Uintvar-integer` */
        private var at: Int = 0,
        private val end: Int = pdu.size,
    ) {

        /** The headers up to Content-Type, then the parts if the body is multipart. */
        fun message(): Message {
            var kind = 0
            var from: String? = null
            val to = mutableListOf<String>()
            var subject: String? = null
            var date: Long? = null
            var location: String? = null
            var transaction: String? = null
            var id: String? = null
            var type: String? = null
            var parts = emptyList<Part>()
            while (at < end) {
                val header = nextByte()
                if (header < 128) {
                    // A header with a textual name: its name and value are skipped.
                    at--
                    readValue()
                    readValue()
                    continue
                }
                if (header == CONTENT_TYPE) {
                    // The last header; the body follows it.
                    type = contentType().type
                    // Every multipart type, mixed, related or other, has its parts read. Any other
                    // body leaves parts empty.
                    if (type.startsWith("application/vnd.wap.multipart")) parts = readParts()
                    break
                }
                val value = readValue()
                when (header) {
                    CONTENT_LOCATION -> location = text(value.bytes)
                    DATE -> date = integer(value)
                    FROM -> from = readFrom(value)
                    MESSAGE_ID -> id = text(value.bytes)
                    // The type is kept with its high bit, as the constants are; 0x80 is SEND.
                    MESSAGE_TYPE -> kind = value.bytes[0].toInt() and 0xFF
                    SUBJECT -> subject = encoded(value)
                    // To may repeat. Each value adds one address without its /TYPE= tail.
                    TO -> encoded(value)?.let { to += address(it) }
                    TRANSACTION_ID -> transaction = text(value.bytes)
                }
            }
            return Message(kind, from, to, subject, date, location, transaction, id, type, parts)
        }

        /**
         * Masking keeps bytes over 127 as 128 to 255 instead of negative numbers.
         */
        private fun nextByte() = pdu[at++].toInt() and 0xFF

        /** Seven bits a byte, high bit runs on: `Uintvar-integer`. */
        private fun readUintvar(): Int {
            var value = 0
            while (true) {
                val byte = nextByte()
                // Each byte adds seven bits below the ones before it; 0x82 0x2C is 2 × 128 + 44 =
                // 300.
                value = (value shl 7) or (byte and 0x7F)
                if (byte and 0x80 == 0) return value
            }
        }

        /**
         * A header value: a byte of 128 and over is the value itself ([Shape.OCTET]), up to 31
         * starts a value-length and what it covers ([Shape.LENGTH]), anything else starts a
         * zero-ended string ([Shape.TEXT]).*/
        private fun readValue(): Value = when (val first = nextByte()) {
            in 128..255 -> Value(Shape.OCTET, byteArrayOf(first.toByte()))
            in 0..30 -> Value(Shape.LENGTH, take(first))
            31 -> Value(Shape.LENGTH, take(readUintvar()))
            else -> {
                // The byte already read belongs to the string, so it starts one back. The zero is
                // left out of the bytes and stepped over.
                val start = at - 1
                while (at < end && pdu[at] != 0.toByte()) at++
                Value(Shape.TEXT, pdu.copyOfRange(start, at)).also { at++ }
            }
        }

        private fun take(length: Int): ByteArray {
            // A negative length, or one that runs past this reader's end, throws instead of
            // reading outside it.
            require(length >= 0 && at + length <= end) { "a length runs past the end" }
            return pdu.copyOfRange(at, at + length).also { at += length }
        }

        /**
         * Text-string ::= [Quote] *TEXT end-of-string */
        private fun text(bytes: ByteArray, charset: Int? = null): String {
            // 127, the Quote, or 34, the quote a Quoted-string starts with.
            val start = if (bytes.isNotEmpty()
                && (bytes[0].toInt() == 127 || bytes[0].toInt() == 34)) 1 else 0
            // The trailing zero is dropped when present; a string cut off at the end has none.
            val stop = if (bytes.isNotEmpty() && bytes.last().toInt() == 0)
                bytes.size - 1 else bytes.size
            return String(bytes, start, (stop - start).coerceAtLeast(0), alphabet(charset))
        }

        /**
         * A string in UTF-8, or a charset and a string in that charset.
         *
         * `Encoded-string-value ::= Text-string | Value-length Char-set Text-string`. */
        private fun encoded(value: Value): String? = when (value.shape) {
            Shape.TEXT -> text(value.bytes)
            // A single byte is no string, so there is no text to give.
            Shape.OCTET -> null
            Shape.LENGTH -> {
                val inside = Reader(value.bytes)
                // The charset is a value of its own, and the text starts where reading it stopped.
                // For example, 0xEA 'H' 'i' 0x00 reads as "Hi" in UTF-8.
                val charset = inside.integer(inside.readValue()).toInt()
                text(value.bytes.copyOfRange(inside.at, value.bytes.size), charset)
            }
        }

        /** A `Short-integer`, or the big-endian octets of a `Long-integer`.
         *
         * `Short-integer ::= <High bit> 7-bit-value`, `Long-integer ::= Short-length
         * Multi-octet-integer` */
        fun integer(value: Value): Long = when (value.shape) {
            // The high bit only marks a short integer, so 0x81 is 1.
            Shape.OCTET -> value.bytes[0].toLong() and 0x7F
            else -> value.bytes.fold(0L) { number, it -> (number shl 8) or (it.toLong() and 0xFF) }
        }

    /**
     * `From ::= <From-value>`.
     *
     * `From-value ::= Value-length ( Address-present-token Encoded-string-value | Insert-address-token )`
     *
     * The address loses its `/TYPE=...`.
     *
     * Without `Address-present-token` first, there is no address here, and this is null. */
        private fun readFrom(value: Value): String? = when {
            value.shape == Shape.LENGTH && value.bytes.isNotEmpty()
                && value.bytes[0].toInt() and 0xFF == ADDRESS_PRESENT -> {
                // This reader starts at 1, past the token. An Insert-address-token value gives
                // null.
                Reader(value.bytes, 1).run { encoded(readValue()) }?.let(::address)
            }

            else -> null
        }

        /** The address before its `/TYPE=...`. */
        private fun address(written: String) = written.substringBefore("/TYPE=")


        /**
         * A Content-Type: a well-known media byte, a type string, or a value-length holding
         * a media type and its parameters, like the charset or the name. */
        fun contentType(): Type {
            // The first byte is only looked at, not read, so each branch can read the value its
            // own way.
            val first = pdu[at].toInt() and 0xFF
            if (first >= 128) {
                at++
                return Type(PduRead.known(first and 0x7F), null, null)
            }

            if (first > 31) return Type(text(readValue().bytes), null, null)

            // A value-length: the media type, then parameters as pairs of values.
            val inside = Reader(readValue().bytes)

            val media = inside.readValue()
            val type = if (media.shape == Shape.OCTET)
                PduRead.known(media.bytes[0].toInt() and 0x7F) else text(media.bytes)
            var charset: Int? = null
            var name: String? = null
            // Parameters are read in pairs, so one that is not kept is still skipped whole.
            while (inside.at < inside.end) {
                val param = inside.readValue()
                val their = inside.readValue()
                // Well-known parameters:
                // 1 (Charset),
                // 5 (Name), 6 (File-name),
                // 23 (Name, 1.4), 24 (File-name, 1.4).
                if (param.shape == Shape.OCTET) when (param.bytes[0].toInt() and 0x7F) {
                    // A short charset value reads 0xEA as 106. A long one like 0x02 0x07 0xEA
                    // reads as 0x07EA, which is 2026.
                    PARAMETER_CHARSET -> charset= inside.integer(their).toInt()
                    // Only a string name counts, and the first one wins, whichever of the four
                    // numbers gave it.
                    PARAMETER_NAME, PARAMETER_FILENAME, PARAMETER_NAME_1_4, PARAMETER_FILENAME_1_4 -> if (their.shape == Shape.TEXT)
                        name = name ?: text(their.bytes)
                }
            }
            return Type(type, charset, name)
        }


        /**
         * A multipart body: the number of parts, then each part's headers length, data
         * length, headers and data.
         **/
        private fun readParts(): List<Part> {
            val parts = mutableListOf<Part>()
            // The part count comes first, then each part gives two lengths before any of its
            // bytes.
            repeat(readUintvar()) {
                val headersSize = readUintvar()
                val dataSize = readUintvar()
                // The part's headers, read by a reader of their own.
                val part = Reader(pdu, at, at + headersSize)
                val type = part.contentType()

                var location: String? = null
                var id: String? = null

                while (part.at < part.end) {
                    val header = part.nextByte()
                    // A header with a textual name: its name and value are skipped.
                    if (header < 128) {
                        part.at-- // back to the start of the name
                        part.readValue()
                        part.readValue()
                        continue
                    }

                    val value = part.readValue()
                    // Part headers are compared without the high bit, so Content-Location written
                    // as 0x8E matches 0x0E here.
                    when (header and 0x7F) {
                        PART_CONTENT_LOCATION -> location = text(value.bytes)
                        PART_CONTENT_ID -> id = text(value.bytes)
                    }
                }

                // The outer reader steps over the whole headers length, whatever the part reader
                // left unread, so the data is always taken from where the sizes say it starts.
                at += headersSize
                parts += Part(
                    type.type, type.charset, type.name ?: location,location, id, take(dataSize))
            }
            return parts
        }

        /** A Content-Type: the media [type], and the charset and name its parameters gave. */
        class Type(val type: String, val charset: Int?, val name: String?)
    }

    /**
     * OCTET is one byte of 128 or over. TEXT is a string without its zero. LENGTH is the bytes a
     * value-length covers, without the length itself.
     */
    private enum class Shape { OCTET, TEXT, LENGTH }
    private class Value(val shape: Shape, val bytes: ByteArray)
}
