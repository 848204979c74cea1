package com.brilelia.sspaiandroid.models

import com.google.gson.annotations.SerializedName

/**
 * Holds one advertisement record decoded by Gson. The SerializedName annotations map snake_case
 * keys such as created_at onto camelCase properties, while the other properties match their JSON
 * keys by name.
 */
data class Advertisement(
    val title: String,
    val image: String,
    @SerializedName("image_id") val imageId: String,
    val url: String,
    val type: Int,
    val id: String,
    @SerializedName("created_at") val createdAt: Int,
    @SerializedName("etoron_image") val etoronImage: String,
    @SerializedName("etoron_url") val etoronUrl: String,
    @SerializedName("etoron_click_type") val etoronClickType: String,
    val impressions: List<String>
)
