/*
 * Generic response envelope with an error code, an optional message and a payload of type T,
 * checked through verify.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

import com.brilelia.sspaiandroid.events.ToastEvent
import org.greenrobot.eventbus.EventBus

data class FetchResult<T>(
		val msg: String?,
		val error: Int,
		val data: T
){
	fun verify(block: () -> Unit) {
		if(error == 0) block()
		else{
			// A nonzero error with a null msg returns without a toast, so that failure passes
			// silently.
			msg ?: return
			EventBus.getDefault().post(ToastEvent(msg))
		}
	}
}
