/*
 * Holds a result made of an error code, token, key, avatar and numeric id.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class ApiPreloadResult(
    val error: Int,
    val token: String,
    val key: String,
    val avatar: String,
    val id: Int,
)
