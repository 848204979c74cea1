/*
 * Immutable id and title pair; two instances are equal when both fields match.
 */
package com.brilelia.sspaiandroid.models

data class SerialTag(
    val id: Int,
    val title: String
)
