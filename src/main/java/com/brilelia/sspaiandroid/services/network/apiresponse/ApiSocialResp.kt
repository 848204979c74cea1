package com.brilelia.sspaiandroid.services.network.apiresponse

/**
 * The bound social accounts; phone, email and password are 1 when the account has one set.
 */
data class ApiSocialResp(
    val error: Int,
    val msg: String?,
    val data: List<SocialItem>,
    val phone: Int?,
    val email: Int?,
    val password: Int?
)
