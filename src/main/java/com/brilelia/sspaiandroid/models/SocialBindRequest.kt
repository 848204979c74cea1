/*
 * Groups token, phone, area id, password string and oauth id into one value.
 */
package com.brilelia.sspaiandroid.models

data class SocialBindRequest(
    val token: String,
    val phone: String,
    val national_area_id: Int,
    val hashed_password: String,
    val oauth_id: Int
)
