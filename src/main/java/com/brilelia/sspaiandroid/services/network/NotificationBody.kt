/*
 * Sends a series id with a notification on/off boolean to the changeNotificationColumn endpoint,
 * running the request on the IO scheduler and calling back on the Android main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class NotificationBody(val series_id: Int, val notification: Boolean) {
        fun send(callback: (FetchResult<Unit?>) -> Unit) {
            HttpClient.api.changeNotificationColumn(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }
    }
