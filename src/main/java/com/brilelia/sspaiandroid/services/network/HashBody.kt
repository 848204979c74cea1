/*
 * Single-field data class carrying one hash string.
 */
package com.brilelia.sspaiandroid.services.network

data class HashBody(
    val hash: String
)
