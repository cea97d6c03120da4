package org.velneto.foomms

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.SeekBar
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The settings page, About, and the column of papers that Swipes turns. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp", instrumentedPackages = ["org.velneto.foomms"])
class ConfTest {

    private val app get() = Handset.app

    private fun conf(main: MainActivity): ConfActivity {
        Handset.find(main.window.decorView, ImageView::class.java) { it.contentDescription == main.getString(R.string.configure) }!!.performClick()
        return Screens.next(main, ConfActivity::class.java)
    }

    private fun shows(screen: Activity, words: String) = Handset.find(screen.window.decorView, words) != null

    @Test
    fun aDarkThemeRedressesTheMainScreen() {
        Screens.phone()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val conf = conf(screen.get())
        Handset.tap(conf, conf.getString(R.string.theme_dark))
        assertEquals(Conf.Theme.DARK, Conf.theme(app))
        val before = screen.get()
        screen.pause().resume()
        Handset.settle()
        val ground = TypedValue().also { screen.get().theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        assertTrue(screen.get() !== before && before.isDestroyed)
        assertEquals(R.color.ground_dark, ground.resourceId)
    }

    @Test
    fun aHalfMinuteHoldClosesAnOpenedTalkInHalfAMinute() {
        Screens.phone()
        val conf = conf(Screens.main())
        Handset.tap(conf, conf.getString(R.string.hold_half_minute))
        val talk = Screens.talk("+447700900123")
        Handset.tap(talk, talk.getString(R.string.decrypt_this))
        assertTrue(shows(talk, talk.getString(R.string.closes_in, "0:30")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(shows(talk, "The door code is 2741."))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shows(talk, "The door code is 2741."))
        assertTrue(shows(talk, talk.getString(R.string.locked_message)))
    }

    @Test
    fun theMmsAndLockingRowsSetWhatWritingDoes() {
        Screens.phone()
        val conf = conf(Screens.main())
        Handset.tap(conf, conf.getString(R.string.conf_prefer_mms))
        Handset.tap(conf, conf.getString(R.string.conf_to_myself))
        Handset.find(conf.window.decorView, SeekBar::class.java)!!.progress = 7
        assertEquals(false to 7, Conf.toMyself(app) to Conf.around(app))
        Handset.tap(conf, conf.getString(R.string.conf_language_change))
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, shadowOf(conf).nextStartedActivity.action)

        val talk = Screens.talk("+447700900555")
        Handset.find(talk.window.decorView, android.widget.EditText::class.java)!!.setText("c".repeat(200))
        Handset.tap(talk, "\u27A4")
        assertEquals(talk.getString(R.string.handed_mms), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(Screens.items<Store.Line>(talk).single().mms)
    }

    @Test
    fun aboutOpensTheNews() {
        Screens.phone()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertTrue(shows(about, about.getString(R.string.about_what)))
        Handset.tap(about, about.getString(R.string.about_news))
        val news = Screens.next(about, ChangelogActivity::class.java)
        assertTrue(shows(news, "1.0   2026-12-15"))
    }

    /** A fast, straight swipe from [from] to [to] on the screen's height. */
    private fun swipe(screen: Activity, from: Float, to: Float) {
        val at = SystemClock.uptimeMillis()
        for (i in 0..5) screen.dispatchTouchEvent(MotionEvent.obtain(at, at + i * 10L, when (i) {
            0 -> MotionEvent.ACTION_DOWN
            5 -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }, 200f, from + (to - from) * i / 5, 0))
    }

    @Test
    fun theColumnTurnsConfAboutChangelogConf() {
        Screens.phone()
        val conf = conf(Screens.main())
        Handset.tap(conf, "\u2304  ${conf.getString(R.string.about_title)}  \u2304")
        val about = Screens.next(conf, AboutActivity::class.java)
        swipe(about, 1500f, 500f)
        val news = Screens.next(about, ChangelogActivity::class.java)
        Handset.tap(news, "\u2304  ${news.getString(R.string.conf_title)}  \u2304")
        assertEquals(ConfActivity::class.java.name, shadowOf(news).nextStartedActivity.component!!.className)

        swipe(news, 300f, 1300f)
        assertTrue(news.isFinishing)
    }
}
