package org.velneto.foomms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/** Told by the phone how a message went: says so, and moves a failed one to the failed box. */
class Sent : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val went = resultCode == Activity.RESULT_OK
        if (!went) intent.data?.let { Keep.failed(context, it) }
        Toast.makeText(context, if (went) R.string.sent else R.string.not_sent, Toast.LENGTH_SHORT).show()
    }
}
