package org.velneto.foomms

import android.Manifest
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun asksToReadThenLists() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Handset.settle()
        val screen = main.window.decorView
        assertNotNull(Handset.find(screen, main.getString(R.string.why_read)))

        Handset.tap(main, main.getString(R.string.allow))
        assertEquals(listOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        Handset.allow(main)
        assertNull(Handset.find(screen, main.getString(R.string.why_read)))
        assertNotNull(Handset.find(screen, main.getString(R.string.count_all, 0, 0)))
    }
}
