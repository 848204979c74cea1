/*
 * Writes error-level log lines, all under the single tag SSP.
 */
package com.brilelia.sspaiandroid.manager

import android.util.Log

/**
 * Log
 */
object L {
    private const val TAG = "SSP"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
