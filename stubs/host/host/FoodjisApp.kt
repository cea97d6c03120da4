// Stand-in for Foodjis, the OpenPGP provider app FooMMS talks to, which can't be had here: its OpenPGP
// service (the binder Provider binds by its action) and its directory provider
// (content://org.velneto.foodjis.directory/cert|avatar|vcard|address/<fingerprint or key id>). The
// cryptography is Bouncy Castle's; the keys are made when it starts, the same each time.
package host

import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPOnePassSignatureList
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator
import org.bouncycastle.util.encoders.Hex
import org.openintents.openpgp.IOpenPgpService2
import org.openintents.openpgp.OpenPgpError
import org.openintents.openpgp.OpenPgpSignatureResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

object FoodjisApp {

    const val PACKAGE = "org.velneto.foodjis"
    const val SERVER = "https://keys.foodjis.example"

    // When the keys were made: 2026-01-01.
    private val MADE = Date(1767225600000L)

    /** One person's key pair: a signing primary key and an encryption subkey, with their card. */
    class Key(val secret: PGPSecretKeyRing, var public: PGPPublicKeyRing, var card: String) {
        val id: Long get() = public.publicKey.keyID
        val fingerprint: String get() = Hex.toHexString(public.publicKey.fingerprint).uppercase()
        val userIds: List<String> get() = public.publicKey.userIDs.asSequence().toList()
        val address: String get() = "$SERVER/pks/lookup?op=get&search=0x$fingerprint"
    }

    /** The keys Foodjis holds, by first name in lower case: the user's own ("me") and the contacts'. */
    val held = LinkedHashMap<String, Key>()

    /** Keys of people Foodjis has never met. */
    val strangers = HashMap<String, Key>()

    val me: Key get() = held.getValue("me")

    /** Whether the user's secret key waits to be unlocked on a screen of Foodjis. */
    @Volatile var locked = false

    /** Whether the directory refuses to answer FooMMS. */
    @Volatile var refusing = false

    /** Makes the keys and puts the service and the directory on the handset. */
    fun install() {
        held.clear()
        strangers.clear()
        locked = false
        refusing = false
        held["me"] = key("Me <me@example.org>", "TEL:+44 7700 900000")
        held["ann"] = key("Ann Lee <ann@example.org>", "TEL:+44 7700 900123")
        held["ben"] = key("Ben Carter <ben@example.org>",
            "TEL:+44 7700 900456\r\nTEL;TYPE=work:+44 7700 900457\r\nPHOTO;ENCODING=b:" + java.util.Base64.getEncoder()
                .encodeToString(face("BEN")))
        held["cleo"] = key("Cleo Diaz <cleo@example.org>", "TEL:+1 555 0100", expires = 30L * 24 * 3600)
        held["dan"] = key("Dan Ford <dan@example.org>", "TEL:+44 7700 900777")
        strangers["eve"] = key("Eve Stone <eve@example.org>", "TEL:+44 7700 900888")
        certify(held.getValue("ann"))
        revoke(held.getValue("dan"))
        held.getValue("ann").let { it.card += "\r\nKEY:${it.address}" }

        val app = Handset.app
        val service = ComponentName(PACKAGE, "$PACKAGE.OpenPgpService")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(SERVICE))
        }
        shadowOf(app).setComponentNameAndServiceForBindService(service, Service)
        Robolectric.buildContentProvider(Directory::class.java).create(ProviderInfo().apply {
            authority = "$PACKAGE.directory"
            name = Directory::class.java.name
        })
    }

    /** The service's process dies and comes back: every connection hears it, and those still bound are connected again. */
    fun restart() {
        val service = ComponentName(PACKAGE, "$PACKAGE.OpenPgpService")
        // Both callbacks run at once, on the calling thread, and the service comes back as the
        // very same object; on Android they arrive on the main thread, and the reconnection comes
        // only once the service's process has started again.
        shadowOf(Handset.app).boundServiceConnections.toList().forEach { it.onServiceDisconnected(service) }
        shadowOf(Handset.app).boundServiceConnections.toList().forEach { it.onServiceConnected(service, Service) }
    }

    /** A key made from its user id alone, so that every start makes the same one. */
    private fun key(userId: String, phones: String, expires: Long = 0): Key {
        fun seed(use: String) = MessageDigest.getInstance("SHA-256").digest("$use:$userId".toByteArray())
        val signing = Ed25519PrivateKeyParameters(seed("sign"))
        val primary = BcPGPKeyPair(PublicKeyAlgorithmTags.EDDSA_LEGACY,
            AsymmetricCipherKeyPair(signing.generatePublicKey(), signing), MADE)
        val locking = X25519PrivateKeyParameters(seed("lock"))
        val sub = BcPGPKeyPair(PublicKeyAlgorithmTags.ECDH, AsymmetricCipherKeyPair(locking.generatePublicKey(), locking), MADE)
        val self = PGPSignatureSubpacketGenerator().apply {
            setKeyFlags(false, KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA)
            setSignatureCreationTime(false, MADE)
            if (expires > 0) setKeyExpirationTime(false, expires)
        }
        val rings = PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, primary, userId,
            BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), self.generate(), null,
            BcPGPContentSignerBuilder(primary.publicKey.algorithm, HashAlgorithmTags.SHA256), null)
        rings.addSubKey(sub, PGPSignatureSubpacketGenerator().apply {
            setKeyFlags(false, KeyFlags.ENCRYPT_COMMS or KeyFlags.ENCRYPT_STORAGE)
            setSignatureCreationTime(false, MADE)
        }.generate(), null)
        val name = userId.substringBefore(" <")
        val email = userId.substringAfter('<').substringBefore('>')
        return Key(rings.generateSecretKeyRing(), rings.generatePublicKeyRing(),
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:$name\r\nEMAIL:$email\r\n$phones")
    }

    private fun signer(key: Key, type: Int): PGPSignatureGenerator {
        val private = key.secret.secretKey.extractPrivateKey(null)
        return PGPSignatureGenerator(BcPGPContentSignerBuilder(key.public.publicKey.algorithm, HashAlgorithmTags.SHA256),
            key.public.publicKey).apply {
            init(type, private)
            setHashedSubpackets(PGPSignatureSubpacketGenerator().apply {
                setSignatureCreationTime(false, Date())
                setIssuerFingerprint(false, key.public.publicKey)
            }.generate())
        }
    }

    /** The user certifies the key's user id. */
    private fun certify(key: Key) {
        val userId = key.userIds.first()
        val signature = signer(me, PGPSignature.DEFAULT_CERTIFICATION).generateCertification(userId, key.public.publicKey)
        key.public = PGPPublicKeyRing.insertPublicKey(key.public,
            PGPPublicKey.addCertification(key.public.publicKey, userId, signature))
    }

    /** The key's owner revokes it. */
    private fun revoke(key: Key) {
        val signature = signer(key, PGPSignature.KEY_REVOCATION).generateCertification(key.public.publicKey)
        key.public = PGPPublicKeyRing.insertPublicKey(key.public,
            PGPPublicKey.addCertification(key.public.publicKey, signature))
    }

    /** What Foodjis says of a key: revoked, expired, certified (by the user, or the user's own), or uncertified. */
    fun validity(key: Key): String {
        val primary = key.public.publicKey
        return when {
            primary.hasRevocation() -> "revoked"
            primary.validSeconds > 0 && primary.creationTime.time + primary.validSeconds * 1000 < System.currentTimeMillis() -> "expired"
            key === me || primary.userIDs.asSequence().any { userId ->
                primary.getSignaturesForID(userId).asSequence().any { signature ->
                    signature.keyID == me.id && runCatching {
                        signature.init(BcPGPContentVerifierBuilderProvider(), me.public.publicKey)
                        signature.verifyCertification(userId, primary)
                    }.getOrDefault(false)
                }
            } -> "certified"
            else -> "uncertified"
        }
    }

    /** The held key whose fingerprint, or whose primary or subkey id in 16 hex digits, is [wanted]. */
    fun find(wanted: String): Key? = held.values.firstOrNull { key ->
        key.fingerprint.equals(wanted, true) ||
            key.public.publicKeys.asSequence().any { "%016X".format(it.keyID).equals(wanted, true) }
    }

    /** A message of [words] as [from] writes it: signed by [from] when given, locked to [to] when given. */
    fun write(words: String, from: Key?, to: List<Key>, armor: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        val armored: OutputStream = if (armor) ArmoredOutputStream.builder().clearHeaders().build(out) else out
        val inner = if (to.isEmpty()) armored else PGPEncryptedDataGenerator(
            BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                .setSecureRandom(SecureRandom())).apply {
            for (key in to) addMethod(BcPublicKeyKeyEncryptionMethodGenerator(
                key.public.publicKeys.asSequence().first { it.isEncryptionKey }))
        }.open(armored, ByteArray(1 shl 12))
        val bytes = words.toByteArray()
        val signature = from?.let { signer(it, PGPSignature.BINARY_DOCUMENT) }
        signature?.generateOnePassVersion(false)?.encode(inner)
        PGPLiteralDataGenerator().open(inner, PGPLiteralData.UTF8, "", bytes.size.toLong(), Date()).use { it.write(bytes) }
        signature?.apply { update(bytes) }?.generate()?.encode(inner)
        if (inner !== armored) inner.close()
        armored.close()
        return out.toByteArray()
    }

    /** What a message opens to, and what its signature says. */
    class Opened(val words: ByteArray, val signature: OpenPgpSignatureResult)

    /** Opens a message with the user's own key, and checks its signature against the keys held. */
    fun open(message: ByteArray): Opened {
        var objects = BcPGPObjectFactory(PGPUtil.getDecoderStream(message.inputStream()))
        var next = objects.nextObject()
        var sealed: PGPPublicKeyEncryptedData? = null
        if (next is PGPEncryptedDataList) {
            sealed = next.encryptedDataObjects.asSequence().filterIsInstance<PGPPublicKeyEncryptedData>()
                .firstOrNull { me.secret.getSecretKey(it.keyID) != null }
                ?: error("the message is not locked to your key")
            val private = me.secret.getSecretKey(sealed.keyID).extractPrivateKey(null)
            objects = BcPGPObjectFactory(sealed.getDataStream(BcPublicKeyDataDecryptorFactory(private)))
            next = objects.nextObject()
        }
        val passes = next as? PGPOnePassSignatureList
        if (passes != null) next = objects.nextObject()
        val words = (next as? PGPLiteralData ?: error("no message inside")).inputStream.readBytes()
        val signatures = passes?.let { objects.nextObject() as PGPSignatureList }
        // The integrity check reads to the end, so it comes after the signature.
        if (sealed != null && sealed.isIntegrityProtected && !sealed.verify()) error("the message was changed on its way")
        val pass = passes?.get(0) ?: return Opened(words, OpenPgpSignatureResult(
            OpenPgpSignatureResult.RESULT_NO_SIGNATURE, null, emptyList(), 0))
        val signer = find("%016X".format(pass.keyID)) ?: return Opened(words, OpenPgpSignatureResult(
            OpenPgpSignatureResult.RESULT_KEY_MISSING, null, emptyList(), pass.keyID))
        pass.init(BcPGPContentVerifierBuilderProvider(), signer.public.getPublicKey(pass.keyID))
        pass.update(words)
        val result = when {
            !pass.verify(signatures!![0]) -> OpenPgpSignatureResult.RESULT_INVALID_SIGNATURE
            validity(signer) == "certified" -> OpenPgpSignatureResult.RESULT_VALID_KEY_CONFIRMED
            else -> OpenPgpSignatureResult.RESULT_VALID_KEY_UNCONFIRMED
        }
        return Opened(words, OpenPgpSignatureResult(result, signer.userIds.first(), signer.userIds, signer.id))
    }

    /** A painted face: a square of a colour drawn from [seed]. */
    fun face(seed: String): ByteArray {
        val colour = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        val picture = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        picture.eraseColor(android.graphics.Color.rgb(colour[0].toInt() and 0xFF, colour[1].toInt() and 0xFF, colour[2].toInt() and 0xFF))
        return ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    // The OpenPGP service's protocol: its actions, extras and result codes.
    private const val SERVICE = "org.openintents.openpgp.IOpenPgpService2"
    private const val ACTIONS = "org.openintents.openpgp.action."
    private const val RESULT_CODE = "result_code"
    private const val ERROR = 0
    private const val SUCCESS = 1
    private const val ASK = 2

    /** The OpenPGP service, as Provider binds it. */
    private object Service : IOpenPgpService2.Stub() {

        private val pipes = ConcurrentHashMap<Int, ParcelFileDescriptor>()

        override fun createOutputPipe(pipeId: Int): ParcelFileDescriptor {
            val (read, write) = ParcelFileDescriptor.createPipe()
            pipes[pipeId] = write
            return read
        }

        /**
         * The api_version extra, which the OpenPGP API's client puts on every request, is never
         * read here, so a request of any version is served.
         */
        override fun execute(data: Intent, input: ParcelFileDescriptor?, pipeId: Int): Intent {
            val bytes = input?.let { ParcelFileDescriptor.AutoCloseInputStream(it).use { s -> s.readBytes() } }
            var output: ByteArray? = null
            val says = runCatching {
                // Only DECRYPT_VERIFY, ENCRYPT, SIGN_AND_ENCRYPT, SIGN and GET_SIGN_KEY_ID are
                // answered; other actions of the OpenPGP API, such as GET_KEY_IDS, GET_KEY or
                // DETACHED_SIGN, end in an error result here.
                val action = data.action?.removePrefix(ACTIONS)
                val secret = action != "ENCRYPT" && action != "GET_SIGN_KEY_ID" &&
                    (action != "DECRYPT_VERIFY" || bytes != null && isLocked(bytes))
                if (secret && locked) Intent().putExtra(RESULT_CODE, ASK).putExtra("intent", PendingIntent.getActivity(
                    Handset.app, 0, Intent("$PACKAGE.action.UNLOCK").setPackage(PACKAGE), PendingIntent.FLAG_IMMUTABLE))
                else when (action) {
                    "DECRYPT_VERIFY" -> open(bytes ?: error("nothing to open")).let {
                        output = it.words
                        Intent().putExtra(RESULT_CODE, SUCCESS).putExtra("signature", it.signature)
                    }
                    "ENCRYPT", "SIGN_AND_ENCRYPT", "SIGN" -> {
                        // Recipients come only from key_ids; the OpenPGP API's user_ids extra,
                        // which a provider resolves by email address, is ignored here, so a
                        // request naming only addresses fails with nobody to lock to.
                        val to = if (action == "SIGN") emptyList() else (data.getLongArrayExtra("key_ids") ?: LongArray(0))
                            .map { find("%016X".format(it)) ?: error("no key 0x%016X".format(it)) }.ifEmpty { error("nobody to lock to") }
                        val from = if (action == "ENCRYPT") null else
                            find("%016X".format(data.getLongExtra("sign_key_id", 0))).takeIf { it === me } ?: error("no secret key to sign with")
                        output = write(String(bytes ?: ByteArray(0)), from, to, data.getBooleanExtra("ascii_armor", false))
                        Intent().putExtra(RESULT_CODE, SUCCESS)
                    }
                    "GET_SIGN_KEY_ID" -> Intent().putExtra(RESULT_CODE, SUCCESS).putExtra("sign_key_id", me.id)
                    else -> error("no such action: ${data.action}")
                }
            }.getOrElse { Intent().putExtra(RESULT_CODE, ERROR).putExtra("error", OpenPgpError(it.message ?: it.toString())) }
            pipes.remove(pipeId)?.let { pipe -> ParcelFileDescriptor.AutoCloseOutputStream(pipe).use { s -> output?.let(s::write) } }
            return says
        }

        private fun isLocked(message: ByteArray) =
            BcPGPObjectFactory(PGPUtil.getDecoderStream(message.inputStream())).nextObject() is PGPEncryptedDataList
    }

    /** The directory: what Foodjis knows of a key, asked by fingerprint or key id. */
    class Directory : ContentProvider() {

        override fun onCreate() = true

        private fun asked(uri: Uri): Pair<String, Key?> {
            if (refusing) throw SecurityException("Foodjis does not answer this app")
            val (what, wanted) = uri.pathSegments.let { it[0] to it.getOrElse(1) { "" } }
            return what to find(wanted)
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           args: Array<out String>?, sort: String?): Cursor? {
            val (what, key) = asked(uri)
            return when (what) {
                "cert" -> MatrixCursor(arrayOf("fingerprint", "name", "eid", "validity", "self", "user_ids")).apply {
                    if (key != null) addRow(arrayOf<Any?>(key.fingerprint, key.userIds.first().substringBefore(" <"), null,
                        validity(key), if (key === me) 1 else 0, key.userIds.joinToString("\n")))
                }
                "address" -> MatrixCursor(arrayOf("address")).apply { if (key != null) addRow(arrayOf(key.address)) }
                else -> null
            }
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
            val (what, key) = asked(uri)
            val bytes = when (what) {
                "avatar" -> key?.let { face(it.fingerprint) }
                "vcard" -> key?.let { "${it.card}\r\nEND:VCARD\r\n".toByteArray() }
                else -> null
            } ?: return null
            val (read, write) = ParcelFileDescriptor.createPipe()
            Thread { ParcelFileDescriptor.AutoCloseOutputStream(write).use { it.write(bytes) } }.start()
            return read
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }
}
