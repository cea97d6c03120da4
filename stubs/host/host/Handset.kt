// Stand-in for the handset FooMMS runs on, over Robolectric (its host here): what a user does with
// the phone (grants, taps, waits) and a picture of the screen.
package host

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

object Handset {

    val app: Application get() = RuntimeEnvironment.getApplication()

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

    /** The shown view whose text is [words], or null. */
    fun find(root: View, words: CharSequence): View? = when {
        root is TextView && root.text.toString() == words.toString() && root.isShown -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), words) }
        else -> null
    }

    /** Taps the view showing [words] on the activity's screen. */
    fun tap(activity: Activity, words: CharSequence) {
        val view = find(activity.window.decorView, words) ?: error("nothing shows \"$words\"")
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
