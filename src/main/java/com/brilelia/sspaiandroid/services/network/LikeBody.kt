/*
 * Carries a target id and a flag as the payload for liking an article or a comment. Both methods
 * follow the same path: they issue the request on the IO scheduler and deliver the FetchResult to
 * the callback on the Android main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class LikeBody(val target_id: Int, val flag: Int) {
        fun articleLike(callback: (FetchResult<Unit?>) -> Unit) {
            HttpClient.api.articleLike(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }

        fun commentLike(callback: (FetchResult<Unit?>) -> Unit) {
            HttpClient.api.commentLike(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(callback)
        }
    }
