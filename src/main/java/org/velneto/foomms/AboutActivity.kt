/*
 * Builds the About page as one scrolling column of Look views and passes every touch to Swipes
 * before normal dispatch. Look.dress runs before super.onCreate so the theme is set when the
 * window is built. Edges.fit runs after setContentView because it pads the content view that call
 * fills.
 */
package org.velneto.foomms

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * About: what FooMMS is, its copyright, licence and source, what it uses, and the way to its news.
 * The second paper of the column; the changelog is below it.
 */
class AboutActivity : Activity() {

    private val swipes by lazy { Swipes.watch(this) }

    /**
     * When Swipes takes the event, the short-circuit skips normal dispatch, so the views below
     * never see it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        Look.dress(this)
        super.onCreate(state)
        title = getString(R.string.about_title)

        val column = Look.column(this)
        setContentView(Swipes.under(this, ScrollView(this).apply { addView(column) }, getString(R.string.about_news)))
        Edges.fit(this)

        // Section headings are bold at 17sp, with 20 dp above and 4 dp below to set them apart
        // from body text.
        fun heading(label: Int) = column.addView(Look.words(this, getString(label), 17f).apply {
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, Look.dp(context, 20), 0, Look.dp(context, 4))
        })

        column.addView(Look.words(this, getString(R.string.about_what), 16f))
        column.addView(Look.words(this, getString(R.string.about_copyright), 14f, dim = true))
        heading(R.string.about_licence)
        column.addView(Look.words(this, getString(R.string.about_licence_body)))
        for (licence in listOf(R.string.about_licence_gnu, R.string.about_licence_apache))
            column.addView(Look.words(this, "\u2022 " + getString(licence), 14f, dim = true))
        column.addView(Look.words(this, getString(R.string.about_source)))
        column.addView(Look.words(this, getString(R.string.about_third_party)))
        // The link's label and its target are the same string, and runCatching keeps a phone with
        // no handler for it from crashing on startActivity.
        column.addView(Look.small(this, getString(R.string.about_third_party_home)) {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_third_party_home))))
            }
        })
        column.addView(Look.button(this, getString(R.string.about_news)) {
            startActivity(Intent(this, ChangelogActivity::class.java))
        })
    }
}
