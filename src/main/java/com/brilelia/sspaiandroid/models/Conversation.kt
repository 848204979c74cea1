/*
 * Holds one conversation entry as parsed by Gson, whose SerializedName annotations map snake_case
 * JSON keys onto the camelCase properties; getDisplayAvatar supplies a shared fallback image when
 * the avatar is absent.
 */
package com.brilelia.sspaiandroid.models

import com.google.gson.annotations.SerializedName
import com.brilelia.sspaiandroid.services.network.apiresponse.DEFAULT_AVATAR

data class Conversation (
    val avatar : String?,
    @SerializedName("user_id")
    val userId : Int,
    val nickname : String,
    @SerializedName("owner_avatar")
    val ownerAvatar : String,
    @SerializedName("owner_id")
    val ownerId : String,
    val send : Boolean,
    val id : Int,
    @SerializedName("created_at")
    val createdAt : Int,
    @SerializedName("last_created_at")
    val lastCreatedAt : Int,
    val body : String,
    val targets :List<String>,
    val sender : User,
    @SerializedName("is_read")
    val isRead : Boolean,
    @SerializedName("hidden_time")
    val hiddenTime :Boolean
) {
    /**
     * 给定一个默认头像
     */
    fun getDisplayAvatar(): String {
        // Both null and an empty string yield DEFAULT_AVATAR; otherwise the isNullOrEmpty contract
        // lets avatar be returned as non-null.
        return if (this.avatar.isNullOrEmpty()) DEFAULT_AVATAR else this.avatar
    }
}
