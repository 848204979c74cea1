/*
 * Carries message and email notification flags to one of two settings endpoints, each call running
 * on the IO scheduler and delivering its FetchResult on the main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Both flags default to null, so a caller can fill in only the flag it is changing.
 */
data class SettingBody(val message_on: Boolean? = null, val email_messages: Boolean? = null) {
    fun settingMessage(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.settingsMessage(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }

    fun settingEmail(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.settingsMail(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }
}
