/*
 * Two static helpers that write debug and error lines through android.util.Log. A null message is
 * logged as an empty string.
 */
package com.cymezo.photocollector.util

import android.util.Log

/**
 * Writes the app's log lines through android.util.Log.
 */
class Logger {
    companion object {
        fun log(tag: String, msg: String?, e: Throwable? = null) {
            Log.d(tag, msg ?: "", e)
        }

        fun error(tag: String, msg: String?, e: Throwable? = null) {
            Log.e(tag, msg ?: "", e)
        }
    }
}
