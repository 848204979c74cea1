package com.brilelia.sspaiandroid.services.network.apiresponse

/**
 * read is true when a purchased column has articles the user has not read yet.
 */
data class ApiUnreadInfo(
    val error: Int,
    val msg: String?,
    val read: Boolean
)
