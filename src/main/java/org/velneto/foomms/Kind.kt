package org.velneto.foomms

/**
 * WHAT A FILE IS, FROM ITS BYTES — NOT FROM WHAT ITS SENDER CALLED IT.
 *
 * The sender's label is only consulted where the bytes leave a choice open,
 * or when the bytes match nothing we know.
 */
object Kind {

    class Told(val type: String, val extension: String)

    fun of(start: ByteArray, labelled: String?): Told {
        return when {
            ofAt(start, 0, 0xFF, 0xD8, 0xFF)            -> Told("image/jpeg",     "jpg")
            ofAt(start, 0, 0x89) && ofWord(start, 1, "PNG") -> Told("image/png", "png")
            ofWord(start, 0, "GIF8")                    -> Told("image/gif",      "gif")
            ofWord(start, 0, "RIFF") && ofWord(start, 8, "WEBP") -> Told("image/webp", "webp")
            ofWord(start, 0, "RIFF") && ofWord(start, 8, "WAVE") -> Told("audio/wav", "wav")
            ofWord(start, 0, "OggS")                    -> Told("audio/ogg",      "ogg")
            ofWord(start, 0, "ID3") || ofAt(start, 0, 0xFF, 0xFB) -> Told("audio/mpeg", "mp3")
            ofWord(start, 0, "#!AMR")                   -> Told("audio/amr",      "amr")
            ofWord(start, 4, "ftyp") && (
                ofWord(start, 8, "M4A") ||
                    (ofWord(start, 8, "mp42") && labelled?.startsWith("audio/") == true)) ->
                Told("audio/mp4", "m4a")
            // A 3GP container counts as audio only when the label said it
            // was audio; otherwise it is taken as video.
            ofWord(start, 4, "ftyp") && ofWord(start, 8, "3gp") ->
                Told(if (labelled?.startsWith("audio/") == true) "audio/3gpp" else "video/3gpp", "3gp")
            // Every ftyp brand not caught above lands here as video, so the audio and 3GP tests
            // must stay ahead of it.
            ofWord(start, 4, "ftyp")                    -> Told("video/mp4",      "mp4")
            ofWord(start, 0, "%PDF")                    -> Told("application/pdf","pdf")
            ofWord(start, 0, "BEGIN:VCARD")             -> Told("text/x-vcard",   "vcf")
            Pgp.isMessage(start)                        -> Told("application/pgp-encrypted", "pgp")
            // Unrecognised bytes: keep the label we were given, if any, and
            // derive the extension from it.
            labelled.isNullOrBlank()                    -> Told("application/octet-stream", "bin")
            else -> {
                // A type may arrive with parameters riding along, so keep
                // only what names it; the extension is built from the
                // letters and digits of its subtype.
                val bare = labelled.substringBefore(';').trim()
                // With no slash the whole label is used; "audio/x-m4a; rate=8000" gives type
                // "audio/x-m4a" and extension "xm4a".
                val ext  = labelled.substringAfter('/').substringBefore(';')
                    .filter { it.isLetterOrDigit() }.take(5).ifEmpty { "bin" }
                Told(bare, ext)
            }
        }
    }

    /**
     * Reading past the end gives null, which matches nothing, so input shorter than a signature
     * just fails the test; masking with 0xFF makes a byte such as -1 compare equal to 255.
     */
    private fun ofAt(b: ByteArray, at: Int, vararg want: Int) = want.indices.all {
        b.getOrNull(at + it)?.toInt()?.and(0xFF) == want[it]
    }

    /**
     * Characters are compared by code, so the words must be ASCII to line up with single bytes.
     */
    private fun ofWord(b: ByteArray, at: Int, word: String) = ofAt(b, at, *word.map { it.code }.toIntArray())
}
