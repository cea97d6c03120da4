/*
 * Builds a scrolling page of release notes read from the assets folder changelogs/<language>, with
 * a bold heading and a body text for each file, newest first. language() picks the folder, notes()
 * lists and reads its files, and onCreate lays them out in a column inside a ScrollView wrapped by
 * Swipes.under. Touches go to the swipe watcher first, and only those it does not consume reach
 * the normal dispatch.
 */
package org.velneto.foomms

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * Changelog: release notes shipped as assets, newest first,
 * in the app's language or else in English.
 */
class ChangelogActivity : Activity() {

    /**
     * Created on first access, which is the first touch, not at construction.
     */
    private val swipes by lazy { Swipes.watch(this) }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        Look.dress(this)
        super.onCreate(state)
        title = getString(R.string.about_news)

        val column = Look.column(this)
        setContentView(Swipes.under(this, ScrollView(this).apply { addView(column) }, getString(R.string.conf_title)))
        Edges.fit(this)

        for ((version, note) in notes()) {
            // a trailing `-YYYY-MM-DD` on the version is shown smaller and muted
            val day = Regex("-(\\d{4}-\\d{2}-\\d{2})$").find(version)
            // Spans start at the length before the date is appended, so only the three spaces and
            // the date are shrunk and muted; a version without a trailing date is shown unchanged.
            val heading = if (day == null) version else SpannableStringBuilder(version.removeSuffix(day.value)).apply {
                val start = length
                append("   ").append(day.groupValues[1])
                setSpan(RelativeSizeSpan(0.65f), start, length, 0)
                setSpan(ForegroundColorSpan(Look.MUTED), start, length, 0)
            }
            column.addView(Look.words(this, heading, size = 19f).apply {
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, Look.dp(context, 12), 0, 0)
            })
            column.addView(Look.words(this, note, size = 15f).apply {
                setPadding(0, Look.dp(context, 4), 0, 0)
            })
        }
    }

    /** All shipped notes, newest first, as version to text. */
    private fun notes(): List<Pair<String, String>> = runCatching {
        // Any failure while listing or reading makes the whole result empty, so the page then
        // shows no notes.
        val root = "changelogs/${language()}"
        (assets.list(root) ?: emptyArray())
            .mapNotNull { file ->
                val version = file.removeSuffix(".txt").substringBefore('-').toIntOrNull()
                    ?: return@mapNotNull null  // files not starting with a number are skipped
                // File 10-2.1.txt gives order 10 and heading 2.1, while 7.txt, with no dash, gives
                // heading 7. Ordering is numeric, so 10 comes before 9.
                Triple(version, file.removeSuffix(".txt").substringAfter('-'), file)
            }
            .sortedByDescending { it.first }
            .map { (_, version, file) ->
                version to assets.open("$root/$file").bufferedReader().use { it.readText() }.trim()
            }
    }.getOrDefault(emptyList())

    /**
     * The tag from `R.string.language_tag` when notes ship in it,
     * otherwise English.
     */
    private fun language(): String {
        val wanted = getString(R.string.language_tag)
        val shipped = runCatching { assets.list("changelogs").orEmpty().toList() }
            .getOrDefault(emptyList())
        // An absent tag folder or a failed listing falls back to the English folder.
        return if (wanted in shipped) wanted else "en"
    }
}
