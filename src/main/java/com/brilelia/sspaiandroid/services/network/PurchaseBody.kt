/*
 * Purchase order body that posts itself via purchaseOrderInsert, doing the call on the IO
 * scheduler and calling back on the main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The android_type default compares two different string literals, so it is null unless a value is
 * passed.
 */
data class PurchaseBody(val id: Int, val pay_type: Int, val coupon_id: Int?, val android_type: String? = if ("release" == "play") "google_play" else null) {
    fun send(callback: (FetchResult<Any>) -> Unit) {
        HttpClient.api.purchaseOrderInsert(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }
}
