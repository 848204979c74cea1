/*
 * Profile data for a user shown with a comment.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class ApiCommentUser(
    val id: Int,
    val avatar: String,
    val nickname: String,
    val power_plus_flag: Int?,
    val user_flags: List<UserFlag>? = listOf()
) {
    /**
     * Returns DEFAULT_AVATAR only when avatar is empty; any other value passes through unchanged.
     */
    val displayAvatar: String
        get() = if (this.avatar.isEmpty()) DEFAULT_AVATAR else avatar
}
