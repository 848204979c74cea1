// Small stand-in written for this project: replaces the human check (a captcha service) that runs
// before a code is sent. No outside service is reached: the check passes at once and yields a new
// session id, which the app sends on and the stand-in server does not read.
package com.brilelia.sspaiandroid.utils

import android.app.Activity
import io.reactivex.Observable
import java.util.UUID

object AppUtils {

    /**
     * The callback gets 1 when the check passed, with the session id under "sessionID".
     */
    fun verifySessionId(activity: Activity, callback: (Int, Map<String, String>) -> Unit) {
        callback(1, mapOf("sessionID" to newSessionId()))
    }

    /**
     * Emits the session id once the check passed.
     */
    fun verifySessionId(activity: Activity): Observable<String> {
        return Observable.fromCallable { newSessionId() }
    }

    private fun newSessionId() = "session-" + UUID.randomUUID().toString()
}
