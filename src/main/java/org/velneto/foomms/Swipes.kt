package org.velneto.foomms

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs

/**
 * Swipe the paper away: a fast swipe down from the top leaves the paper, going home; a fast swipe
 * up at the bottom turns to the paper below it in the column. [Watcher] is fed the touches, and the
 * foot door does the same turn on a tap.
 */
object Swipes {

    /**
     * Both are in dp and scaled by density on each fling: at density 2, 144 px of travel at 360 px
     * per second.
     */
    private const val TRAVEL_DP  = 72f   // the swipe must travel at least this far, and mostly straight
    private const val SPEED_DP   = 180f  // ... and be this fast (dp per second)

    fun watch(activity: Activity): Watcher = Watcher(activity)

    /** Watches one paper's touches for the swipe gestures. */
    class Watcher(private val activity: Activity) {
        private val density = activity.resources.displayMetrics.density
        private var fromTop = false
        private var fired = false

        private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Decided at the down: a touch above the content area (the bars), or on a page
                // scrolled to its top, may start a leave swipe.
                fromTop = e.rawY < contentTop() || nothingAbove(activity)
                return true
            }
            override fun onFling(from: MotionEvent?, to: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Without the down event there is no start point to measure from.
                if (from == null) return false
                val dy = to.y - from.y; val dx = to.x - from.x
                val travel = TRAVEL_DP * density; val speed = SPEED_DP * density
                // dy over twice |dx| keeps the swipe within about 27 degrees of vertical.
                if (dy > travel && dy > abs(dx) * 2 && velocityY > speed && fromTop) {
                    fired = leave(activity)
                    return fired
                }
                // Up: over to the paper below, only when there is one and nothing is left to scroll down to.
                if (dy < -travel && -dy > 2 * abs(dx) && velocityY < -speed &&
                    below(activity) != null && nothingBelow(activity)) {
                    fired = down(activity)
                    return fired
                }
                return false
            }
        })

        /** Feed every touch; true once a gesture fired, after which the caller steps aside. */
        fun feed(event: MotionEvent): Boolean {
            // Cleared at each new gesture and left true for the rest of it, so the caller keeps
            // stepping aside until the finger lifts.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) fired = false
            detector.onTouchEvent(event)
            return fired
        }

        private fun contentTop(): Int {
            val at = IntArray(2)
            activity.findViewById<View>(android.R.id.content)?.getLocationOnScreen(at)
            // Stays 0 when the content view is missing, so only the scroll test can then mark a
            // touch as from the top.
            return at[1]
        }
    }

    /** True when nothing in the activity can scroll upward: it sits at its own top (or holds none). */
    fun nothingAbove(activity: Activity): Boolean = !activity.window.decorView.scrolls(-1)
    private fun nothingBelow(activity: Activity): Boolean = !activity.window.decorView.scrolls(1)

    private fun View.scrolls(direction: Int): Boolean {
        // Only ScrollView and AbsListView count as scrollable; any other view is searched through
        // its children. -1 is up, 1 is down.
        if ((this is ScrollView || this is AbsListView) && canScrollVertically(direction)) return true
        return (this as? ViewGroup)?.let { g -> (0 until g.childCount).any { g.getChildAt(it).scrolls(direction) } } == true
    }

    /** Shut the paper and leave it going home. The main paper never leaves; a sub-paper that is the
     *  task's root starts it. True when it left. */
    fun leave(activity: Activity): Boolean {
        if (activity is MainActivity) return false
        // Started before finishing, so a root page does not close its task and the user still
        // lands on the main page.
        if (activity.isTaskRoot) activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
        // Must follow finish: no enter animation, and the leaving page slides down.
        activity.overridePendingTransition(0, R.anim.slide_out_down)
        return true
    }

    private val COLUMN = listOf(ConfActivity::class.java, AboutActivity::class.java, ChangelogActivity::class.java)

    /** The paper, if any, that an up swipe turns to from this one: the next in the column, wrapping at
     *  the end (Changelog brings Conf). Only the sub-papers have it. */
    fun below(activity: Activity): Class<out Activity>? {
        val i = COLUMN.indexOf(activity.javaClass)
        // Wraps around: from Changelog (index 2), (2 + 1) % 3 gives 0, which is Conf.
        return if (i < 0) null else COLUMN[(i + 1) % COLUMN.size]
    }

    /** Turn to the paper below this one in the column, sliding it up from the edge. False if there
     *  is none. */
    fun down(activity: Activity): Boolean {
        val next = below(activity) ?: return false
        val options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_up, R.anim.slide_out_up)
        activity.startActivity(Intent(activity, next)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), options.toBundle())
        return true
    }

    /** The paper's foot door: a thin line with the label under it; tapping it turns to the paper
     *  below. */
    fun door(activity: Activity, label: CharSequence): View {
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(View(activity).apply { setBackgroundColor(Look.MUTED) },
            LinearLayout.LayoutParams(MATCH_PARENT, 1))
        val handle = TextView(activity).apply {
            text = "\u2304  $label  \u2304"
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Look.ORANGE)
            setPadding(0, Look.dp(activity, 4), 0, Look.dp(activity, 8))
            setOnClickListener { down(activity) }
        }
        column.addView(handle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return column
    }

    /** The content and the door as one page: the content takes every spare pixel and the door sits
     *  at the foot. */
    fun under(activity: Activity, content: View, label: CharSequence): View {
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)) // 0 height + weight: fill what is left above the door
        column.addView(door(activity, label))
        return column
    }
}
