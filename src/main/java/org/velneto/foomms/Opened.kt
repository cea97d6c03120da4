/*
 * Holds decrypted words and signature results in memory, keyed by the armored text they came from,
 * together with the talks they were opened in and each talk's closing time. Every access takes the
 * object's monitor. Most reads sweep first, closing talks whose time is up and removing their
 * entries. Entries with thread -1 belong to no talk, so they outlast both sweeps and closeAll.
 */
package org.velneto.foomms

import android.content.Context

/**
 * What the provider opened, kept in memory only, and the talks that are open.
 *
 * A talk opens when a line of it is let in, and stays open for Conf.hold; when it closes, what was
 * opened in it is forgotten. What was only checked outside a talk (thread -1) is kept.
 */
object Opened {

    /** One opened message: its words, what its signature said, and who signed. */
    class Entry(
        val words: String,
        val said: Signer.Said,
        val verdict: Verdict,
        val keyId: Long?,
        val eid: String?,
        val thread: Long,
    )

    private class Talk(val label: String?, val number: String?, val until: Long)

    private val entries = HashMap<String, Entry>()
    private val talks = HashMap<Long, Talk>()

    /** Keeps what [armor] opened to; a [thread] of 0 or more opens that talk until now + Conf.hold. */
    fun keep(context: Context, armor: String, words: String, said: Signer.Said, verdict: Verdict,
             keyId: Long?, eid: String?, thread: Long) {
        /**
         * The number and contact name are looked up before the lock is taken, so provider queries
         * never hold it. A talk that is already open gets a fresh closing time.
         */
        val talk = if (thread < 0) null else {
            val number = runCatching { Store.number(context, thread) }.getOrNull()
            val label = number?.let { Book.who(context, it)?.name } ?: number
            // For example, a hold of 120 seconds closes the talk 120,000 ms from now.
            Talk(label, number, System.currentTimeMillis() + Conf.hold(context).seconds * 1000L)
        }
        synchronized(this) {
            // The same armor opened again replaces its entry.
            entries[armor] = Entry(words, said, verdict, keyId, eid, thread)
            talk?.let { talks[thread] = it }
        }
    }

    /** The kept entry for [armor], while its talk is open. */
    fun words(armor: String): Entry? = synchronized(this) {
        sweep()
        entries[armor]
    }

    /** The verdict kept for [armor], while its talk is open. */
    @Suppress("UNUSED_PARAMETER")
    fun verdict(context: Context, armor: String): Verdict? = words(armor)?.verdict

    /** The armor a message is judged by: one found in its opened words, else the envelope itself. */
    fun inner(armor: String): String {
        val within = words(armor)?.words?.let(Pgp::armorIn)
        // This follows nested armor while each layer has been opened. If A opened to words holding
        // B and B is open too, the result is B's innermost armor. It stops when a layer opens to
        // itself.
        return if (within == null || within == armor) armor else inner(within)
    }

    /** The open talk that closes last: its thread, its label and when it closes. */
    fun latest(): Triple<Long, String?, Long>? = synchronized(this) {
        sweep()
        talks.maxByOrNull { it.value.until }?.let { (thread, talk) -> Triple(thread, talk.label, talk.until) }
    }

    /** The number of an open talk. */
    fun number(thread: Long): String? = synchronized(this) { talks[thread]?.number }

    /** When [thread] closes, or null while it is shut. */
    fun until(thread: Long): Long? = synchronized(this) {
        sweep()
        talks[thread]?.until
    }

    fun anyOpen(): Boolean = synchronized(this) {
        sweep()
        talks.isNotEmpty()
    }

    /** Closes one talk now, forgetting what was opened in it. */
    fun close(thread: Long) = synchronized(this) {
        talks.remove(thread)
        entries.values.removeAll { it.thread == thread }
    }

    fun closeAll() = synchronized(this) {
        talks.clear()
        // Entries with thread -1 were not opened in a talk, so they stay.
        entries.values.removeAll { it.thread >= 0 }
    }

    /** Closes the talks whose time is up. */
    private fun sweep() {
        val now = System.currentTimeMillis()
        // filterValues builds a new map first, so close can remove from talks while the keys are
        // walked; close re-enters the monitor the caller already holds.
        talks.filterValues { it.until <= now }.keys.forEach { close(it) }
    }
}
