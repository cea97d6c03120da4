package org.velneto.foomms

import android.content.Context
import org.openintents.openpgp.OpenPgpSignatureResult
import org.openintents.openpgp.OpenPgpSignatureResult.RESULT_KEY_MISSING
import org.openintents.openpgp.OpenPgpSignatureResult.RESULT_NO_SIGNATURE
import org.openintents.openpgp.OpenPgpSignatureResult.RESULT_VALID_KEY_CONFIRMED
import org.openintents.openpgp.OpenPgpSignatureResult.RESULT_VALID_KEY_UNCONFIRMED

/**
 * How to describe who signed, and how to carry that (and the message it was about) into a kept
 * message, so every path shows a signature and records it the same way.
 */
object Signer {

    /**
     * Matches a vCard-style property prefix at the very start, such as "FN:" or "UID;", so such
     * user ids are never taken as a bare name.
     */
    private val PROPERTY = Regex("^[A-Z]+[:;]")
    private const val EID = "UID:urn:eid:"

    /** "Name (et=it...)" from the signer's user ids: the name from the FN property or a bare user id
     *  (else the primary user id / a 0x key id), the eID type + a short, non-identifying prefix from
     *  the eID user id when there is one. (userIds is this library's own method, hence the try.) */
    fun named(signature: OpenPgpSignatureResult): String = named(
        buildList {
            runCatching { signature.userIds }.getOrNull()?.let { addAll(it) }
            signature.primaryUserId?.let { add(it) }
        }, signature.keyId
    )

    /** Same naming from a plain list of OpenPGP user ids + key id: "FN:" first, else a non-property
     *  line (the common case for a bare `email` user id). */
    fun named(userIds: List<String>, keyId: Long): String {
        val name = userIds.firstOrNull { it.startsWith("FN:") }?.substringAfter(':')?.trim()
            ?: userIds.firstOrNull { !it.contains(PROPERTY) }?.substringBefore('<')?.substringBefore('(')?.trim()
        // The eID value must be longer than 6 characters: "XX1234567" gives "XX=1234…", and
        // anything shorter yields no eID part.
        val eid = userIds.firstOrNull { it.startsWith(EID) }?.substringAfter(EID)?.trim()
            ?.takeIf { it.length > 6 }?.let { it.substring(0, 2) + "=" + it.substring(2, 6) + "\u2026" } // type + a short, non-identifying prefix
        // An empty name counts as no name; the last fallback pads the key id to 16 hex digits, so
        // 0x1F becomes "0x000000000000001F".
        return when {
            !name.isNullOrEmpty() && eid != null -> "$name ($eid)"
            !name.isNullOrEmpty() -> name
            eid != null -> eid
            else -> "0x%016X".format(keyId)
        }
    }

    /**
     * result is null when there was no signature object at all; who stays empty unless the result
     * is valid.
     */
    class Said(val result: Int?, val who: String)

    /** What and who the signature says: the result, then who did it (named, else the hex
     *  key id) when it is valid. Resource-free; [words] voices it. */
    fun of(signature: OpenPgpSignatureResult?): Said = Said(
        signature?.result,
        if (signature?.result == RESULT_VALID_KEY_CONFIRMED || signature?.result == RESULT_VALID_KEY_UNCONFIRMED)
            runCatching { named(signature) }.getOrElse { "0x%016X".format(signature.keyId) } else ""
    )

    /** Said in words ("OK signed by ..."). */
    fun words(context: Context, said: Said): String = when (said.result) {
        // No signature result reads the same as an unsigned message.
        null, RESULT_NO_SIGNATURE -> context.getString(R.string.unsigned)
        RESULT_VALID_KEY_CONFIRMED -> context.getString(R.string.signed_certified, said.who)
        RESULT_VALID_KEY_UNCONFIRMED -> context.getString(R.string.signed_other, said.who)
        RESULT_KEY_MISSING -> context.getString(R.string.signed_unknown)
        else -> context.getString(R.string.signed_broken)
    }

    /** Said the same way, for the signature on a single open. */
    fun said(context: Context, signature: OpenPgpSignatureResult?): String = words(context, of(signature))

    /** Keep a decoded message: the body, the signature result and who signed, the key id + eID of
     *  the signer, and the verdict from whether it was locked and certified, in the given thread. */
    fun keep(context: Context, armor: String, answer: Provider.Answer.Done, thread: Long = -1L): OpenPgpSignatureResult? {
        // Set before reading the extra, so the OpenPgpSignatureResult parcelable can be
        // unmarshalled with its own class.
        answer.says.setExtrasClassLoader(OpenPgpSignatureResult::class.java.classLoader)
        val signature = answer.says.getParcelableExtra<OpenPgpSignatureResult?>("signature")
        val certified = signature?.result == RESULT_VALID_KEY_CONFIRMED
        // Key id and eID are recorded only when a signature is present, whatever its result;
        // unsigned messages store null for both.
        val signed = signature?.takeIf { it.result != RESULT_NO_SIGNATURE }
        Opened.keep(context, armor, String(answer.bytes, Charsets.UTF_8), of(signature),
            Verdict.of(Pgp.isLocked(armor), certified), signed?.keyId, signed?.let { eid(it) }, thread)
        return signature
    }

    /** The signer's eID user id (after "UID:urn:eid:"), or null when there is none. */
    fun eid(signature: OpenPgpSignatureResult): String? =
        (buildList {
            // Same user id list as in named, so the eID found here matches the one shown in the
            // name.
            runCatching { signature.userIds }.getOrNull()?.let { addAll(it) }
            signature.primaryUserId?.let { add(it) }
        }).firstOrNull { it.startsWith(EID) }?.substringAfter(EID)?.trim()
}
