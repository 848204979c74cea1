/*
 * Wraps a verification token and submits it to either the unbind or the reset-password code check;
 * both methods follow the same IO-to-main-thread flow and report a FetchResult<Unit>.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class TokenBody(val token: String) {
    fun unBindCodeVerify(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.unBindCodeVerify(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }

    /**
     * The same token body serves both checks; only the endpoint called differs.
     */
    fun resetPasswordCodeVerify(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.resetPasswordCodeVerify(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }
}
