package org.velneto.foomms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

// Foodjis — asks the Foodjis directory provider what it knows about a fingerprint: its certificate, avatar, vCard and address.
//
class Foodjis(private val context: Context) {

    private val door = "content://${Provider.foodjis(context)}.directory"

    // Answers already had, including "none", kept until forget().
    private val cards = HashMap<String, Cert?>()
    private val faces = HashMap<String, Bitmap?>()

    // Whether the provider refused the last question with a SecurityException.
    var shut = false
        private set

    // The fingerprint's certificate, or null if the provider does not know it.
    fun card(fingerprint: String): Cert? = synchronized(cards) {
        // Tested with "in" rather than by reading the value, because a kept null means "known to
        // be none" and is not asked again.
        if (fingerprint !in cards) {
            val cert = asked {
                // Columns in order: fingerprint, name, eid, validity, self flag (1 is true), and
                // user IDs as one text split by lines, with empty lines dropped.
                context.contentResolver.query(Uri.parse("$door/cert/$fingerprint"), null, null, null, null)?.use { cursor ->
                    if (!cursor.moveToFirst()) null else Cert(
                        fingerprint = cursor.getString(0),
                        name = cursor.getString(1),
                        eid = cursor.getString(2),
                        validity = cursor.getString(3),
                        self = cursor.getInt(4) == 1,
                        userIds = (cursor.getString(5) ?: "").split('\n').filter { it.isNotEmpty() }
                    )
                }
            }
            // An answer got while refused is not kept, so it is asked again later.
            if (!shut) cards[fingerprint] = cert
            return cert
        }
        cards[fingerprint]
    }

    /**
     * Not kept; face() keeps the decoded picture instead.
     */
    fun avatar(fingerprint: String): ByteArray? = asked {
        context.contentResolver.openInputStream(Uri.parse("$door/avatar/$fingerprint"))?.use { it.readBytes() }
    }

    fun face(fingerprint: String): Bitmap? = synchronized(faces) {
        if (fingerprint !in faces) {
            // Bytes that do not decode give null, which is kept like a missing avatar.
            val face = avatar(fingerprint)?.let { bytes ->
                runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
            }
            if (!shut) faces[fingerprint] = face
            return face
        }
        faces[fingerprint]
    }

    fun vcard(fingerprint: String): Card? = asked {
        context.contentResolver.openInputStream(Uri.parse("$door/vcard/$fingerprint"))?.use { stream ->
            Card.of(String(stream.readBytes(), Charsets.UTF_8))
        }
    }

    // The certificate of the key with this 64-bit key ID.
    fun signer(keyId: Long): Cert? = card("%016X".format(keyId))

    /**
     * Asked afresh on every call.
     */
    fun address(fingerprint: String): String? = asked {
        context.contentResolver.query(Uri.parse("$door/address/$fingerprint"), null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    fun forget() {
        synchronized(cards) {
            cards.clear()
        }
        synchronized(faces) {
            faces.clear()
        }
        // Clearing shut lets the next question reach the provider's answer rather than be treated
        // as refused.
        shut = false
    }

    // The provider's answer, or null if it failed; a SecurityException marks it shut, an answer opens it again.
    private fun <T> asked(done: () -> T): T? =
        try {
            done().also { shut = false }
        } catch (e: SecurityException) {
            shut = true
            null
        } catch (e: Exception) {
            // Any other failure also answers null, and card() and face() keep that null as "none"
            // unless shut.
            null
        }

    class Cert(val fingerprint: String, val name: String, val eid: String?, val validity: String, val self: Boolean,
               val userIds: List<String>) {

        val certified get() = validity == "certified"

        /**
         * usable also accepts "uncertified"; certified accepts only "certified".
         */
        val usable get() = validity == "certified" || validity == "uncertified"
    }

    companion object {

        // There is one directory, not one per activity looking into it.
        @Volatile private var one: Foodjis? = null

        /**
         * Checked again under the lock so two threads cannot build two directories. The
         * application context is kept rather than an activity.
         */
        fun of(context: Context): Foodjis = one ?: synchronized(this) {
            one ?: Foodjis(context.applicationContext).also { one = it }
        }
    }
}
