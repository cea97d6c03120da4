/*
 * Builds the settings page as one scrolling column, where each setting is a heading, a control
 * made by choices, flag or a SeekBar, and a note. Every control writes to Conf the moment it
 * changes. The theme choice also recreates the activity so that Look.dress applies it. Backup and
 * restore go through Saving, and activity results are handed back to it in onActivityResult.
 */
package org.velneto.foomms

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.Toast

/**
 * Settings: the theme, how long a talk stays open, what locking and MMS do, the language, and the
 * backups. The first paper of the column; About is below it.
 */
class ConfActivity : Activity() {

    private val swipes by lazy { Swipes.watch(this) }

    /**
     * Swipes sees every touch first; when it takes one, the short-circuit skips normal dispatch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    private lateinit var column: LinearLayout

    override fun onCreate(state: Bundle?) {
        // Look.dress must run before super.onCreate so the theme is set before the window is made.
        Look.dress(this)
        super.onCreate(state)
        title = getString(R.string.conf_title)
        column = Look.column(this)
        setContentView(Swipes.under(this, ScrollView(this).apply { addView(column) }, getString(R.string.about_title)))
        // This follows setContentView because it pads the content view that call fills.
        Edges.fit(this)

        heading(R.string.conf_theme)
        choices(listOf(R.string.theme_dark, R.string.theme_system, R.string.theme_light), Conf.theme(this).ordinal) {
            // The label list must follow the declared order of Conf.Theme, because the picked
            // index is used as its ordinal.
            Conf.theme(this, Conf.Theme.values()[it])
            // The new theme dresses this screen anew; the others redress when they come back.
            recreate()
        }

        heading(R.string.conf_hold)
        note(R.string.conf_hold_after)
        // HOLDS is indexed by Conf.Hold ordinal, both for the row that starts checked and for the
        // row picked.
        choices(HOLDS, Conf.hold(this).ordinal) { Conf.hold(this, Conf.Hold.values()[it]) }
        note(R.string.conf_hold_note)

        heading(R.string.conf_around)
        val around = Look.words(this, Conf.around(this).toString(), 15f)
        column.addView(around)
        column.addView(SeekBar(this).apply {
            // max is set before progress because progress is clamped to the current max. The
            // listener comes last, so these two lines write nothing back to Conf.
            max = Conf.MOST_AROUND
            progress = Conf.around(this@ConfActivity)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, value: Int, user: Boolean) {
                    // This runs for every move, whether made by the user or by code, and each
                    // value is saved at once and shown in the label above.
                    Conf.around(this@ConfActivity, value)
                    around.text = value.toString()
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        })
        note(R.string.conf_around_note)

        heading(R.string.conf_myself)
        flag(R.string.conf_to_myself, Conf.toMyself(this)) { Conf.toMyself(this, it) }
        note(R.string.conf_to_myself_note)

        heading(R.string.conf_mms)
        flag(R.string.conf_prefer_mms, Conf.preferMms(this)) { Conf.preferMms(this, it) }
        note(R.string.conf_prefer_mms_note)
        flag(R.string.conf_warn_mms, Conf.warnMms(this)) { Conf.warnMms(this, it) }
        note(R.string.conf_warn_mms_note)

        heading(R.string.conf_language)
        column.addView(Look.words(this, getString(R.string.language_name), 15f))
        column.addView(Look.small(this, getString(R.string.conf_language_change)) {
            runCatching {
                // runCatching keeps a phone without this settings screen from crashing on
                // startActivity.
                startActivity(Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
        })
        note(R.string.conf_language_note)

        heading(R.string.backup_save)
        note(R.string.backup_about)
        column.addView(Look.button(this, getString(R.string.backup_all)) { Saving.save(this) })
        column.addView(Look.button(this, getString(R.string.backup_restore)) {
            if (!Saving.restore(this)) say(getString(R.string.not_default))
        })
    }

    override fun onActivityResult(request: Int, outcome: Int, data: Intent?) {
        super.onActivityResult(request, outcome, data)
        // Every result is passed on to Saving.done, with say for any message it reports.
        Saving.done(this, request, outcome, data, ::say)
    }

    private fun say(words: String) = Toast.makeText(this, words, Toast.LENGTH_LONG).show()

    private fun heading(label: Int) = column.addView(Look.words(this, getString(label), 17f).apply {
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, Look.dp(context, 20), 0, Look.dp(context, 4))
    })

    private fun note(label: Int) = column.addView(Look.words(this, getString(label), 13f, dim = true))

    /** One of [labels], [chosen] checked; [picked] is told the index of a new choice. */
    private fun choices(labels: List<Int>, chosen: Int, picked: (Int) -> Unit) {
        val group = RadioGroup(this)
        // Ids of their own, so that no two rows on the page share one.
        val ids = labels.map { label ->
            View.generateViewId().also { group.addView(RadioButton(this).apply { id = it; text = getString(label) }) }
        }
        // The initial choice is checked before the listener is set, so it does not call picked.
        group.check(ids[chosen])
        // The checked button's id is turned back into its index in labels; for example, the third
        // row's id gives 2.
        group.setOnCheckedChangeListener { _, id -> picked(ids.indexOf(id)) }
        column.addView(group)
    }

    private fun flag(label: Int, on: Boolean, set: (Boolean) -> Unit) = column.addView(Switch(this).apply {
        text = getString(label)
        isChecked = on
        // The initial isChecked runs before the listener exists, so only later toggles are written
        // through set.
        setOnCheckedChangeListener { _, now -> set(now) }
    })

    private companion object {
        // The labels of Conf.Hold, in its order.
        val HOLDS = listOf(R.string.hold_half_minute, R.string.hold_two_minutes, R.string.hold_five_minutes,
            R.string.hold_fifteen_minutes, R.string.hold_hour, R.string.hold_four_hours, R.string.hold_twelve_hours)
    }
}
