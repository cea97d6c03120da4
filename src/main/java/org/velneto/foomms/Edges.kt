/*
 * Pads the content view by the union of system-bar and keyboard insets so nothing sits under them;
 * returning the insets unconsumed leaves them for child views.
 */
package org.velneto.foomms

import android.app.Activity
import android.view.View
import android.view.WindowInsets

/** Keeps a screen's content out from under the system bars and the keyboard. */
object Edges {

    fun fit(activity: Activity) {
        activity.findViewById<View>(android.R.id.content)?.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
    }
}
