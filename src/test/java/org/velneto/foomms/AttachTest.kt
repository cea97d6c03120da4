package org.velneto.foomms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ListView
import host.Handset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

/** Attachments and voice notes on what is written, a new message to one or many, and shares. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AttachTest {

    private val app get() = Handset.app
    private val phone get() = shadowOf(Send.phone(app))

    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    // The seed's picture of a street, a PNG.
    private val png by lazy {
        Base64.getDecoder().decode(Regex("data=\"([^\"]+)\"").find(javaClass.getResource("/seed.xml")!!.readText())!!.groupValues[1])
    }

    /** Answers the picker or camera the screen opened last. */
    private fun answer(screen: Activity, with: (Intent) -> Intent?) {
        val asked = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, with(asked.intent))
        Handset.settle()
    }

    private fun sentPieces() = PduRead.read(app.contentResolver.openInputStream(
        phone.lastSentMultimediaMessageParams.contentUri)!!.use { it.readBytes() }).parts

    private fun Activity.send(words: String) {
        Handset.find(window.decorView, EditText::class.java) { it.hint == getString(R.string.words_hint) }!!.setText(words)
        Handset.tap(this, "\u27A4")
    }

    @Test
    fun attachesPhotosPicturesFilesAndContacts() {
        Screens.phone()
        val talk = Screens.talk("+447700900123")
        Handset.tap(talk, talk.getString(R.string.attach_photo))
        answer(talk) { asked ->
            @Suppress("DEPRECATION") val into = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            app.contentResolver.openOutputStream(into)!!.use { it.write(png) }
            null
        }
        Handset.tap(talk, talk.getString(R.string.attach_picture))
        answer(talk) { Intent().setData(Uri.fromFile(file("street.png", png))) }
        Handset.tap(talk, talk.getString(R.string.attach_file))
        answer(talk) { Intent().setData(Uri.fromFile(file("notes.txt", "the notes".toByteArray()))) }
        Handset.tap(talk, talk.getString(R.string.attach_contact))
        val cleo = Book.who(app, "+1 555 0100")!!.contact
        answer(talk) { Intent().setData(Uri.parse("content://com.android.contacts/contacts/$cleo")) }
        Handset.tap(talk, talk.getString(R.string.attach_file))
        answer(talk) { Intent().setData(Uri.fromFile(file("big.bin", ByteArray(300_001)))) }
        assertEquals(talk.getString(R.string.too_heavy, "300000"), ShadowToast.getTextOfLatestToast())

        Handset.tap(talk, "\u2715")
        talk.send("Look")
        val pieces = sentPieces()
        assertEquals(listOf("text/plain", "image/jpeg", "application/octet-stream", "text/x-vcard"), pieces.map { it.type })
        assertEquals(listOf("text.txt", "photo.jpg", "notes.txt", "Cleo_Diaz.vcf"), pieces.map { it.name })
        assertEquals("the notes", pieces[2].text())
        assertTrue(pieces[3].text().contains("FN:Cleo Diaz"))
    }

    @Test
    fun recordsVoiceNotes() {
        Screens.phone()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val talk = Screens.talk("+447700900123")
        Handset.tap(talk, "\uD83C\uDFA4")
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(talk).lastRequestedPermission.requestedPermissions.toList())
        Handset.allow(talk)
        assertTrue(Handset.find(talk.window.decorView, talk.getString(R.string.voice_recording, "0:00")) != null)
        Thread.sleep(700)
        Handset.tap(talk, "\uD83C\uDFA4")
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex(talk.getString(R.string.voice_ready, "0:0\\d"))))
        Handset.tap(talk, "\uD83C\uDFA4")
        Handset.tap(talk, "\uD83C\uDFA4")
        assertEquals(talk.getString(R.string.voice_too_short), ShadowToast.getTextOfLatestToast())

        talk.send("")
        val voice = sentPieces().single()
        assertEquals("audio/3gpp" to "voice.3gp", voice.type to voice.name)
        assertTrue(String(voice.bytes).startsWith("#!AMR") && voice.bytes.size > 30 * 32)
    }

    @Test
    fun writesToManyAndToOne() {
        Screens.phone()
        val main = Screens.main()
        Handset.tap(main, main.getString(R.string.write))
        val write = Screens.next(main, WriteActivity::class.java)
        fun field(hint: Int) = Handset.find(write.window.decorView, EditText::class.java) { it.hint == write.getString(hint) }!!
        field(R.string.whom_hint).setText("ann")
        Handset.settle()
        Handset.find(write.window.decorView, ListView::class.java)!!.performItemClick(null, 0, 0)
        field(R.string.number_hint).setText("abc")
        Handset.tap(write, "+")
        assertEquals(write.getString(R.string.not_a_number, "abc"), ShadowToast.getTextOfLatestToast())
        field(R.string.number_hint).setText("+44 7700 900555")
        Handset.tap(write, "+")
        assertTrue(Handset.find(write.window.decorView, write.getString(R.string.whom_so_far, "Ann Lee, +447700900555")) != null)
        write.send("Party at six")
        assertEquals(write.getString(R.string.many_sent, 2), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("+44 7700 900123", "+447700900555"), app.contentResolver.query(Uri.parse("content://sms"),
            arrayOf("address"), "body = 'Party at six'", null, "_id")!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } })

        val one = Robolectric.buildActivity(WriteActivity::class.java).setup().get()
        Handset.find(one.window.decorView, EditText::class.java) { it.hint == one.getString(R.string.number_hint) }!!.setText("07700 900456")
        Handset.tap(one, "+")
        one.send("Just you")
        assertEquals("07700900456", Screens.next(one, ThreadActivity::class.java).intent.getStringExtra("number"))
    }

    @Test
    fun sharesArriveInTheWriteScreen() {
        Screens.phone()
        val shared = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words")).setup().get()
        val write = Screens.next(shared, WriteActivity::class.java)
        for (number in listOf("+44 7700 900555", "+44 7700 900556")) {
            Handset.find(write.window.decorView, EditText::class.java) { it.hint == write.getString(R.string.number_hint) }!!.setText(number)
            Handset.tap(write, "+")
        }
        Handset.tap(write, "\u27A4")
        assertEquals(2, app.contentResolver.query(Uri.parse("content://sms"), null, "body = 'Shared words'", null, null)!!.use { it.count })

        val picture = Uri.fromFile(file("shared.png", png))
        val file = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, picture)).setup().get()
        assertEquals(picture, @Suppress("DEPRECATION") Screens.next(file, WriteActivity::class.java).intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
