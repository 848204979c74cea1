/*
 * Request body pairing comment text with a required article id.
 */
package com.brilelia.sspaiandroid.models

data class CommentRequest(
    val comment: String,
    val article_id: Int
)
