/*
 * Wraps an error code, an optional message and a non-null list of tags.
 */
package com.brilelia.sspaiandroid.models

data class SerialTagResult(
    val error: Int,
    val msg: String?,
    val tag_data: List<SerialTag>
)
