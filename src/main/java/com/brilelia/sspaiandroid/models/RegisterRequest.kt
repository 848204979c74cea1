/*
 * Immutable value grouping phone, nickname, area id, token and password fields, compared by value.
 */
package com.brilelia.sspaiandroid.models

data class RegisterRequest(
    val phone: String,
    val nickname: String,
    val national_area_id: Int,
    val token: String,
    val hashed_password: String
)
