package com.brilelia.sspaiandroid.services.network.apiresponse

/**
 * A WeChat or Weibo login: with bind_flag the account is linked and id and token sign in;
 * otherwise oauth_id names the social account to bind to a phone.
 */
data class ApiSocialLogin(
    val error: Int,
    val msg: String?,
    val bind_flag: Boolean,
    val id: Int,
    val token: String,
    val oauth_id: String,
    val avatar: String
)
