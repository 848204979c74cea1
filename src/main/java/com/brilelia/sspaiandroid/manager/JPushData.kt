/*
 * Push payload read by Gson; "series_id" maps to seriesId, and every field defaults to empty.
 */
package com.brilelia.sspaiandroid.manager

import com.google.gson.annotations.SerializedName

data class JPushData(
    val article: String? = "",
    val topic: String? = "",
    @SerializedName("series_id")
    val seriesId: String? = ""
)
