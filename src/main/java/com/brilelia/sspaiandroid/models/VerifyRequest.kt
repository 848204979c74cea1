/*
 * Carries a phone number with an area id that defaults to 1.
 */
package com.brilelia.sspaiandroid.models

data class VerifyRequest(
        val national_area_id: Int = 1,
        val phone: String? = null
)
