/*
 * Request body that binds a phone number and hashed password to the social account given by
 * oauth_id, sent through socialBindMobile.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserResponse
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class SocialBindBody(
        val token: String,
        val phone: String,
        val national_area_id: Int,
        val hashed_password: String,
        val oauth_id: Int

) {
    /**
     * Runs on the IO scheduler; the callback gets the ApiUserResponse on the main thread.
     */
    fun send(callback: (ApiUserResponse) -> Unit) {
        // The data class instance itself is handed to the API call as the request body.
        HttpClient.api.socialBindMobile(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }
}
