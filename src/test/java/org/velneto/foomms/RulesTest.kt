/*
 * Checks three rules the jobs rest on: Phone's normalising and matching of numbers, Pgp's finding
 * of armor and sorting of packets into locked or not, and Opened's store of opened text with its
 * hold timer. armor() builds armored text from raw bytes, with fixed header and checksum lines, so
 * only the base64 body differs between cases. Opened keeps state across calls, and the clock is
 * moved with ShadowSystemClock to show what expires and what stays.
 */
package org.velneto.foomms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Base64

/** The rules the jobs rest on: numbers, armor, and what stays opened. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["org.velneto.foomms"])
class RulesTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Each Int is cut to a byte, so values above 0x7F become negative bytes with the same bits
     * before base64 encoding.
     */
    private fun armor(vararg bytes: Int) = "-----BEGIN PGP MESSAGE-----\nComment: x\n\n" +
        Base64.getEncoder().encodeToString(ByteArray(bytes.size) { bytes[it].toByte() }) +
        "\n=AbCd\n-----END PGP MESSAGE-----"

    @Test
    fun numbers() {
        assertEquals("+442079460018", Phone.plain("+44 (20) 7946-0018"))
        assertEquals("+15550100", Phone.plain("tel:+1 555 0100"))
        // Null for letters, for too few digits, and for a plus sign that is not first.
        assertNull(Phone.plain("Ann"))
        assertNull(Phone.plain("12"))
        assertNull(Phone.plain("1+23"))
        // A national and an international form of one number count as the same.
        assertTrue(Phone.same("+44 20 7946 0018", "020 7946 0018"))
        assertFalse(Phone.same("+442079460018", "+442079460019"))
        // Two letter sender ids that differ only in case are not the same.
        assertFalse(Phone.same("BANK", "bank"))
    }

    @Test
    fun armor() {
        val locked = armor(0xC1, 0x01, 0x03)
        // armorIn cuts the armored block out of the text around it.
        assertEquals(locked, Pgp.armorIn("see:\n$locked\nbye"))
        // An opening line with no end line gives null.
        assertNull(Pgp.armorIn("-----BEGIN PGP MESSAGE-----\ncut short"))
        assertTrue(Pgp.isLocked(locked))
        assertTrue(Pgp.isLocked(armor(0x84, 0x02)))          // old format, public-key session key
        assertFalse(Pgp.isLocked(armor(0x90, 0x0D)))         // old format, one-pass signature
        assertFalse(Pgp.isLocked(armor(0xC8, 0x01)))         // compressed, as signed messages are
        assertTrue(Pgp.isMessage(locked.toByteArray()))
        assertTrue(Pgp.isMessage(byteArrayOf(0xA3.toByte(), 0x01)))
        assertFalse(Pgp.isMessage("%PDF-1.7".toByteArray()))
    }

    @Test
    fun openedTalksClose() {
        // Sets the hold that the until check below expects as 30 000 ms.
        Conf.hold(context, Conf.Hold.HALF_MINUTE)
        val signed = armor(0x90, 0x0D)
        val locked = armor(0xC1, 0x01)
        val said = Signer.Said(null, "")
        // The signed text is kept with thread -1, then the locked text is kept with thread 4 and
        // its inner text is the signed armor.
        Opened.keep(context, signed, "checked in the list", said, Verdict.RED, null, null, -1)
        Opened.keep(context, locked, "inside: $signed", said, Verdict.YELLOW, 7L, null, 4)

        assertEquals(signed, Opened.inner(locked))
        assertEquals(Verdict.YELLOW, Opened.verdict(context, locked))
        // latest() reports the locked text kept last: thread 4, until now plus the hold.
        val (thread, _, until) = Opened.latest()!!
        assertEquals(4L, thread)
        assertEquals(30_000, until - ShadowSystem.currentTimeMillis())

        // Once the hold has passed, the locked text's words are gone but the signed text's words
        // stay.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        assertFalse(Opened.anyOpen())
        assertNull(Opened.words(locked))
        assertEquals("checked in the list", Opened.words(signed)!!.words)

        Opened.keep(context, locked, "again", said, Verdict.YELLOW, 7L, null, 4)
        // closeAll drops the locked opening before its hold ends and keeps the signed words as
        // before.
        Opened.closeAll()
        assertNull(Opened.latest())
        assertNull(Opened.words(locked))
        assertEquals("checked in the list", Opened.words(signed)!!.words)
    }
}
