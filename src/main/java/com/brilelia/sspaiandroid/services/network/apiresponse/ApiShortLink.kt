/*
 * Holds a response's error code together with a single url string.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class ApiShortLink(
    val error: Int,
    val url: String,
)
