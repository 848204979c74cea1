/*
 * Carries a user response payload in which only msg may be null.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class UserResponse(
        val msg: String?,
        val error: Int,
        val token: String,
        val id: String,
        val avatar: String,
        val avatar_id: String,
        val nickname: String
)
