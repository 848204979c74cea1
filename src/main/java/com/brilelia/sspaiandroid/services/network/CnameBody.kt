/*
 * Wraps a cname string and sends it as the body of the avatarPreUpload request.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.ApiPreloadResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class CnameBody(
    val cname: String
) {
    fun preUpload(callback: (ApiPreloadResult) -> Unit) {
        // Runs the request on the IO scheduler, then switches to the main thread before the
        // callback receives the ApiPreloadResult.
        HttpClient.api.avatarPreUpload(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSafely(callback)
    }
}
