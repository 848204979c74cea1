/*
 * Builds one verification body and sends it to one of three code-sending endpoints. Each method
 * runs its request on the IO scheduler and passes the FetchResult<Unit> to its callback on the
 * main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Only session_id must be given, because national_area_id defaults to 1 and phone defaults to
 * null.
 */
data class VerifyBody(
    val national_area_id: Int = 1,
    val session_id: String,
    val phone: String? = null
) {
    /**
     * The same instance can be passed to any of these three endpoints, since they all take the
     * whole body unchanged.
     */
    fun sendRegisterCode(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.sendRegisterCode(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }

    fun sendUpdatePasswordCode(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.sendUpdatePasswordCode(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }

    fun sendBindPhoneCode(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.sendBindPhoneCode(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }

}
