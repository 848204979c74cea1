/*
 * Holds a user's profile and account fields, mostly nullable or defaulted, so a partly filled
 * instance can be built, and derives an avatar that is never null or empty.
 */
package com.brilelia.sspaiandroid.models

import com.brilelia.sspaiandroid.services.network.apiresponse.DEFAULT_AVATAR

data class User(
        var token: String? = null,
        var id: Int = 0,
        val avatar: String? = null,
        var avatar_id: Int? = null,
        var nickname: String? = null,
        var email: String? = null,
        var occupation: String? = null,
        var province: String? = null,
        var city: String? = null,
        var bio: String? = null,

        var phone: String? = null,
        var articles_count: Int = 0,

        var type: String? = null,
        var uid: String? = null,
        var email_messages: Boolean = false,
        var message_on: Boolean = false,
        var key: String? = null

){
    val displayAvatar: String
        get() {
            // Null and empty both fall back to DEFAULT_AVATAR; because avatar is a val, the else
            // branch smart-casts to non-null String.
            return if (avatar == null || avatar.isEmpty()){
                DEFAULT_AVATAR
            } else avatar
        }
}
