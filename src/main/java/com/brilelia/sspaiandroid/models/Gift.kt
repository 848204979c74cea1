/*
 * Holds one gift record parsed from JSON by Gson, where @SerializedName maps snake_case keys such
 * as created_at onto camelCase properties, and unannotated properties match keys by their own
 * names.
 */
package com.brilelia.sspaiandroid.models

import com.google.gson.annotations.SerializedName

/**
 * Only isSelect is a var, so it alone can change after construction; the properties with defaults
 * are the only ones a caller may omit when building a Gift by hand.
 */
data class Gift(
    val id: Int = 0,
    val title: String? = null,
    val banner: String? = null,
    @SerializedName("created_at")
    val createdAt: Int = 0,
    @SerializedName("hash_code")
    val hashCode: String? = null,
    val stime: Int,
    val etime: Int,
    val fee: Float,
    @SerializedName("article_total")
    val articleTotal: Int,
    @SerializedName("gift_total")
    val giftTotal: Int,
    @SerializedName("get_total")
    val getTotal: Int,
    @SerializedName("get_status")
    val getStatus: Boolean = false,
    val pay: Boolean = false,
    @SerializedName("get_stime")
    val getStime: Int,
    @SerializedName("get_etime")
    val getEtime: Int,
    val discount: Float,
    val type: Int,
    val status: String,
    @SerializedName("use_time_type")
    val useTimeType: String,
    @SerializedName("day_second")
    val daySecond: Int,
    @SerializedName("used_count")
    val usedCount: Int,
    val total: Int,
    @SerializedName("total_fee")
    val totalFee: Float,
    @SerializedName("object_type")
    val objectType: String,
    @SerializedName("object_id")
    val objectId: String,
    var isSelect: Boolean = false
)
