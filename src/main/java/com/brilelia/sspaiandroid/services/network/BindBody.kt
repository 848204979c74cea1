/*
 * Request body with phone, nickname, area id, token and password for binding.
 */
package com.brilelia.sspaiandroid.services.network

data class BindBody(
        val phone: String,
        val nickname: String,
        val national_area_id: Int,
        val token: String,
        val password: String
)
