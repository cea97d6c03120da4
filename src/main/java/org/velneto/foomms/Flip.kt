package org.velneto.foomms

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

// Flip — a switch with a glyph before it and a caption after it. The caption shrinks to the width given rather than wrapping
// into a second line.
//
class Flip(context: Context, glyph: String, verb: Int, changed: () -> Unit) : LinearLayout(context) {

    private val mark = Look.words(context, glyph, 16f)
    private val word = Look.words(context, context.getString(verb), 14f).apply {
        maxLines = 1
        setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, TypedValue.COMPLEX_UNIT_SP)
    }
    private val switch = Switch(context).apply {
        // While show() sets the switch, showing is true, so a disabled switch shown off does not
        // overwrite wanted. changed() runs on every change, shown or clicked.
        setOnCheckedChangeListener { _, on -> if (!showing) wanted = on; changed() }
    }
    private var showing = false
    private var wanted = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(mark)
        addView(switch, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = Look.dp(context, 4); marginEnd = Look.dp(context, 4)
        })
        // A zero width with weight 1 gives the caption whatever width is left, which is the width
        // the text size shrinks to fit.
        addView(word, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // A tap anywhere on the row flips the switch, but only while it is enabled.
        setOnClickListener { if (switch.isEnabled) switch.toggle() }
    }

    // What it is set to, which is not quite what it displays: a disabled switch shows off.
    var isChecked: Boolean
        get() = wanted
        set(value) {
            wanted = value
            show()
        }

    private fun show() {
        showing = true
        // Disabled shows off without losing wanted, so enabling again shows the value that was
        // set.
        switch.isChecked = wanted && switch.isEnabled
        showing = false
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        switch.isEnabled = enabled
        show()
        // Glyph and caption fade to 0.38 opacity while disabled.
        mark.alpha = if (enabled) 1f else 0.38f
        word.alpha = if (enabled) 1f else 0.38f
    }
}
