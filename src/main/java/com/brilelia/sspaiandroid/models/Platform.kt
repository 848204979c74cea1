/*
 * Holds one platform entry whose fields, including its integer type, are all non-null.
 */
package com.brilelia.sspaiandroid.models

data class Platform(
    val id: String,
    val store: String,
    val title: String,
    val url: String,
    val type: Int,
    val description: String
) {
}
