/*
 * Carries a token, error code, optional message and user, and verify runs the caller's block only
 * when error is 0.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

import com.brilelia.sspaiandroid.events.ToastEvent
import org.greenrobot.eventbus.EventBus

data class ApiUserResponse(
  val token: String,
  val error: Int,
  val msg: String?,
  val user: ApiUserInfo
) {

    fun verify(block: () -> Unit) {
        if (error == 0) {
            block()
        } else {
            // When msg is null, a failed response posts no toast and the failure passes silently.
            msg?.let { EventBus.getDefault().post(ToastEvent(it)) }
        }
    }
}
