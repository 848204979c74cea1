/*
 * Holds a user's profile fields from the API, with default values for error, power_plus_flag and
 * user_flags, and chooses which avatar string to display.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class ApiUserInfo(
    val error: Int? = 0,
    val nickname: String,
    val key: String?,
    val avatar: String,
    val occupation: String,
    val city: String,
    val province: String,
    val email: String?,
    val phone: String?,
    val bio: String,
    val id: Int,
    val created_at:Long,
    val signed_writer: Boolean,
    val professional_writer: Boolean,
    val franchised_writer: Boolean,
    val role: String,
    val writing_request_fields: String,
    val avatar_id: Int,
    val email_message: Boolean,
    val power_plus_flag: Int = 0,
    val message_on: Boolean,
    val user_flags: List<UserFlag> = emptyList()
) {

    fun getDisplayAvatar(): String {
        // An empty avatar counts as missing and yields DEFAULT_AVATAR, while any non-empty value
        // is returned unchanged.
        return if(avatar.isNotEmpty()) avatar else DEFAULT_AVATAR
    }

}

val FLAG_AUTH: String = "id_auth"
