package org.velneto.foomms

import android.content.Context
import android.content.SharedPreferences

// Conf — the settings FooMMS keeps, by name, in its "configuration" preferences.
//
object Conf {

    // The most that "around" may be set to.
    const val MOST_AROUND = 10

    // The most pieces a text leaves in as SMS when MMS is not preferred.
    const val MOST_SMS = 5

    // What "around" is when it was never set.
    private const val USUAL_AROUND = 3

    /**
     * Stored under "before" and clamped on reading too, so a saved 15 reads as 10 and a saved -1
     * reads as 0.
     */
    fun around(context: Context) = kept(context).getInt("before", USUAL_AROUND).coerceIn(0, MOST_AROUND)

    fun around(context: Context, most: Int) {
        // Clamped before saving, so around(context, 12) keeps 10.
        kept(context).edit().putInt("before", most.coerceIn(0, MOST_AROUND)).apply()
    }

    // How FooMMS draws itself: always dark, as the system does, or always light.
    enum class Theme { DARK, SYSTEM, LIGHT }

    /**
     * Saved by constant name, so a missing or unknown name, such as one whose constant was
     * renamed, reads as SYSTEM.
     */
    fun theme(context: Context) =
        named(kept(context).getString("theme", null), Theme.SYSTEM)

    fun theme(context: Context, theme: Theme) {
        kept(context).edit().putString("theme", theme.name).apply()
    }

    // The holding times to choose from, in seconds.
    enum class Hold(val seconds: Int) {
        HALF_MINUTE(30),
        TWO_MINUTES(2 * 60),
        FIVE_MINUTES(5 * 60),
        FIFTEEN_MINUTES(15 * 60),
        HOUR(60 * 60),
        /**
         * For example, 4 * 60 * 60 = 14400 seconds.
         */
        FOUR_HOURS(4 * 60 * 60),
        TWELVE_HOURS(12 * 60 * 60);
    }

    /**
     * Falls back to FIVE_MINUTES when nothing is saved or the saved name matches no constant.
     */
    fun hold(context: Context) = named(kept(context).getString("hold", null), Hold.FIVE_MINUTES)

    fun hold(context: Context, hold: Hold) {
        kept(context).edit().putString("hold", hold.name).apply()
    }

    fun toMyself(context: Context) = kept(context).getBoolean("to_myself", true)

    fun toMyself(context: Context, on: Boolean) {
        kept(context).edit().putBoolean("to_myself", on).apply()
    }

    fun searchContacts(context: Context) = kept(context).getBoolean("search_contacts", true)

    fun searchContacts(context: Context, on: Boolean) {
        kept(context).edit().putBoolean("search_contacts", on).apply()
    }

    fun preferMms(context: Context) = kept(context).getBoolean("prefer_mms", false)

    fun preferMms(context: Context, on: Boolean) {
        kept(context).edit().putBoolean("prefer_mms", on).apply()
    }

    fun warnMms(context: Context) = kept(context).getBoolean("warn_mms", false)

    fun warnMms(context: Context, on: Boolean) {
        kept(context).edit().putBoolean("warn_mms", on).apply()
    }

    // Whether a text of this many pieces leaves as MMS: past one piece when MMS is preferred, past MOST_SMS otherwise.
    fun asMms(pieces: Int, prefer: Boolean) =
        if (prefer) pieces > 1 else pieces > MOST_SMS

    // The constant of T with this name, else otherwise.
    private inline fun <reified T : Enum<T>> named(name: String?, otherwise: T): T =
        enumValues<T>().firstOrNull { it.name == name } ?: otherwise

    /**
     * Every setting reads and writes this one private file; the writes use apply(), which saves in
     * the background.
     */
    private fun kept(context: Context): SharedPreferences =
        context.getSharedPreferences("configuration", Context.MODE_PRIVATE)
}
