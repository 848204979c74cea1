/*
 * Holds one coupon record. @SerializedName maps snake_case JSON keys onto camelCase properties,
 * while discount_on, use_type and several other fields keep the JSON spelling as their own names.
 * Most fields have no default value. isSelect is the only mutable property.
 */
package com.brilelia.sspaiandroid.models

import com.google.gson.annotations.SerializedName

/**
 * Because this is a data class, equals, hashCode() and copy cover every constructor property,
 * including isSelect. Toggling isSelect therefore changes equality.
 */
data class Coupon(
    val id: Int = 0,
    @SerializedName("coupon_id")
    val couponId: Int = 0,
    @SerializedName("created_at")
    val createdAt: Int = 0,
    @SerializedName("hash_code")
    val hashCode: String? = null,
    val title: String? = null,
    val discount: Float,
    val discount_on: Boolean,
    val stime: Int,
    val etime: Int,
    val type: Int,
    val use_type: Int,
    val fee: Float,
    val status: String,
    @SerializedName("get_status")
    val getStatus: Boolean,
    @SerializedName("get_stime")
    val getStime: Int,
    @SerializedName("get_etime")
    val getEtime: Int,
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
    val objectType: Int,
    @SerializedName("object_id")
    val objectId: Int,
    var isSelect: Boolean = false)
