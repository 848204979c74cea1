/*
 * Carries profile fields that are sent as one body to HttpClient.api.userProfileUpdate, with the
 * request run on the IO scheduler and the result delivered on the main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * avatarId is the only var, so it can be changed on an existing instance before update sends it.
 */
data class UserInfoBody(
    val nickname: String,
    val occupation: String,
    val province: String,
    val city: String,
    val bio: String,
    val avatar: String,
    var avatarId: Int
) {
    fun update(callback: (FetchResult<Unit>) -> Unit) {
        HttpClient.api.userProfileUpdate(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }
}
