/*
 * Describes one paid column as Gson reads it from JSON: @SerializedName maps snake_case keys onto
 * camelCase properties, while banner_web, sell_status and other unannotated fields use the JSON
 * key as their name. noRead, isPay and isTry are vars, so callers can change them after parsing.
 */
package com.brilelia.sspaiandroid.models

import com.google.gson.annotations.SerializedName

/**
 * avatarId, nickname, avatar, author, desc, releasedAt and createdAt are nullable; discountStime
 * and discountEtime are Long while stime and etime are Int.
 */
data class PayColumn(
    val title: String,
    @SerializedName("avatar_id") val avatarId: String?,
    val banner_web: String? = null,
    val banner: String,
    val discount: Float,
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("is_discount") val isDiscount: Boolean,
    @SerializedName("no_read") var noRead: Boolean = false,
    @SerializedName("is_end") val isEnd: Boolean,
    val nickname: String?,
    val avatar: String?,
    val stime: Int,
    val etime: Int,
    @SerializedName("discount_stime") val discountStime: Long,
    @SerializedName("discount_etime") val discountEtime: Long,
    @SerializedName("update_total") val updateTotal: Int,
    @SerializedName("article_total") val articleTotal: Int,
    val author: User?,
    val fee: Float,
    @SerializedName("is_pay") var isPay: Boolean = false,
    val probation: Boolean,
    @SerializedName("released_at") val releasedAt: Int?,
    @SerializedName("created_at") val createdAt: Int?,
    val desc: String?,
    @SerializedName("is_try") var isTry: Boolean = false,
    val notification: Boolean = false,
    val sell_status: Boolean = true
) {
}
