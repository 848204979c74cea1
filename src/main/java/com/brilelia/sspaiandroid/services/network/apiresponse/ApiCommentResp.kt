/*
 * Result of a comment request: an error code, an id and an optional message.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class ApiCommentResp(
    val error: Int,
    val id: Int,
    val msg: String? = null
)
