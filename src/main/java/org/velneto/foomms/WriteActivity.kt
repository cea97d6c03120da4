package org.velneto.foomms

import android.app.Activity
import android.os.Bundle

class WriteActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        Look.dress(this)
        super.onCreate(state)
    }
}
