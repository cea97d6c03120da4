package org.velneto.foomms

import java.util.Base64

/**
 * A vCard read as plain text: its content lines, with accessors
 * for the usual fields, the text key and an inline photo.
 */
class Card(val lines: List<Line>) {

    class Line(val name: String, val parameters: String, val value: String) {
        val encoded: Boolean
            get() = parameters.split(';').any {
                it.equals("ENCODING=b", true) || it.equals("ENCODING=BASE64", true)
            }
    }

    val name get() = first("FN")

    val emails get() = all("EMAIL")

    /** Phone numbers without a leading `tel:`. */
    val phones get() = all("TEL").map { it.removePrefix("tel:") }

    val websites get() = all("URL")

    val notes get() = all("NOTE")

    /**
     * Full addresses, fields unescaped, trimmed and blanks dropped,
     * one field per line in the order the card gives them.
     */
    val addresses: List<String>
        get() = lines
            .filter { it.name == "ADR" }
            .map { fields(it.value).map(::plain).map(String::trim).filter(String::isNotEmpty).joinToString("\n") }
            .filter(String::isNotEmpty)

    /** Text keys only, not `data:` URIs or base64-encoded ones. */
    val key: String?
        get() = lines.firstOrNull {
            it.name == "KEY" && !it.value.startsWith("data:") && !it.encoded
        }?.value

    /**
     * The first inline photo (`data:` URI or base64-encoded), decoded;
     * null when there is none or it does not decode.
     */
    val photo: ByteArray?
        get() {
            val line = lines.firstOrNull {
                it.name == "PHOTO" && (it.value.startsWith("data:") || it.encoded)
            }
            return line?.let {
                // Without a "base64," marker the whole value is decoded, as for ENCODING=b. A
                // value that does not decode gives null.
                runCatching { Base64.getDecoder().decode(it.value.substringAfter("base64,")) }.getOrNull()
            }
        }

    /** The readable fields, without photo or key. */
    fun told(): List<String> = buildList {
        name?.let(::add)
        addAll(emails)
        addAll(phones)
        // Each address is flattened to a single line.
        addAll(addresses.map { it.replace('\n', ' ') })
        addAll(websites)
        addAll(notes)
    }

    private fun first(name: String) = all(name).firstOrNull()

    /**
     * Values are unescaped before blanks are dropped, so name is null when every FN is empty.
     */
    private fun all(name: String) = lines
        .filter { it.name == name }
        .map { plain(it.value) }
        .filter(String::isNotEmpty)

    companion object {

        fun of(text: String): Card {
            // Unfold continuation lines after turning CRLF into LF. Done the other way round, a
            // fold written as CRLF plus space would leave a stray CR inside the value.
            val whole = text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "")
            val lines = whole.lines().mapNotNull { row ->
                val i = row.indexOf(':').takeIf { it > 0 } ?: return@mapNotNull null
                val head = row.substring(0, i)
                // Names are uppercased so lookups match any case: "tel;type=cell:+1" gives TEL,
                // "type=cell" and "+1".
                Card.Line(
                    head.substringBefore(';').uppercase(),
                    head.substringAfter(';', ""),
                    row.substring(i + 1)
                )
            }
            return Card(lines)
        }

        fun plain(value: String) = ESCAPE.replace(value) {
            if (it.groupValues[1].equals("n", true)) "\n" else it.groupValues[1]
        }

        private fun fields(value: String): List<String> =
            UNESCAPED_SEMICOLON.split(value)

        // `\n` or `\N` stands for a newline, any other escaped character for itself
        private val ESCAPE = Regex("\\\\(.)")

        // Splits only on a semicolon with no backslash before it, so "a\;b;c" yields "a\;b" and
        // "c", which are unescaped afterwards.
        private val UNESCAPED_SEMICOLON = Regex("(?<!\\\\);")
    }
}
