/*
 * Holds one payment record read from JSON, with each property named after its JSON key; the nested
 * refunds object becomes an ApiRefund.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

import com.google.gson.annotations.SerializedName

/**
 * The JSON key object is a Kotlin keyword, so SerializedName maps it onto objectStr.
 */
data class ApiPayJson(
  val id: String,
  @SerializedName("object")
  val objectStr: String,
  val created: Int,
  val livemode: Boolean,
  val paid: Boolean,
  val refunded: Boolean,
  val app: String,
  val channel: String,
  val order_no: String,
  val client_ip: String,
  val amount: Int,
  val amount_settle: Int,
  val currency: String,
  val subject: String,
  val body: String,
  val time_paid: Int,
  val time_expire: Int,
  val time_settle: Int,
  val transaction_no: String,
  val refunds: ApiRefund,
  val amount_refunded: Int,
  val failure_code: String,
  val failure_msg: String,
)
