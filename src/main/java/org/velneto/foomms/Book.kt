/*
 * Links phone numbers to contacts in the handset's contacts provider, and stores a key address as
 * a website row on a contact. who looks a number up and, among the matching contacts, prefers one
 * with a website value that Fingerprint.of accepts. tie builds on that lookup: it finds or creates
 * a raw contact, deletes the old key rows, inserts the new address and then adds the card values
 * the contact lacks. untie deletes only the key rows, and find answers typed searches over phone
 * rows. Any failure in who, face or find yields null or an empty list, while exceptions in tie and
 * untie reach the caller.
 */
package org.velneto.foomms

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract

/**
 * The phone's own contact book.
 *
 * Keys live on the contact's website field, beside everything else the handset
 * already knows about them.
 */
object Book {

    /** A contact we recognized, and the pieces we may show or use. */
    class Person(val contact: Long, val name: String, val photo: Uri?, val fingerprint: String?)

    /** A phone number the user may have meant: a contact having one of its numbers. */
    class Found(val name: String, val number: String)

    /** Writes made so far. */
    @Volatile var written: Int = 0
        /**
         * Only tie and untie change this count.
         */
        private set

    fun face(context: Context, person: Person): Bitmap? {
        // The result is null when there is no thumbnail uri, when the stream cannot be opened,
        // when decoding fails, or when reading throws.
        val uri = person.photo ?: return null
        return runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }

    /**
     * The contact this number belongs to, if any.
     */
    fun who(context: Context, number: String): Person? = runCatching {
        // Uri.encode keeps the whole number, including characters such as '+', inside one path
        // segment.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        // A null cursor, or any exception such as a missing contacts permission, makes who return
        // null.
        val cursor = context.contentResolver.query(uri,
            arrayOf(ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME_PRIMARY,
                ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI),
            null, null, null) ?: return@runCatching null
        cursor.use { c ->
            // A number can belong to two people. When one of them has a key,
            // that is who we mean; otherwise the first is all we have.
            val found = ArrayList<Person>()
            while (c.moveToNext()) {
                val contact = c.getLong(0)
                // A contact can come back on several rows. Each one is kept once, so its website
                // rows are queried only once.
                if (found.any { it.contact == contact }) continue
                // A contact without a display name is shown by the number itself.
                val name = c.getString(1) ?: number
                val photo = c.getString(2)?.let(Uri::parse)
                found.add(Person(contact, name, photo, fingerprint(context, contact)))
            }
            // With rows for A (no key) then B (key), the result is B. With only A, the result is
            // A. With no rows, it is null.
            found.firstOrNull { it.fingerprint != null } ?: found.firstOrNull()
        }
    }.getOrNull()

    /** The fingerprint hanging off this contact, if any of its websites holds one. */
    private fun fingerprint(context: Context, contact: Long): String? =
        values(context, contact, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Website.URL).firstNotNullOfOrNull(Fingerprint::of)

    /**
     * Tie a key to a number: the contact we already know, or a new one.
     *
     * Whatever the card brings and the contact lacks is added beside the key.
     */
    fun tie(context: Context, number: String, card: Card, address: String) {
        // The count rises before any write, so a call that later throws is still counted.
        written++
        val existing = who(context, number)
        // A contact found by who gets rows on the first raw contact the query returns. Without
        // one, a local contact is made that holds the number and the card's name, or the number
        // when the card has no name.
        val raw = existing?.let { rawOf(context, it.contact) } ?: create(context, number, card.name ?: number)
        // Reads below go by aggregate contact id, so a new raw contact is mapped to its contact.
        // contactOf gives -1 when the raw contact is not found.
        val contact = existing?.contact ?: contactOf(context, raw)
        val resolver = context.contentResolver

        // Former keys go.
        for (old in values(context, contact, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.URL).filter { Fingerprint.of(it) != null }) {
            // Each delete matches contact, mime type and the exact URL, so website rows that are
            // not keys stay.
            resolver.delete(ContactsContract.Data.CONTENT_URI,
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.CommonDataKinds.Website.URL} = ?",
                arrayOf(contact.toString(), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, old))
        }

        // The key.
        insert(resolver, raw, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Website.URL, address) {
            // A custom type only carries meaning with a label. The address is stored as given, and
            // fingerprint() finds it later only if Fingerprint.of accepts it.
            put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)
            put(ContactsContract.CommonDataKinds.Website.LABEL, "PGP")
        }

        // What the card brings and the contact lacks is added; what it already
        // has is left alone.
        fun novel(mime: String, column: String, value: String, same: (String, String) -> Boolean = { a, b -> a == b }) =
            values(context, contact, mime, column).none { same(it, value) }

        for (email in card.emails)
            if (novel(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.ADDRESS, email) { a, b -> a.equals(b, ignoreCase = true) })
                insert(resolver, raw, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.ADDRESS, email) {
                    put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                }

        for (phone in card.phones) {
            // Card phones that Phone.plain maps to null are skipped.
            val bare = Phone.plain(phone) ?: continue
            // The number being tied is skipped, because the contact found by who, or the one just
            // created, already has it.
            if (Phone.same(bare, number)) continue
            // Numbers are compared with Phone.same rather than string equality.
            if (novel(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, bare, Phone::same))
                insert(resolver, raw, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, bare) {
                    put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                }
        }

        for (postal in card.addresses)
            // Postal addresses must match the stored formatted address exactly to count as
            // present.
            if (novel(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, postal))
                insert(resolver, raw, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, postal) {
                    put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER)
                }

        for (url in card.websites)
            // The key row is already inserted, so a card website equal to the key address is not
            // added a second time.
            if (novel(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Website.URL, url))
                insert(resolver, raw, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Website.URL, url) {
                    put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_OTHER)
                }

        for (note in card.notes)
            // Notes are compared exactly and stored without a type.
            if (novel(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Note.NOTE, note))
                insert(resolver, raw, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Note.NOTE, note)

        // A card's photo is added only where the contact has none of its own.
        val photo = card.photo
        // An existing contact's photo is judged by the thumbnail uri from the lookup. A newly
        // created contact has no existing entry, so a card photo is always added to it.
        if (photo != null && existing?.photo == null)
            resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, raw)
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
            })
    }

    /**
     * Collects the non-null values of one column across every data row of this mime type on the
     * contact, whichever raw contact holds them. The list is empty when the query returns null.
     */
    private fun values(context: Context, contact: Long, mime: String, column: String): List<String> {
        val out = ArrayList<String>()
        context.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf(column),
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(contact.toString(), mime), null)?.use { c -> while (c.moveToNext()) c.getString(0)?.let(out::add) }
        return out
    }

    /**
     * extra runs after the base columns are set, so it can add columns or replace them.
     */
    private fun insert(resolver: ContentResolver, raw: Long, mime: String, column: String, value: String, extra: ContentValues.() -> Unit = {}) {
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw)
            put(ContactsContract.Data.MIMETYPE, mime)
            put(column, value)
            extra()
        })
    }

    private fun rawOf(context: Context, contact: Long): Long? =
        context.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
            "${ContactsContract.RawContacts.CONTACT_ID} = ?", arrayOf(contact.toString()), null)?.use {
            // The first raw contact in cursor order is taken, or null when the contact has none.
            if (it.moveToFirst()) it.getLong(0) else null
        }

    private fun contactOf(context: Context, raw: Long): Long =
        context.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts.CONTACT_ID),
            "${ContactsContract.RawContacts._ID} = ?", arrayOf(raw.toString()), null)?.use {
            // -1 stands for a raw contact that could not be found.
            if (it.moveToFirst()) it.getLong(0) else null
        } ?: -1

    /** A new contact, saved locally — on the handset, not in any account. */
    private fun create(context: Context, number: String, name: String): Long {
        // Operation 0 inserts a raw contact with no account. Operations 1 and 2 take its new id
        // through the back-reference to index 0, adding a display name and a mobile number in the
        // same batch.
        val out = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build(),
        ))
        // out[0] is the raw contact insert, so the raw contact id is returned, not the aggregate
        // contact id.
        return ContentUris.parseId(out[0].uri!!)
    }

    /** Cut the keys carried on this contact. */
    fun untie(context: Context, contact: Long) {
        // Only website rows that Fingerprint.of accepts are removed, the same filter tie uses.
        for (old in values(context, contact, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.URL).filter { Fingerprint.of(it) != null })
            context.contentResolver.delete(ContactsContract.Data.CONTENT_URI,
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.CommonDataKinds.Website.URL} = ?",
                arrayOf(contact.toString(), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, old))
        // Here the count rises only after the deletes finish.
        written++
    }

    /**
     * Contacts matching what was typed, at most `most`, one entry per number.
     */
    fun find(context: Context, typed: String, most: Int = 30): List<Found> = runCatching {
        val query = typed.trim()
        // A blank or all-space query lists every phone row. Otherwise the provider's filter uri
        // matches names and numbers against the trimmed text.
        val uri = if (query.isBlank()) ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        else Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query))
        val out = ArrayList<Found>()
        // Rows come sorted by display name, so the cap keeps the first names alphabetically.
        context.contentResolver.query(uri, arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER), null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)?.use { c ->
            while (c.moveToNext() && out.size < most) {
                // Rows without a number are skipped.
                val number = c.getString(1) ?: continue
                // A number that Phone.same equates with one already kept is dropped, so each
                // number appears once under the first name seen. The loop stops once most entries
                // are kept.
                if (out.none { Phone.same(it.number, number) }) out.add(Found(c.getString(0) ?: number, number))
            }
        }
        // Any exception yields an empty list instead.
        out
    }.getOrDefault(emptyList())
}
