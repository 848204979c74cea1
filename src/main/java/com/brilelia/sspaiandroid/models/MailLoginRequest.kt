/*
 * Carries email login fields, each defaulting to null, so any may be omitted.
 */
package com.brilelia.sspaiandroid.models

data class MailLoginRequest(
        val email: String? = null,
        val hashed_password: String? = null,
        val verify_code: String? = null
)
