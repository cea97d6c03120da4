/*
 * Sets up the seeded handset and reaches screens the way a user would. Every screen is built
 * through Robolectric and then Handset.settle() runs queued work, so lists are filled before a
 * test reads them. phone() has to come before any screen helper, and talk(main, name) taps a row
 * and then follows the intent that the main screen started, through next().
 */
package org.velneto.foomms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.ListView
import host.FoodjisApp
import host.Handset
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The seeded phone the tests start from, and the screens a user reaches on it. */
object Screens {

    /**
     * foodjis false leaves FoodjisApp uninstalled, and ours false skips Handset.acceptRole(), for
     * tests of the app without the role; installing comes before seeding.
     */
    fun phone(foodjis: Boolean = true, ours: Boolean = true) {
        Handset.install()
        if (foodjis) FoodjisApp.install()
        Handset.seed()
        shadowOf(Handset.app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO)
        if (ours) Handset.acceptRole()
    }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Handset.settle() }

    fun list(screen: Activity): ListView = Handset.find(screen.window.decorView, ListView::class.java)!!

    /**
     * The cast to T is unchecked, so a wrong T fails only where an item is used.
     */
    fun <T> items(screen: Activity): List<T> = list(screen).adapter.let { a ->
        @Suppress("UNCHECKED_CAST")
        (0 until a.count).map { a.getItem(it) as T }
    }

    /** The screen that [from] started last, running. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val started = shadowOf(from).nextStartedActivity
        // Fails, naming the intent, when the last screen started is not of the asked type.
        check(started.component?.className == type.name) { "started $started" }
        return Robolectric.buildActivity(type, started).setup().get().also { Handset.settle() }
    }

    /** The talk the main screen opens for the row of [name]. */
    fun talk(main: MainActivity, name: String): ThreadActivity {
        // -1 when no row has that name.
        val at = items<MainActivity.Row>(main).indexOfFirst { it.name == name }
        list(main).performItemClick(null, at, at.toLong())
        return next(main, ThreadActivity::class.java)
    }

    fun talk(number: String): ThreadActivity = Robolectric.buildActivity(ThreadActivity::class.java,
        Intent(Handset.app, ThreadActivity::class.java).putExtra("number", number)).setup().get().also { Handset.settle() }
}
