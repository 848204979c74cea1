/*
 * Sends this series_id as the body of HttpClient.api.payColumnRead and hands the FetchResult<Unit>
 * to the caller's callback on the Android main thread.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

data class UnreadBody(
	val series_id: Int
) {
	fun send(
		callback: (FetchResult<Unit>) -> Unit
	) {
		HttpClient.api.payColumnRead(this)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeSafely(callback)
	}
}
