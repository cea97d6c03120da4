package org.velneto.foomms

import android.content.Intent
import android.net.Uri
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
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The backup buttons of the settings page: every message saved, then restored into an empty phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class BackupTest {

    private lateinit var conf: ConfActivity

    @Before
    fun seeded() {
        Handset.install()
        Handset.seed()
        conf = Robolectric.buildActivity(ConfActivity::class.java).setup().get()
    }

    private fun pictures() = Handset.app.contentResolver.query(Uri.parse("content://mms/part"), arrayOf("_id"),
        "ct = 'image/png'", null, "_id")!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getLong(0) else null }.map { id ->
            Handset.app.contentResolver.openInputStream(Uri.parse("content://mms/part/$id"))!!.use { it.readBytes().toList() }
        }.toList()
    }

    @Test
    fun savesEverythingAndRestoresItIntoAnEmptyPhone() {
        val seeded = pictures()
        Handset.tap(conf, conf.getString(R.string.backup_all))
        val file = File.createTempFile("all", ".xml")
        val asked = Handset.pick(conf, file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("sms-\\d{8}-\\d{4}\\.xml")))
        assertEquals(conf.getString(R.string.backup_saved, 10, 2), ShadowToast.getTextOfLatestToast())

        Handset.install()
        Handset.acceptRole()
        Handset.tap(conf, conf.getString(R.string.backup_restore))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Handset.pick(conf, file).action)
        assertEquals(conf.getString(R.string.backup_restored, 10, 2, 0), ShadowToast.getTextOfLatestToast())
        assertEquals(6, Store.talks(conf, 10).size)
        assertEquals(seeded, pictures())

        Handset.tap(conf, conf.getString(R.string.backup_restore))
        Handset.pick(conf, file)
        assertEquals(conf.getString(R.string.backup_restored, 0, 0, 12), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoresOnlyAsTheSmsApp() {
        Handset.tap(conf, conf.getString(R.string.backup_restore))
        assertNull(shadowOf(conf).nextStartedActivityForResult)
        assertEquals(conf.getString(R.string.not_default), ShadowToast.getTextOfLatestToast())
    }
}
