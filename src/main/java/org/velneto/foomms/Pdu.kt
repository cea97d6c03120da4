package org.velneto.foomms

import java.io.ByteArrayOutputStream

/**
 * The bytes of an MMS m-send-req: one PDU, headers first as short bytes and the body after,
 * header values with [uintvar] lengths. The body is a multipart/mixed of [Part]s.
 */
object Pdu {

    /** m-send-req.*/
    private const val M_SEND_REQ = 0x80
    /** Content-Location. Short bytes are the field number with the high bit set. */
    private const val CONTENT_LOCATION = 0x8E

    /** Length-quote: a value-length over 30 is this, then a uintvar. */
    private const val LENGTH_QUOTE = 31
    private const val TRANSACTION_ID = 0x98
    private const val MMS_VERSION = 0x8D
    private const val FROM = 0x89
    private const val TO = 0x97
    private const val SUBJECT = 0x96
    private const val MESSAGE_TYPE = 0x8C
    private const val MESSAGE_CLASS = 0x8A
    private const val PRIORITY = 0x8F
    private const val DELIVERY_REPORT = 0x86
    private const val READ_REPORT = 0x90
    private const val CONTENT_TYPE = 0x84

    /** MMS version 1.2. */
    private const val VERSION_1_2 = 0x92
    /** For [FROM]: the gateway inserts the sender's address. */
    private const val INSERT_ADDRESS = 0x81
    private const val PERSONAL = 0x80
    private const val NORMAL = 0x81
    private const val NO = 0x81
    private const val MULTIPART_MIXED = 0xA3
    private const val CHARSET = 0x81
    private const val NAME = 0x85
    private const val TEXT_PLAIN = 0x83
    /** Mibenum 106 (UTF-8) as a well-known charset. */
    private const val UTF_8 = 0xEA

    /**
     * One part of the message body.
     */
    class Part(val type: String, val name: String, val bytes: ByteArray) {
        companion object {
            /** A text/plain part of [words] in UTF-8.*/
            fun text(words: String, name: String = "text.txt") =
                Part("text/plain", name, words.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * The m-send-req for sending [to] one message with [parts] as its body and an
     * optional [subject].
     */
    fun send(
        transaction: String,
        to: List<String>,
        parts: List<Part>,
        subject: String? = null,
    ): ByteArray {
        // Without a To header there is no recipient, so an empty list is rejected before any byte
        // is written.
        require(to.isNotEmpty()) { "an MMS goes to somebody" }
        val out = ByteArrayOutputStream()

        out.write(MESSAGE_TYPE); out.write(M_SEND_REQ)
        out.write(TRANSACTION_ID); text(out, transaction)
        out.write(MMS_VERSION); out.write(VERSION_1_2)
        // From is a value-length of 1 and the insert-address token.
        out.write(FROM); out.write(1); out.write(INSERT_ADDRESS)

        for (number in to) {
            // The spaces people put in a number are dropped.
            val clean = buildString { number.forEach { if (!it.isWhitespace()) append(it) } }
            // "12 34" goes out as "1234/TYPE=PLMN", with one To header per recipient.
            out.write(TO); text(out, "$clean/TYPE=PLMN")
        }
        // The headers are done once Content-Type has gone in, so the optional ones have to
        // go in before it, and no header may appear after.
        if (!subject.isNullOrEmpty()) {
            val words = ByteArrayOutputStream()
            // The subject is a value-length, the charset and the zero-ended text. For example,
            // "Hi" gives 0xEA 'H' 'i' 0x00, a length of 4.
            words.write(UTF_8); text(words, subject)
            out.write(SUBJECT); valueLength(out, words.size()); out.write(words.toByteArray())
        }
        out.write(MESSAGE_CLASS); out.write(PERSONAL)
        out.write(PRIORITY); out.write(NORMAL)
        out.write(DELIVERY_REPORT); out.write(NO)
        out.write(READ_REPORT); out.write(NO)

        out.write(CONTENT_TYPE); out.write(MULTIPART_MIXED)
        // The part count comes straight after the media type, with no parameters. An empty list
        // writes a count of 0.
        uintvar(out, parts.size)
        for (part in parts) {
            // A part's headers: its Content-Type and Content-Location.
            val headers = ByteArrayOutputStream()
            // Content-Type must come first in a part's headers, because PduRead reads it there
            // before any other part header.
            headers.write(contentType(part))
            headers.write(CONTENT_LOCATION); text(headers, part.name)
            val head = headers.toByteArray()
            // Both lengths go before the headers and data, since the reader takes them in that
            // order. The headers length counts the Content-Type and Content-Location bytes
            // together.
            uintvar(out, head.size)
            uintvar(out, part.bytes.size)
            out.write(head)
            out.write(part.bytes)
        }
        return out.toByteArray()
    }

    /** Content-Type ::= Constrained-media | value-length, type, parameters... . */
    private fun contentType(part: Part): ByteArray {
        val inside = ByteArrayOutputStream()
        // A text part names its charset, which [PduRead.Part.text] decodes it with.
        if (part.type == "text/plain") {
            inside.write(TEXT_PLAIN)
            // Each byte is a number with the high bit set: text/plain is 0x03, the charset
            // parameter is 1, and 0xEA is 106.
            inside.write(CHARSET); inside.write(UTF_8)

        } else {
            text(inside, part.type)
        }
        // The name parameter is 5 with the high bit set, and every part carries it, including a
        // text part.
        inside.write(NAME); text(inside, part.name)
        val whole = inside.toByteArray()
        val out = ByteArrayOutputStream()
        // The length wraps the type and its parameters, so a reader can skip parameters it does
        // not know.
        valueLength(out, whole.size); out.write(whole)
        return out.toByteArray()
    }

    /** A Text-string, with [QUOTE] in front when it starts with a byte above 127. */
    private fun text(out: ByteArrayOutputStream, words: String) {
        val bytes = words.toByteArray(Charsets.UTF_8)
        // A first byte of 128 or more would read as a one-byte value, so the Quote in front keeps
        // it a string. An empty string is the zero byte alone.
        if (bytes.isNotEmpty() && bytes[0].toInt() and 0x80 != 0) out.write(QUOTE)
        out.write(bytes)
        out.write(0) // end of string
    }

    /** A Value-length: the length itself up to 30, otherwise [LENGTH_QUOTE] and a uintvar. */
    private fun valueLength(out: ByteArrayOutputStream, length: Int) {
        // 31 itself takes the long form: 0x1F, then the uintvar 0x1F.
        if (length <= 30) out.write(length)
        else { out.write(LENGTH_QUOTE); uintvar(out, length) }
    }

    /** A uintvar: seven bits a byte, high bit runs on. */
    private fun uintvar(out: ByteArrayOutputStream, value: Int) {
        require(value >= 0)
        // Groups are taken from bit 28 down, with leading zero groups skipped, and each is written
        // with the high bit set. For example, 300 gives 0x82 then 0x2C, since 300 = 2 × 128 + 44.
        var started = false
        var shift = 28
        while (shift > 0) {
            val group = (value ushr shift) and 0x7F
            if (group != 0 || started) {
                started = true
                out.write(0x80 or group)
            }
            shift -= 7
        }
        // The lowest group is always written and ends the number without the high bit, so 0 is the
        // single byte 0x00.
        out.write(value and 0x7F)
    }

    /** 127, Quote, put before a Text-string whose first byte is over 127. */
    private const val QUOTE = 0x7F
}
