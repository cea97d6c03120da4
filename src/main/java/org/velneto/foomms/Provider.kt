package org.velneto.foomms

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.openintents.openpgp.IOpenPgpService2
import org.openintents.openpgp.OpenPgpError

/*
 * Talks to the OpenPGP service of Foodjis over its AIDL interface. Requests run
 * on a worker thread; answers are handed back on the main thread.
 */
class Provider(private val context: Context) {
    /** What came back for a request made with ask. */
    sealed interface Answer {
        /** The service succeeded; bytes is what it wrote to the output pipe. */
        class Done(val bytes: ByteArray, val says: Intent) : Answer

        /** The service needs the user; screen is what to show. */
        class Ask(val screen: PendingIntent) : Answer

        /** The request failed; says is the reason. */
        class Failed(val says: String) : Answer
    }

    /** Connection to the service once bound; null until the first request. */
    private var bond: ServiceConnection? = null
    /**
     * The bound service interface. It is null until onServiceConnected runs, and again after a
     * disconnect or close.
     */
    private var door: IOpenPgpService2? = null
    /** Requests waiting for the connection being made; each runs once when it comes. */
    private val waiting = mutableListOf<(IOpenPgpService2?) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** The service to bind to, if one is installed. */
    private fun whom(): ComponentName? = whom(context)

    /** Hands the bound service to then, binding first if needed; null if none can be bound. */
    private fun bound(then: (IOpenPgpService2?) -> Unit) {
        // An existing binding is reused, and then runs at once on the caller's thread.
        door?.also {
            then.invoke(it)
            return
        }
        // A bind already under way serves this request too.
        if (bond != null) return run { waiting += then }

        // If no Foodjis service is installed, then gets null without any bind attempt.
        val to = whom() ?: run {
            then.invoke(null)
            return
        }

        val link = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // Android calls this on the main thread, so the waiting requests run there.
                door = IOpenPgpService2.Stub.asInterface(binder)
                waiting.toList().also { waiting.clear() }.forEach { it.invoke(door) }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Let go, so that the service coming back runs no request again; rebind on the next request.
                close()
            }
        }

        // Kept so that close can unbind this connection.
        bond = link
        waiting += then

        // If bindService returns false, no callback will follow, so then is told there is no
        // service, and the next request binds again.
        if (!context.bindService(Intent(SERVICE).setComponent(to), link, Context.BIND_AUTO_CREATE)) {
            bond = null
            waiting.clear()
            then.invoke(null)
        }
    }

    /**
     * Sends request, with input fed to the service if given, and hands the
     * answer to then on the main thread.
     */
    fun ask(request: Intent, input: ByteArray?, then: (Answer) -> Unit) {
        // This changes the caller's intent, so every request carries the API version.
        request.putExtra(EXTRA_API_VERSION, API_VERSION)

        bound { door ->
            if (door == null)
                // Without a service the failure goes straight to then on the current thread
                // instead of being posted.
                return@bound then(Answer.Failed(
                    context.getString(R.string.no_provider)))

            thread {
                // Any exception, including a RemoteException from the service, becomes Failed. Its
                // class name is used when it has no message.
                val answer = runCatching { exchange(door, request, input) }
                    .getOrElse { Answer.Failed(it.message ?: it.toString()) }

                main.post { then(answer) }
            }
        }
    }

    /** Runs one request against the service and waits for it; not for the main thread. */
    private fun exchange(door: IOpenPgpService2, request: Intent, input: ByteArray?): Answer {
        // Each request gets its own pipe id.
        val id = pipes.incrementAndGet()
        val out = ByteArrayOutputStream()

        // The reader thread drains the service's output until the service closes its end. If no
        // pipe is given, out stays empty.
        val hear = door.createOutputPipe(id)?.let { pipe ->
            thread { ParcelFileDescriptor.AutoCloseInputStream(pipe).use { it.copyTo(out) } }
        }

        // The input goes through a pipe written from its own thread.
        val wire = input?.let { bytes ->
            ParcelFileDescriptor.createPipe().also { (_, how) ->
                thread { runCatching { ParcelFileDescriptor.AutoCloseOutputStream(how).use { it.write(bytes) } } }
            }
        }

        // Blocks until the service answers. The id ties this call to the output pipe made above.
        // Our end of the read side is no longer needed once the service has it, or has failed.
        val says = try { door.execute(request, wire?.get(0), id) } finally { wire?.get(0)?.close() }
        // Waits at most 20 s for the reader. After that, whatever has been read so far is
        // returned.
        hear?.join(TIMEOUT)

        // Without the library's class loader, the OpenPgpError parcel in the extras could not be
        // unparcelled.
        says.setExtrasClassLoader(OpenPgpError::class.java.classLoader)

        // A missing result code counts as an error.
        return when (says.getIntExtra(RESULT_CODE, RESULT_CODE_ERROR)) {
            RESULT_CODE_SUCCESS ->
                Answer.Done(out.toByteArray(), says)

            RESULT_CODE_USER_INTERACTION_REQUIRED ->
                says.getParcelableExtra<PendingIntent>(RESULT_INTENT)
                    ?.let { Answer.Ask(it) }
                    ?: Answer.Failed("a screen was announced and none was given")

            else -> {
                val err = says.getParcelableExtra<OpenPgpError>(RESULT_ERROR)

                // Falls back to "refused" when the service gives no OpenPgpError.
                Answer.Failed(err?.message ?: "refused")
            }
        }
    }

    /** Unbinds from the service. */
    fun close() {
        bond?.also {
            // unbindService throws if the connection was never bound or is already gone; that is
            // ignored here.
            runCatching { context.unbindService(it) }
        }

        bond = null
        // Clearing door makes the next ask bind again.
        door = null
    }

    companion object {
        const val API_VERSION = 12

        // Foodjis packages, release and development build.
        const val FOODJIS = "org.velneto.foodjis"
        const val FOODJIS_DEV = "org.velneto.foodjis.dev"

        const val EXTRA_SINGLE = "org.velneto.foodjis.extra.SINGLE"

        /**
         * This counter is shared by all Provider instances, so pipe ids never repeat within the
         * process.
         */
        private val pipes = AtomicInteger()

        /** How long to wait for the service's output after a request. */
        private const val TIMEOUT = 20_000L

        /** The installed Foodjis service to use, preferred package first; null if none. */
        fun whom(context: Context): ComponentName? {
            val prefer = preferred(context)

            // Only services from the preferred packages are kept. The one earliest in prefer wins,
            // so a dev build picks FOODJIS_DEV over FOODJIS.
            val service = context.packageManager.queryIntentServices(Intent(SERVICE), 0)
                .map(ResolveInfo::serviceInfo)
                .filter { it.packageName in prefer }
                .minByOrNull { prefer.indexOf(it.packageName) }

            return service?.let { ComponentName(it.packageName, it.name) }
        }

        /** Package of the service in use, or the preferred one if none is installed. */
        fun foodjis(context: Context): String = whom(context)?.packageName ?: preferred(context).first()

        // A dev build prefers the dev service.
        private fun preferred(context: Context) =
            if (context.packageName.endsWith(".dev")) listOf(FOODJIS_DEV, FOODJIS) else listOf(FOODJIS)

        /** Opens the store page of Foodjis, in the market app or else on the web. */
        fun install(context: Context) {
            // The store page is always the release package's, even for a dev build.
            runCatching {
                // If no app handles market:, startActivity throws and the web page is tried next.
                // A failure there is ignored.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$FOODJIS")))
            }.onFailure {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$FOODJIS")))
                }
            }
        }

        const val SERVICE = "org.openintents.openpgp.IOpenPgpService2"

        // Actions.
        const val GET_KEY_IDS = "org.openintents.openpgp.action.GET_KEY_IDS"
        const val GET_SIGN_KEY_ID = "org.openintents.openpgp.action.GET_SIGN_KEY_ID"
        const val SIGN = "org.openintents.openpgp.action.SIGN"
        const val ENCRYPT = "org.openintents.openpgp.action.ENCRYPT"
        const val SIGN_AND_ENCRYPT = "org.openintents.openpgp.action.SIGN_AND_ENCRYPT"
        const val DECRYPT_VERIFY = "org.openintents.openpgp.action.DECRYPT_VERIFY"

        // Results.
        const val RESULT_ERROR = "error"
        const val RESULT_CODE = "result_code"
        const val RESULT_SIGNATURE = "signature"
        const val RESULT_CODE_ERROR = 0
        const val RESULT_CODE_SUCCESS = 1
        const val RESULT_CODE_USER_INTERACTION_REQUIRED = 2
        const val RESULT_INTENT = "intent"

        // Request extras.
        const val EXTRA_REQUEST_ASCII_ARMOR = "ascii_armor"
        const val EXTRA_API_VERSION = "api_version"
        const val EXTRA_USER_IDS = "user_ids"
        const val EXTRA_KEY_IDS = "key_ids"
        const val EXTRA_SIGN_KEY_ID = "sign_key_id"
    }
}
