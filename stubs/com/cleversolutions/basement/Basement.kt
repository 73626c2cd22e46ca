// Stand-in for the mediation host's com.cleversolutions.basement package: only what the adapter calls.
package com.cleversolutions.basement

import android.os.Handler
import android.os.Looper

object CASHandler {
    private val main = Handler(Looper.getMainLooper())

    fun post(action: Runnable) {
        main.post(action)
    }
}
