package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.ApiEmailLogin
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class RegisterBody(val phone: String, val nickname: String, val national_area_id: Int, val token: String, val hashed_password: String) {
    /**
     * The request runs on the IO scheduler and the callback gets the ApiEmailLogin on the
     * main thread, so it may update UI.
     */
    fun send(callback: (ApiEmailLogin) -> Unit) {
        HttpClient.api.register(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }
}
