/*
 * Holds an email, a hashed password and a verify code, all optional, as one payload shared by
 * email update, password update and email login. Each method sends the instance itself through
 * HttpClient.api on the IO scheduler and delivers the result on the Android main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.ApiEmailLogin
import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class MailLoginBody(
    val email: String? = null,
    val hashed_password: String? = null,
    val verify_code: String? = null
) {
        fun updateEmail(callback: (FetchResult<Unit?>) -> Unit) {
            HttpClient.api.updateMail(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }

        fun updatePassword(callback: (FetchResult<Unit?>) -> Unit) {
            HttpClient.api.updatePassword(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }

        /**
         * Its callback receives an ApiEmailLogin response, while the two update methods get a
         * FetchResult.
         */
        fun mailLogin(callback: (ApiEmailLogin) -> Unit) {
            HttpClient.api.mailLogin(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }
    }
