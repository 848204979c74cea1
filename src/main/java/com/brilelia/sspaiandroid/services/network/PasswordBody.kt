/*
 * Wraps a single hashed password for the password verification endpoint. The verify method runs
 * the request on the IO scheduler and hands the FetchResult to the callback on the Android main
 * thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class PasswordBody(val hashed_password: String) {
        fun verify(callback: (FetchResult<Unit?>) -> Unit) {
            HttpClient.api.verifyPsw(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }
    }
