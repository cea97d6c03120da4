/*
 * Covers the search screen, both as the main screen's search icon opens it and as opened on one
 * talk by a "number" extra. Each test starts from the seeded handset with read permissions only.
 * type() sets the query and settles, so the list holds the results for that text, and tap()
 * returns the intent the screen then started.
 */
package org.velneto.foomms

import android.Manifest
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Search, from the main screen's bar and inside one talk. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SearchTest {

    @Before
    fun seeded() {
        Handset.install()
        Handset.seed()
        shadowOf(Handset.app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
    }

    /** The search screen that the main screen's search icon opens. */
    private fun fromMain(): SearchActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Handset.settle()
        // The search icon is found by its content description, the R.string.search_all text.
        Handset.find(main.window.decorView, ImageView::class.java) {
            it.contentDescription == main.getString(R.string.search_all) }!!.performClick()
        // The intent the main screen started is used to build the real SearchActivity.
        return Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun SearchActivity.type(words: String): ListView {
        Handset.find(window.decorView, EditText::class.java)!!.setText(words)
        // Runs the search that the text change started before the list is read.
        Handset.settle()
        return Handset.find(window.decorView, ListView::class.java)!!
    }

    private fun ListView.tap(at: Int): Intent {
        performItemClick(null, at, at.toLong())
        // The list's context is the SearchActivity that owns it, whose shadow holds the started
        // intent.
        return shadowOf(context as SearchActivity).nextStartedActivity
    }

    @Test
    fun contactsWithTheTypedNumberFirst() {
        val search = fromMain()
        val found = search.type("0100")
        // Two rows: first an offer to write to the typed digits, then the contact whose number
        // holds them.
        assertEquals(2, found.adapter.count)
        assertNotNull(Handset.find(found.getChildAt(0), search.getString(R.string.write_to, "0100")))
        assertNotNull(Handset.find(found.getChildAt(1), "Cleo Diaz"))
        val write = found.tap(1)
        assertEquals(ThreadActivity::class.java.name, write.component!!.className)
        // The contact's number is passed on as stored, spaces and all.
        assertEquals("+1 555 0100", write.getStringExtra("number"))
    }

    @Test
    fun messagesOpenTheirTalk() {
        val search = fromMain()
        // Opens the scope chooser by its label and picks its second item, so the search covers
        // messages instead of contacts.
        Handset.tap(search, search.getString(R.string.contacts) + " ▾")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        Handset.settle()
        val found = search.type("PARCEL")
        assertEquals(1, found.adapter.count)
        val talk = found.tap(0)
        assertEquals("+447700900999", talk.getStringExtra("number"))
        // The hit passes the line's time as "at", the extra ThreadActivity uses to open at that
        // line.
        assertEquals(1797320700000L, talk.getLongExtra("at", 0))
    }

    @Test
    fun searchesInsideOneTalk() {
        val search = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(Handset.app, SearchActivity::class.java).putExtra("number", "07700 900123")).setup().get()
        val found = search.type("e")
        // Hits come newest first, the reverse of the talk screen's order.
        assertEquals(listOf("The place, from the street", "Yes, at eight.", "Are you coming tonight?"),
            (0 until found.adapter.count).map { (found.adapter.getItem(it) as Store.Hit).words })
        // The search stays inside this talk, so a word found in another talk gives nothing here.
        assertEquals(0, search.type("parcel").adapter.count)
    }
}
