/*
 * Wraps a single token string in a data class compared by value.
 */
package com.brilelia.sspaiandroid.models

data class TokenRequest(
    val token: String
)
