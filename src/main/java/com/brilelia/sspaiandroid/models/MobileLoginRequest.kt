/*
 * Carries phone login fields; only hashed_password is nullable and may be omitted.
 */
package com.brilelia.sspaiandroid.models

data class MobileLoginRequest(
        val phone: String,
        val national_area_id: Int,
        val hashed_password: String? = null,
        val token: String
)
