/*
 * Wraps Retrofit's asynchronous enqueue so one lambda handles both outcomes, getting a throwable
 * on failure or the response and Retrofit on success.
 */
package com.brilelia.sspaiandroid.utils

import retrofit.Call
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

fun <T> Call<T>.enqueueWithBlock(block: (t: Throwable?, response: Response<T>?, retrofit: Retrofit?) -> Unit): Call<T> {
    enqueue(object : Callback<T> {
        override fun onFailure(t: Throwable?) {
            // The block tells outcomes apart by nullness: failures pass null response and
            // retrofit.
            block.invoke(t, null, null)
        }

        override fun onResponse(response: Response<T>?, retrofit: Retrofit?) {
            block.invoke(null, response, retrofit)
        }
    })
    // Returning the receiver lets callers keep the call.
    return this
}
