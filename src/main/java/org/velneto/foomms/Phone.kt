package org.velneto.foomms

import android.telephony.PhoneNumberUtils

/** Phone numbers as people write them. */
object Phone {

    // What people put between the digits.
    private val SEPARATORS = Regex("[\\s().\\-/]")

    // At least three digits (or the keypad's * and #), a + only in front.
    private val DIALLED = Regex("\\+?[0-9*#]{3,}")

    /** The number as it is dialled, "+44 (20) 7946-0018" giving "+442079460018"; null for what is no number. */
    fun plain(written: String): String? =
        written.trim().removePrefix("tel:").replace(SEPARATORS, "").takeIf { DIALLED.matches(it) }

    /** Whether two writings are one number, "+44 20 7946 0018" and "020 7946 0018" among them. */
    fun same(a: String, b: String): Boolean {
        val one = plain(a) ?: return false
        val other = plain(b) ?: return false
        return one == other || PhoneNumberUtils.compare(one, other)
    }
}
