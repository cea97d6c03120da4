/*
 * Finds armored OpenPGP messages in text and tells encrypted, signed and non-OpenPGP data apart by
 * the tag of the first packet. isLocked unarmors before reading the tag, while isMessage accepts
 * either armored text or raw packet bytes.
 */
package org.velneto.foomms

import java.util.Base64

/** OpenPGP messages as they travel: armored in a text, or as bytes. */
object Pgp {

    private const val BEGIN = "-----BEGIN PGP MESSAGE-----"
    private const val END = "-----END PGP MESSAGE-----"

    // Packet tags: public-key and symmetric session keys, and encrypted data, begin a locked message.
    private val LOCKING = setOf(1, 3, 9, 18, 20)

    // Those, and signatures, one-pass signatures, compressed and literal data, begin any message.
    private val STARTING = LOCKING + setOf(2, 4, 8, 11)

    /** The first armored message in [text], from its BEGIN line to its END line; null when there is none. */
    fun armorIn(text: String): String? {
        val start = text.indexOf(BEGIN).takeIf { it >= 0 } ?: return null
        // END is searched for from BEGIN onward, and the result includes the END line, so "x
        // BEGIN..END y" gives "BEGIN..END".
        val end = text.indexOf(END, start).takeIf { it >= 0 } ?: return null
        return text.substring(start, end + END.length)
    }

    /** Whether the armored message is encrypted, not only signed. */
    fun isLocked(armor: String): Boolean = tag(unarmored(armor)) in LOCKING

    /** Whether the bytes are an OpenPGP message, armored or not. */
    fun isMessage(bytes: ByteArray): Boolean =
        String(bytes.copyOf(minOf(bytes.size, BEGIN.length)), Charsets.US_ASCII) == BEGIN || tag(bytes) in STARTING

    /** The bytes inside the armor: after the headers' blank line, before the checksum. */
    private fun unarmored(armor: String): ByteArray {
        val lines = armor.lines().map { it.trim() }
        // This skips through the first blank line. With no blank line nothing is dropped, the
        // BEGIN line stops takeWhile at once, and the result is empty, so tag gives -1.
        val body = lines.drop(lines.indexOfFirst { it.isEmpty() } + 1)
            .takeWhile { !it.startsWith("=") && !it.startsWith("-----") }
        return runCatching { Base64.getMimeDecoder().decode(body.joinToString("")) }.getOrDefault(ByteArray(0))
    }

    /** The first packet's tag, in the new format or the old; -1 when the first byte is no packet header. */
    private fun tag(bytes: ByteArray): Int {
        val first = bytes.firstOrNull()?.toInt()?.and(0xFF) ?: return -1
        if (first and 0x80 == 0) return -1
        // Bit 0x40 picks the format. 0xC1 is new format, giving tag 1 from the low six bits, while
        // 0x85 is old format, where (0x85 shr 2) and 0x0F = 1.
        return if (first and 0x40 != 0) first and 0x3F else (first shr 2) and 0x0F
    }
}
