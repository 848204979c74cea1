/*
 * Pairs a phone number and national area id with an optional hashed password and token as the
 * payload for phone login and phone binding. Both calls run on the IO scheduler and report back on
 * the Android main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserResponse
import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class MobileLoginBody(
    val phone: String,
    val national_area_id: Int,
    val hashed_password: String? = null,
    val token: String? = null
) {
        /**
         * The callback receives an ApiUserResponse instead of a FetchResult.
         */
        fun sendLogin(callback: (ApiUserResponse) -> Unit) {
            HttpClient.api.phoneLogin(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }

        fun bindMobile(callback: (FetchResult<Unit?>) -> Unit) {
                HttpClient.api.bindMobile(this).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeSafely(callback)
        }
    }
