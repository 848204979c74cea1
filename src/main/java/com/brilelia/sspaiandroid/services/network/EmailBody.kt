/*
 * Wraps an email address and posts it to one of two send-code endpoints; each request runs on the
 * IO scheduler and delivers its result on the main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class EmailBody(val email: String) {
    /**
     * Posts this body to updateMailSendCode; the callback gets a FetchResult carrying Unit.
     */
    fun sendUpdateCode(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.updateMailSendCode(this).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSafely(callback)
    }

    /**
     * Same pipeline as sendUpdateCode, but posts to sendMailVerifyCode.
     */
    fun sendVerifyCode(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.sendMailVerifyCode(this).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSafely(callback)
    }
}
