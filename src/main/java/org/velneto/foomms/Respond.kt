package org.velneto.foomms

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlin.concurrent.thread

/** Answers a call with a message: sends the words it is handed to the number, as a talk sends them. */
class Respond : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, start: Int): Int {
        val number = intent?.data?.schemeSpecificPart?.substringBefore('?')
        val words = intent?.getStringExtra(Intent.EXTRA_TEXT)
        if (number.isNullOrBlank() || words.isNullOrBlank()) {
            stopSelf(start)
            return START_NOT_STICKY
        }
        thread {
            runCatching {
                if (Send.asMms(this, words, 0)) Send.mms(this, number, words, emptyList()) else Send.sms(this, number, words)
            }
            stopSelf(start)
        }
        return START_NOT_STICKY
    }
}
