// Stand-in for the handset FooMMS runs on, over Robolectric (its host here): what a user does with
// the phone (grants, taps, waits) and a picture of the screen.
package host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.Website
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowTelephony
import org.velneto.foomms.Backup
import org.velneto.foomms.Foodjis
import org.velneto.foomms.Opened
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.lang.reflect.Proxy
import java.util.Base64
import org.robolectric.Shadows.shadowOf
import java.io.File

object Handset {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Puts the phone's providers in place, empty, and starts the app's process afresh. */
    fun install() {
        // Robolectric keeps one class loader for many tests; a new process keeps nothing in memory.
        for (kept in listOf("entries", "talks"))
            (Opened::class.java.getDeclaredField(kept).apply { isAccessible = true }.get(Opened) as MutableMap<*, *>).clear()
        Foodjis::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
        for ((authorities, provider) in listOf("sms;mms;mms-sms" to Messages::class.java,
                ContactsContract.AUTHORITY to Contacts::class.java))
            Robolectric.buildContentProvider(provider).create(ProviderInfo().apply {
                authority = authorities
                name = provider.name
            })
        // A phone: it sends and receives messages. Its dialer and contacts apps take numbers.
        val apps = shadowOf(app.packageManager)
        apps.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // Its SMS service, which SmsManager asks for the subscription that sends; Robolectric's
        // SmsManager shadow takes what is sent.
        val sms = Class.forName("com.android.internal.telephony.ISms")
        val binder = Binder()
        // Every call to this SMS service does nothing and returns a fixed value: 1 for
        // getPreferredSmsSubscription, and otherwise the one shared Binder, 0, false or null. The
        // phone's real service acts on what it is asked.
        val service = Proxy.newProxyInstance(sms.classLoader, arrayOf(sms)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Int::class.javaPrimitiveType -> if (method.name == "getPreferredSmsSubscription") 1 else 0
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        } as IInterface
        @Suppress("UNCHECKED_CAST")
        ShadowServiceManager.addBinderService("isms", sms as Class<out IInterface>, service)
        for ((component, filter) in listOf(
            ComponentName("com.android.dialer", "Dialer") to IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel") },
            ComponentName("com.android.contacts", "Editor") to IntentFilter(Intent.ACTION_INSERT).apply {
                addDataType(ContactsContract.RawContacts.CONTENT_TYPE) },
        )) {
            apps.addActivityIfNotPresent(component)
            apps.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    /** Fills the providers from a backup file that also carries contacts (stubs/seed.xml by default). */
    fun seed(file: InputStream = Handset::class.java.getResourceAsStream("/seed.xml")!!) {
        val text = file.readBytes()
        val parser = Xml.newPullParser().apply { setInput(text.inputStream(), null) }
        while (parser.next() != XmlPullParser.END_DOCUMENT)
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "contact")
                contact((0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) })
        Backup.read(app, text.inputStream())
    }

    /** A contact with a name, a number, and an email, a photo and a website when given. */
    fun contact(about: Map<String, String>) {
        val resolver = app.contentResolver
        val raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!)
        fun data(mime: String, value: Any) = resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw)
            put(ContactsContract.Data.MIMETYPE, mime)
            if (value is ByteArray) put(Photo.PHOTO, value) else put("data1", value.toString())
        })
        data(StructuredName.CONTENT_ITEM_TYPE, about.getValue("name"))
        data(Phone.CONTENT_ITEM_TYPE, about.getValue("number"))
        about["email"]?.let { data(Email.CONTENT_ITEM_TYPE, it) }
        about["website"]?.let { data(Website.CONTENT_ITEM_TYPE, it) }
        about["photo"]?.let { data(Photo.CONTENT_ITEM_TYPE, Base64.getDecoder().decode(it)) }
    }

    /** Answers the app's request for the SMS role as a user who accepts it. */
    fun acceptRole() {
        // Only the default SMS package changes, and no result goes back to the activity that
        // asked. On Android, the role dialog that the user accepts returns RESULT_OK to that
        // activity.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
    }

    /** Runs the main thread until it and the app's threads have been quiet for a while, or [done]. */
    fun settle(done: () -> Boolean = { false }) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15_000
        var quiet = 0
        while (System.currentTimeMillis() < end && quiet < 15) {
            looper.idle()
            if (done()) return
            quiet = if (looper.isIdle) quiet + 1 else 0
            Thread.sleep(20)
        }
    }

    /** Answers the screen's permission request as a user who allows all of it. */
    fun allow(activity: Activity) {
        val asked = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        settle()
    }

    /** Answers the document picker the activity last opened with [file], as a user who chose it. */
    fun pick(activity: Activity, file: File): Intent {
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The chosen file comes back as a file: Uri, where Android's document picker gives a
        // content: Uri with read access granted to the caller.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        return asked.intent
    }

    /** The first shown view of [type] that is [wanted], or null. */
    fun <T : View> find(root: View, type: Class<T>, wanted: (T) -> Boolean = { true }): T? = when {
        type.isInstance(root) && root.isShown && wanted(type.cast(root)) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type, wanted) }
        else -> null
    }

    /** The shown view whose text is [words], or null. */
    fun find(root: View, words: CharSequence): TextView? =
        find(root, TextView::class.java) { it.text.toString() == words.toString() }

    /** Taps the view showing [words] on the activity's screen. */
    fun tap(activity: Activity, words: CharSequence) {
        val view = find(activity.window.decorView, words) ?: error("nothing shows \"$words\"")
        // performClick runs only the found text view's own listener and sends no touch events, so
        // a click listener set on a parent, which a finger's tap would reach, is not run.
        view.performClick()
        settle()
    }

    /** Saves the activity's whole window, bar included, as target/<name>.png. */
    fun shot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target", "$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
