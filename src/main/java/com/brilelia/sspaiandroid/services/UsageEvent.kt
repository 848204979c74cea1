/*
 * Gathers string parameters for one usage event and posts them, with the push registration id and
 * a fixed version, on the IO scheduler.
 */
package com.brilelia.sspaiandroid.services

import android.annotation.SuppressLint
import cn.jpush.android.api.JPushInterface
import com.brilelia.sspaiandroid.SSPApplication
import com.brilelia.sspaiandroid.services.network.EventBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO

class UsageEvent(val key: String, val url: String) {

    private val params: MutableMap<String, String> = mutableMapOf()

    /**
     * Returns this for chaining; a null value is stored as an empty string, and a repeated key
     * overwrites the earlier value.
     */
    fun add(key: String, value: String?): UsageEvent {

        if (value != null) {
            params[key] = value
        } else {
            params[key] = ""
        }

        return this
    }

    @SuppressLint("CheckResult")
    fun submit() {
        val registrationID = JPushInterface.getRegistrationID(SSPApplication.context)

        val body = EventBody(url, key, params, "1.1.35", registrationID)

        HttpClient.api.postEvent(body)
                .subscribeOnIO()
                .observeOnMain()
                .subscribe({
                    // Do nothing
                }, {
                    // Failures are only printed; the event is not retried.
                    it.printStackTrace()
                })
    }
}
