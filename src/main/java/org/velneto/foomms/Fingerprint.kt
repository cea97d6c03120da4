package org.velneto.foomms

import java.io.IOException

// Fingerprint — reads an OpenPGP fingerprint out of what it was written as, and builds the keyserver address that looks it up.

object Fingerprint {

    // The keyserver asked when no other is given.
    const val SERVER = "https://keys.keyserver.example"

    // The fingerprint written here, bare or inside a keyserver lookup address, in upper case; else null.
    @Throws(IOException::class)
    fun of(written: String): String? {
        // Takes the text after "search=" up to the next '&', or the whole text if there is none.
        // So "…lookup?op=get&search=0xAB12…&x=1" gives "AB12…", and spaces and colons between
        // groups are dropped.
        val keyId = written.substringAfter("search=", written).substringBefore('&')
            .removePrefix("0x").removePrefix("0X")
            .filterNot { it.isWhitespace() || it == ':' }
            .uppercase()
        // Only exactly 40 hexadecimal digits pass; anything shorter, longer or with other letters
        // gives null.
        return keyId.takeIf { it.length == 40 && it.all { c -> c in "0123456789ABCDEF" } }
    }

    // The 64-bit key ID: the last sixteen hexadecimal digits of the fingerprint.
    fun keyId(fingerprint: String): Long = java.lang.Long.parseUnsignedLong(fingerprint.takeLast(16), 16)

    // The keyserver address that serves the key with this fingerprint.
    fun address(fingerprint: String, server: String = SERVER): String =
        "$server/pks/lookup?op=get&search=0x$fingerprint"
}
