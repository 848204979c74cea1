/*
 * Groups url, key, string params, version and device_id into one value.
 */
package com.brilelia.sspaiandroid.services.network

data class EventBody(
    val url: String,
    val key: String,
    val params: Map<String, String>,
    val version: String,
    val device_id: String
)
