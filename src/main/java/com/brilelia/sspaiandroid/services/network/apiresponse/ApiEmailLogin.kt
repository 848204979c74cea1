/*
 * Holds the server's reply to an email login. verify either runs the caller's action on success or
 * shows the server's message as a toast through the EventBus. toUserInfo copies the profile fields
 * into an ApiUserInfo.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

import com.brilelia.sspaiandroid.events.ToastEvent
import org.greenrobot.eventbus.EventBus

data class ApiEmailLogin (
    val error: Int,
    val msg: String?,
    val token: String,
    val nickname: String,
    val avatar: String,
    val occupation: String,
    val city: String,
    val province: String,
    val bio: String,
    val id: Int,
    val created_at: Long,
    val signed_writer: Boolean,
    val writing_request_fields: String,
    val avatar_id: Int,
    val email_message: Boolean
) {
    fun verify(block: () -> Unit) {
        // Only an error code of exactly 0 counts as success. Any other value, negative included,
        // takes the failure branch.
        if (error == 0) {
            block.invoke()
        } else {
            // A null msg posts nothing, so such a failure runs no block and shows no toast.
            msg?.let { msg -> EventBus.getDefault().post(ToastEvent(msg)) }
        }
    }

    /**
     * The error code is passed along unchanged, so converting a failed reply keeps its non-zero
     * code.
     */
    fun toUserInfo(): ApiUserInfo {
        // Arguments are positional and must follow ApiUserInfo's constructor order. Fields this
        // response lacks are filled with null, false, 0, "" or an empty list.
        return ApiUserInfo(
            error,
            nickname,
            null,
            avatar,
            occupation,
            city,
            province,
            null,
            null,
            bio,
            id,
            created_at,
            signed_writer,
            false,
            false,
            "",
            writing_request_fields,
            avatar_id,
            email_message,
            0,
            false,
            emptyList()
        )
    }

}
