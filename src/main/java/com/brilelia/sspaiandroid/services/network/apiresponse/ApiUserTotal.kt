package com.brilelia.sspaiandroid.services.network.apiresponse

/**
 * How many articles a user has written and how many likes they have received.
 */
data class ApiUserTotal(
    val error: Int,
    val msg: String?,
    val write_total: Int,
    val favorite_total: Int
)
