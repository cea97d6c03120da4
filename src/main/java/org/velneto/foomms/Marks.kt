package org.velneto.foomms

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-sender marks the app keeps in its own preferences -- today only
 * muting.
 */
object Marks {

    private const val MUTED = "muted"   // preference key holding the muted senders

    /**
     * A null sender is never muted; stored names need only match by same, not exactly.
     */
    fun muted(context: Context, sender: String?): Boolean =
        sender != null && kept(context).getStringSet(MUTED, emptySet())
            .orEmpty().any { same(it, sender) }

    /** Removes any stored form of [sender], then stores it trimmed if [on]. */
    fun mute(context: Context, sender: String, on: Boolean) {
        // Editing a copy of the stored set; dropping every entry that counts as this sender keeps
        // differently written forms from piling up.
        val now = kept(context).getStringSet(MUTED, emptySet()).orEmpty()
            .filterNot { same(it, sender) }.toMutableSet()
        if (on) now.add(sender.trim())
        kept(context).edit().putStringSet(MUTED, now).apply()
    }

    /** Two names are one when they are the same number, dialled differently
     *  or written down differently, or when they match ignoring case and
     *  surrounding blanks. */
    internal fun same(a: String, b: String): Boolean =
        Phone.same(a, b) || a.trim().equals(b.trim(), ignoreCase = true)

    private fun kept(context: Context): SharedPreferences =
        context.getSharedPreferences("senders", Context.MODE_PRIVATE)
}
