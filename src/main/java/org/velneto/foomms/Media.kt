package org.velneto.foomms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.ContactsContract
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Turns pictures, files and contacts into MMS attachments, shrinking pictures to fit a size limit,
 * and reads how long a sound or movie runs.
 */
object Media {

    /** Longest edge, in pixels, a picture starts at before being shrunk further. */
    private const val LONGEST = 1600

    /** Formats a duration as "m:ss" or "h:mm:ss". */
    fun clock(millis: Long): String = if (millis >= 3_600_000) {
        // For example, 3,725,000 ms gives "1:02:05".
        String.format("%d:%02d:%02d", millis / 3_600_000, millis / 60_000 % 60, millis / 1_000 % 60)
    } else {
        String.format("%d:%02d", millis / 60_000, millis / 1_000 % 60)
    }

    /** Duration in milliseconds of the sound or movie at [uri], or null if unknown. */
    fun lasting(context: Context, uri: Uri): Long? = lasting {
        it.setDataSource(context, uri)
    }

    /** Duration in milliseconds of a clip held in memory, or null if unknown. */
    fun lasting(bytes: ByteArray): Long? = lasting {
        it.setDataSource(object : MediaDataSource() {
            override fun readAt(at: Long, into: ByteArray, offset: Int, size: Int): Int {
                // A negative result tells the retriever that the end of data is reached.
                if (at >= bytes.size) return -1
                // Clamps the read to the bytes left, and the toInt below cannot overflow because
                // at is below bytes.size.
                val n = minOf(size.toLong(), bytes.size - at).toInt()
                System.arraycopy(bytes, at.toInt(), into, offset, n)
                return n
            }
            override fun getSize(): Long = bytes.size.toLong()
            override fun close() {}
        })
    }

    /**
     * Failures in setting the source or reading metadata become null. The retriever is released
     * either way.
     */
    private fun lasting(source: (MediaMetadataRetriever) -> Unit): Long? = runCatching {
        val r = MediaMetadataRetriever()
        try {
            source(r)
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            r.release()
        }
    }.getOrNull()

    /** Size in bytes of the content at [uri], 0 if it cannot be read. */
    fun weight(context: Context, uri: Uri): Long = runCatching {
        // Counts every byte. A null stream or a read error yields 0.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(16_384)
            var n = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                n += read
            }
            n
        }
    }.getOrNull() ?: 0L

    /**
     * Re-encodes the picture as a JPEG of at most [most] bytes, lowering quality and then size.
     * Returns null if the picture cannot be read or made small enough.
     * Throws FileNotFoundException if [from] cannot be opened.
     */
    @Throws(FileNotFoundException::class)
    fun picture(context: Context, from: Uri, most: Int): Attachment? {
        val opening = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(from)?.use { BitmapFactory.decodeStream(it, null, opening) }
        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight. These stay
        // non-positive when the stream is missing or not a picture.
        if (opening.outWidth <= 0) return null

        // Subsample while decoding to keep memory use low.
        var halve = 1
        // Doubles the power-of-two sample size until the longest edge is at most twice LONGEST.
        // For example, 8000 px gives 1, then 2 (4000 > 3200), then 4 (2000), so about 2000 px is
        // decoded.
        while (maxOf(opening.outWidth, opening.outHeight) / halve > LONGEST * 2) halve *= 2
        // The first stream was consumed by the bounds pass, so the content is opened again.
        var decoded = context.contentResolver.openInputStream(from)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = halve
            })
        } ?: return null

        var edge = LONGEST
        while (true) {
            val scale = edge.toFloat() / maxOf(decoded.width, decoded.height)
            // Only shrinks, never enlarges, so a small picture keeps its size.
            if (scale < 1f) {
                decoded = Bitmap.createScaledBitmap(decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1), true)
            }
            // All three qualities are tried at each edge before the edge is reduced.
            for (quality in listOf(85, 70, 55)) {
                val cast = ByteArrayOutputStream()
                decoded.compress(Bitmap.CompressFormat.JPEG, quality, cast)
                if (cast.size() <= most) return Attachment("image/jpeg", "photo.jpg", cast.toByteArray())
            }
            if (edge <= 320) return null   // give up below this size
            // Edges tried are 1600, 1200, 900, 675, 506, 379 and 284. After 284 fails, the check
            // above returns null.
            edge = edge * 3 / 4
        }
    }

    /**
     * Attaches the content as it is, with its MIME type and display name.
     * Returns null if it cannot be read or is larger than [most] bytes.
     */
    @Throws(IOException::class)
    fun file(context: Context, from: Uri, most: Int): Attachment? {
        val bytes = context.contentResolver.openInputStream(from)?.use { it.readBytes() } ?: return null
        // The size is known only after the whole content has been read into memory.
        if (bytes.size > most) return null

        val kind = context.contentResolver.getType(from) ?: "application/octet-stream"
        // Tries the provider's display name, then a last path segment with a dot, then the subtype
        // with parameters cut off. For example, "text/plain; charset=utf-8" gives "file.plain".
        val own = runCatching {
            context.contentResolver.query(from, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: from.lastPathSegment?.takeIf { '.' in it }
            ?: "file.${kind.substringAfter('/').substringBefore(';')}"
        // Keep printable ASCII only, dropping quotes and path separators.
        val name = own.filter { it >= ' ' && it < '\u007f' && it !in "\"\\/" }.ifEmpty { "file" }
        return Attachment(kind, name, bytes)
    }

    /** Attaches the chosen contact as a vCard.  Returns null if it is not found or larger than [most] bytes. */
    @Throws(IOException::class)
    fun contact(context: Context, chosen: Uri, most: Int): Attachment? {
        val (id, title) = context.contentResolver.query(chosen,
            arrayOf(ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME),
            null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) to (cursor.getString(1) ?: "contact") else null
        } ?: return null

        // The vCard is fetched by lookup key, not by row id.
        val reading = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, id)
        val bytes = context.contentResolver.openInputStream(reading)?.use { it.readBytes() } ?: return null
        if (bytes.size > most) return null
        // For example, "Ann-Marie Li" becomes "AnnMarie_Li".
        val name = title.filter { it.isLetterOrDigit() || it == ' ' }.trim().replace(' ', '_').ifEmpty { "contact" }
        return Attachment("text/x-vcard", "$name.vcf", bytes)
    }

    /** Decodes a downsampled bitmap of about [side] pixels or more, or null on failure. */
    fun thumbnail(context: Context, from: Uri, side: Int): Bitmap? = runCatching {
        val opening = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(from)?.use { BitmapFactory.decodeStream(it, null, opening) }
        var halve = 1
        // If the bounds could not be read, the width stays non-positive and halve stays 1.
        while (maxOf(opening.outWidth, opening.outHeight) / halve > side * 2) halve *= 2
        context.contentResolver.openInputStream(from)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = halve })
        }
    }.getOrNull()

    class Attachment(val type: String, val name: String, val bytes: ByteArray, val millis: Long? = null)
}
