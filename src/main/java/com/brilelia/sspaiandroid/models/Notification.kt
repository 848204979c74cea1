/*
 * Holds one notification as Gson reads it from JSON, with SerializedName mapping the snake_case
 * keys onto camelCase properties.
 */
package com.brilelia.sspaiandroid.models

import com.google.gson.annotations.SerializedName

/**
 * user is the only property typed as nullable; createdAt is an Int, and objectId is a String while
 * id is an Int.
 */
data class Notification (
        val id: Int,
        @SerializedName("created_at") val createdAt: Int,
        val action: String,
        val format: String,
        @SerializedName("target_types") val targetTypes: List<String>,
        @SerializedName("target_ids") val targetIds: List<Int>,
        @SerializedName("target_descriptions") val targetDescriptions: List<String>,
        val user: User?,
        @SerializedName("is_read") val isRead: Boolean,
        @SerializedName("object_type") val objectType: String,
        @SerializedName("object_id") val objectId: String
)
