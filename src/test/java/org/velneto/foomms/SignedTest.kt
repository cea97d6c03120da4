/*
 * Checks how the main list and search treat signed and locked lines, with FoodjisApp installed or
 * not. @Before only installs the handset and grants read permissions; main() seeds it later, so a
 * test can call FoodjisApp.install() in between and have it present when the seeded lines are
 * checked. A row's verdict, standing and last text come from checks the main screen runs in the
 * background, which Handset.settle() lets finish. The words those checks open are kept by Opened
 * and read back here by the armored body.
 */
package org.velneto.foomms

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import host.Carrier
import host.FoodjisApp
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Signed and locked lines in the list, with Foodjis there or not. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SignedTest {

    /**
     * No role and no send permission: these tests only read.
     */
    @Before
    fun seeded() {
        Handset.install()
        shadowOf(Handset.app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
    }

    private fun main(): MainActivity {
        Handset.seed()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Handset.settle()
        return main
    }

    /**
     * Rereads the adapter on each access, so it reflects changes made after a settle.
     */
    private val MainActivity.rows: List<MainActivity.Row>
        get() = Handset.find(window.decorView, ListView::class.java)!!.adapter.let { a ->
            (0 until a.count).map { a.getItem(it) as MainActivity.Row }
        }

    /**
     * Throws when no row has that name.
     */
    private fun MainActivity.row(name: String) = rows.first { it.name == name }

    @Test
    fun offersFoodjisOnlyWhenMissing() {
        val without = main()
        // Without FoodjisApp the main screen offers to install it, and tapping the offer opens a
        // store link for its package.
        Handset.tap(without, without.getString(R.string.install_foodjis, "foodjis"))
        assertEquals(Uri.parse("market://details?id=org.velneto.foodjis"), shadowOf(without).nextStartedActivity.data)

        FoodjisApp.install()
        // A new main screen, built after installing, shows no offer.
        val with = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Handset.settle()
        assertNull(Handset.find(with.window.decorView, with.getString(R.string.install_foodjis, "foodjis")))
    }

    @Test
    fun checksSignedLastLinesInTheBackground() {
        FoodjisApp.install()
        val main = main()
        // A locked line shows R.string.locked_message in its row with a GREY verdict, while a RED
        // row still shows the sender's words.
        assertEquals(Verdict.BLUE to "Dinner is at Rosa's, 8 pm.", main.row("Ann Lee").let { it.verdict to it.last })
        assertEquals(Verdict.GREY to main.getString(R.string.locked_message), main.row("Ben Carter").let { it.verdict to it.last })
        assertEquals(Verdict.RED to "Hello, it is Eve. Write back?", main.row("+447700900888").let { it.verdict to it.last })
        // A broken signature still has its words kept in Opened; its signer reads as signed_broken
        // and the row is RED.
        val broken = Opened.words(Pgp.armorIn(main.row("Cleo Diaz").talk.last)!!)!!
        assertEquals(main.getString(R.string.signed_broken), Signer.words(main, broken.said))
        assertEquals(Verdict.RED, main.row("Cleo Diaz").verdict)
        assertEquals(main.getString(R.string.signed_unknown),
            Signer.words(main, Opened.words(Pgp.armorIn(main.row("+447700900888").talk.last)!!)!!.said))
        // Every row was checked over the one connection.
        assertEquals(1, shadowOf(Handset.app).boundServiceConnections.size)
    }

    @Test
    fun showsAndForgetsAContactsKey() {
        FoodjisApp.install()
        val main = main()
        // Each row's standing follows its contact's key, and the contact with no key has null.
        assertEquals(listOf("certified", "expired", "revoked", null),
            listOf("Ann Lee", "Cleo Diaz", "Dan Ford", "Ben Carter").map { main.row(it).standing })
        val list = Handset.find(main.window.decorView, ListView::class.java)!!
        // A row's text ends with the Look.badge of its standing.
        assertTrue(Handset.find(list, android.widget.TextView::class.java) { it.text.startsWith("Ann Lee") }!!.text
            .endsWith(Look.badge("certified")))

        // Long-presses the row anew for each use, so every click acts on a freshly shown menu.
        fun menu(): ShadowAlertDialog {
            val at = main.rows.indexOfFirst { it.name == "Ann Lee" }
            list.onItemLongClickListener.onItemLongClick(list, null, at, 0)
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        }
        val items = menu().items.map { it.toString() }
        // With a key held, the menu offers to show it and does not offer to tie.
        assertTrue(main.getString(R.string.cert_show) in items && main.getString(R.string.tie) !in items)
        menu().clickOnItem(items.indexOf(main.getString(R.string.cert_show)))
        val shown = shadowOf(main).nextStartedActivity
        // Showing the key starts FoodjisApp's show-certificate action with the held key's
        // fingerprint.
        assertEquals("org.velneto.foodjis.action.SHOW_CERTIFICATE" to FoodjisApp.held.getValue("ann").fingerprint,
            shown.action to shown.getStringExtra("fingerprint"))

        // Forgetting clears both the row's standing and the fingerprint stored for the contact in
        // Book.
        menu().clickOnItem(items.indexOf(main.getString(R.string.cert_forget)))
        Handset.settle()
        assertNull(main.row("Ann Lee").standing)
        assertNull(Book.who(main, "+447700900123")!!.fingerprint)
    }

    /** What searching the talk with [number] for [words] finds. */
    private fun found(number: String, words: String): List<Store.Hit> {
        val search = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(Handset.app, SearchActivity::class.java).putExtra("number", number)).setup().get()
        Handset.find(search.window.decorView, EditText::class.java)!!.setText(words)
        Handset.settle()
        val found = Handset.find(search.window.decorView, ListView::class.java)!!.adapter
        return (0 until found.count).map { found.getItem(it) as Store.Hit }
    }

    @Test
    fun searchFindsSignedLinesByTheirWords() {
        FoodjisApp.install()
        main()
        // The matching line is stored as armor with "Rosa's" inside, so search looks at opened
        // words, not the raw body, and ignores case.
        val found = found("+447700900123", "rosa").single()
        assertEquals("Dinner is at Rosa's, 8 pm.", found.words)
        assertTrue(found.incoming)
    }

    @Test
    fun searchFindsAnMmsByItsOpenedWords() {
        FoodjisApp.install()
        main()
        // The role is taken before the push, so the fetched MMS is stored.
        Handset.acceptRole()
        // Written with the held key and an empty list of recipients.
        val signed = FoodjisApp.write("Meet me at the north gate at 7.", FoodjisApp.held.getValue("ann"), emptyList())
        Carrier.mms("+447700900123", listOf(Pdu.Part.text(String(signed))))
        Carrier.fetch()
        Screens.talk("+447700900123")
        assertEquals(listOf("Meet me at the north gate at 7."), found("+447700900123", "north gate").map { it.words })
        // A seeded MMS is found by its text part.
        assertEquals(listOf("Holiday pictures"), found("+447700900777", "holiday").map { it.words })
    }
}
