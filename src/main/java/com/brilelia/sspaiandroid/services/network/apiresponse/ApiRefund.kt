/*
 * Holds the refund list nested in ApiPayJson; its data entries stay untyped as List<Any>.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

import com.google.gson.annotations.SerializedName

data class ApiRefund(
  @SerializedName("object") val objectStr: String,
  val has_more: Boolean,
  val url: String,
  val data: List<Any>,
)
