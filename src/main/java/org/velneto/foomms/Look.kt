/*
 * Supplies the theme choice and the few styled views every screen builds from, plus the colours
 * for verdicts and key validity. dress picks the theme from Conf and records it in dark. pale
 * reads dark, so tints follow the last screen dressed rather than the screen that asks. Every size
 * passes through dp, so layouts scale with screen density.
 */
package org.velneto.foomms

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * How the screens look: the theme, sizes, and the few views every screen builds from.
 */
object Look {

    /** Text and lines that stay in the background. */
    val MUTED = 0xFF8A8A99.toInt()

    /**
     * The accent colour, used for the text of small buttons.
     */
    val ORANGE = 0xFFF08C2E.toInt()

    /** Whether the last screen dressed was dressed dark. */
    @Volatile var dark = false
        private set

    /** Conf.theme, with SYSTEM following the night mode. */
    fun wantsDark(context: Context): Boolean = when (Conf.theme(context)) {
        Conf.Theme.DARK -> true
        Conf.Theme.LIGHT -> false
        // Only the night bits of uiMode are compared, so other mode flags do not change the
        // answer.
        Conf.Theme.SYSTEM -> context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /** Puts the wanted theme on, before super.onCreate builds anything with it. */
    fun dress(activity: Activity) {
        // dark is recorded here for pale to read later, and @Volatile makes the last write visible
        // from any thread.
        dark = wantsDark(activity)
        // setTheme has to run before super.onCreate to style both the window and the views built
        // in onCreate.
        activity.setTheme(if (dark) R.style.Pages_Dark else R.style.Pages)
    }

    /**
     * This rounds to the nearest pixel. For example, 16 dp at density 2.75 gives 44.0 + 0.5, which
     * truncates to 44, and 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    fun dp(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun words(context: Context, text: CharSequence, size: Float = 15f, dim: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size
            if (dim) setTextColor(MUTED)
        }

    /** A padded vertical column. */
    fun column(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val pad = dp(context, 16)
        setPadding(pad, pad, pad, pad)
    }

    fun button(context: Context, label: String, click: () -> Unit): Button = Button(context).apply {
        text = label
        isAllCaps = false
        setOnClickListener { click() }
    }

    /** The yellow bar of opened words: how long they stay open ([remaining]) and a button to close them. Hidden at first. */
    fun closing(context: Context, remaining: TextView, label: String, click: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val pad = dp(context, 12)
            setPadding(pad, pad / 3, pad, pad / 3)
            setBackgroundColor(pale(Verdict.YELLOW))
            visibility = View.GONE
            // Width 0 with weight 1 lets the remaining-time text take all the space left, which
            // pushes the button to the end.
            addView(remaining, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(small(context, label, click))
        }

    /** A low, borderless button in the accent colour. */
    fun small(context: Context, label: String, click: () -> Unit): Button =
        Button(context, null, android.R.attr.borderlessButtonStyle).apply {
            text = label
            isAllCaps = false
            textSize = 13f
            setTextColor(ORANGE)
            // TextView's minHeight and minWidth and View's minimum sizes are separate limits, so
            // both are cleared; the button is then just its text plus 6 dp of padding.
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            val pad = dp(context, 6)
            setPadding(pad, pad, pad, pad)
            setOnClickListener { click() }
        }

    fun icon(context: Context, drawable: Int, description: String, click: () -> Unit): View =
        ImageView(context).apply {
            setImageResource(drawable)
            contentDescription = description
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = dp(context, 8)
            setPadding(pad / 2, pad, pad / 2, pad)
            // The height is fixed at 40 dp and the width wraps; the side padding is half the top
            // and bottom padding.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 40))
            setOnClickListener { click() }
        }

    /** A round face of [size] dp: the picture, else a plain disc with the [letter] if given. */
    fun face(context: Context, size: Int, letter: String?, picture: Bitmap?): View {
        val side = dp(context, size)
        val face = if (picture != null) ImageView(context).apply {
            setImageBitmap(picture)
            scaleType = ImageView.ScaleType.CENTER_CROP
            outlineProvider = object : ViewOutlineProvider() {
                // The oval fills the view's bounds, and clipToOutline cuts the picture to it.
                override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
            }
            clipToOutline = true
        } else words(context, letter?.take(1)?.uppercase() ?: "", size / 2.5f).apply {
            // With no picture, the first letter is shown uppercased at size / 2.5 sp (size 40
            // gives 16 sp) on a MUTED background whose radius of half the side makes it a circle.
            // A null letter leaves the disc empty.
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            background = rounded(MUTED, side / 2)
        }
        face.layoutParams = ViewGroup.LayoutParams(side, side)
        return face
    }

    fun rounded(colour: Int, radius: Int): Drawable = GradientDrawable().apply {
        setColor(colour)
        cornerRadius = radius.toFloat()
    }

    /** The verdict's own colour, as the mark beside a talk. */
    fun colour(verdict: Verdict): Int = when (verdict) {
        Verdict.RED -> 0xFFD64545
        Verdict.YELLOW -> 0xFFE0A820
        Verdict.BLUE -> 0xFF3B7DD8
        Verdict.GREEN -> 0xFF2E9E5B
        Verdict.GREY -> 0xFF9A9AA6
    }.toInt()

    /** A background tint of the verdict that the theme's text stays readable on. */
    fun pale(verdict: Verdict): Int = if (dark) when (verdict) {
        // Which set of tints is used depends on dark from the last dress, not on the caller.
        Verdict.RED -> 0xFF4A2323
        Verdict.YELLOW -> 0xFF4A3D14
        Verdict.BLUE -> 0xFF1F3350
        Verdict.GREEN -> 0xFF1E3D2A
        Verdict.GREY -> 0xFF2E2E36
    }.toInt() else when (verdict) {
        Verdict.RED -> 0xFFFBE3E3
        Verdict.YELLOW -> 0xFFFFF3CC
        Verdict.BLUE -> 0xFFE1ECFA
        Verdict.GREEN -> 0xFFDFF3E6
        Verdict.GREY -> 0xFFEDEDF1
    }.toInt()

    /** A key's validity as Foodjis names it, as one coloured mark. */
    fun badge(validity: String): CharSequence {
        // Any other validity string, unknown ones included, gets the warning mark in red, and the
        // span colours the whole mark.
        val (mark, verdict) = when (validity) {
            "certified" -> "\u2714" to Verdict.GREEN
            "uncertified" -> "\u2714" to Verdict.YELLOW
            "expired" -> "\u231B" to Verdict.GREY
            "revoked" -> "\u2716" to Verdict.RED
            else -> "\u26A0" to Verdict.RED
        }
        return SpannableString(mark).apply { setSpan(ForegroundColorSpan(colour(verdict)), 0, length, 0) }
    }
}
