/*
 * Builds and shows a dialog listing the actions for one talk, with the talk's name as its title.
 * Each action is a label and a callback, added to items in a fixed order. An action is only
 * offered when its inputs allow it: a non-null plain number, a known person, a fingerprint, or a
 * thread id. Work that changes the talk runs on a background thread. Its callback then runs on the
 * UI thread, and only while the activity is still alive.
 */
package org.velneto.foomms

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import kotlin.concurrent.thread

//The menu of actions on one talk, shown as a list titled with the talk's name.
//
//letIn, when given, is offered first.
object TalkMenu {

    fun show(
        activity: Activity,
        name: String,
        sender: String,
        person: Book.Person?,
        thread: Long?,
        tie: () -> Unit,
        refresh: () -> Unit,
        changed: () -> Unit,
        gone: () -> Unit,
        save: () -> Unit,
        letIn: (() -> Unit)? = null,
    ) {
        val plain = Phone.plain(sender)
        // The muted state is read once, when the menu is built, so the toggle below flips this
        // snapshot and not the state at tap time.
        val wasMuted = Marks.muted(activity, sender)

        val items = ArrayList<Pair<String, () -> Unit>>()
        // Looks up a label by resource id; the call item is added directly because its label is
        // formatted with the sender.
        fun add(label: Int, how: () -> Unit) { items.add(activity.getString(label) to how) }

        if (letIn != null) add(R.string.let_in, letIn)

        val dial = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", sender, null))
        // Calling is offered only when some installed app can handle the dial intent.
        if (plain != null && dial.resolveActivity(activity.packageManager) != null)
            items.add(activity.getString(R.string.call, sender) to {
                runCatching { activity.startActivity(dial) }
            })

        if (person != null)
            add(R.string.contact_show) {
                runCatching {
                    ContactsContract.QuickContact.showQuickContact(
                        activity, activity.window.decorView,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person.contact),
                        ContactsContract.QuickContact.MODE_LARGE, null)
                }
            }
        else if (plain != null)
            add(R.string.contact_add) {
                runCatching {
                    activity.startActivity(
                        Intent(Intent.ACTION_INSERT)
                            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                            .putExtra(ContactsContract.Intents.Insert.PHONE, sender))
                }
            }

        // A fingerprint means the person is bound to a certificate, so certificate actions replace
        // the tie action.
        val tied = person?.fingerprint
        if (tied != null) {
            add(R.string.cert_show) {
                // Any exception from starting the activity, for example when no app handles the
                // action, shows a no_provider message instead.
                if (runCatching {
                        activity.startActivity(
                            Intent("org.velneto.foodjis.action.SHOW_CERTIFICATE")
                                .setPackage(Provider.foodjis(activity)).putExtra("fingerprint", tied))
                    }.isFailure)
                    AlertDialog.Builder(activity)
                        .setMessage(R.string.no_provider)
                        .setPositiveButton(R.string.close, null).show()
            }
            add(R.string.cert_refresh, refresh)
            add(R.string.cert_forget) {
                // Errors from untie are swallowed, and changed() runs whether or not it worked.
                thread {
                    runCatching { Book.untie(activity, person.contact) }
                    activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) changed() }
                }
            }
        } else if (plain != null) {
            add(R.string.tie, tie)
        }

        // The label comes from the snapshot, so the item always offers the opposite of the state
        // when the menu opened.
        add(if (wasMuted) R.string.unmute else R.string.mute) {
            Marks.mute(activity, sender, !wasMuted)
            changed()
        }

        if (thread != null) add(R.string.backup_one, save)

        // Forgetting asks for confirmation first, naming the talk.
        if (thread != null) add(R.string.forget_talk) {
            AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.forget_talk_ask, name))
                .setPositiveButton(R.string.forget_yes) { _, _ ->
                    val who = thread
                    thread {
                        // On false, the message depends on Keep.ours: forget_failed when it is
                        // true, forget_not_ours otherwise.
                        val went = Keep.forgetAll(activity, who)
                        activity.runOnUiThread {
                            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                            if (went) gone()
                            else AlertDialog.Builder(activity)
                                .setMessage(
                                    if (Keep.ours(activity)) R.string.forget_failed
                                    else R.string.forget_not_ours)
                                .setPositiveButton(R.string.close, null).show()
                        }
                    }
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }

        // The tapped index maps back into items, so labels and actions must stay in the same
        // order.
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .show()
    }
}
