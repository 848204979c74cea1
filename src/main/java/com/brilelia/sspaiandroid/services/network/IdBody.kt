/*
 * Sends one integer id as the request payload to three endpoints. Each method passes the instance
 * itself to HttpClient.api, subscribes on the IO scheduler and observes on the Android main
 * thread, so the callback runs on the UI thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class IdBody(val id: Int) {
        fun readNotification(callback: (FetchResult<Unit?>) -> Unit) {
            HttpClient.api.readNotification(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }

        /**
         * Here the callback gets the PayColumn model itself, not a FetchResult wrapper.
         */
        fun fetchPayColumnDetail(callback: (PayColumn) -> Unit) {
            HttpClient.api.fetchPayColumnDetail(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }

        fun unBindSocial(callback: (FetchResult<Unit?>?) -> Unit) {
            HttpClient.api.socialUnbind(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }
    }
