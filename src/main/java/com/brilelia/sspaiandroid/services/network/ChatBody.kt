/*
 * Holds a chat message and its receiver, and sends itself as the request body.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.models.Conversation
import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class ChatBody(
        val body: String,
        val receive_id: Int
) {
    fun send(callback: (FetchResult<Conversation>) -> Unit) {
        // The request runs on the IO scheduler, and its result reaches the callback on the Android
        // main thread.
        HttpClient.api.sendChatMessage(this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
    }
}
