/*
 * Request body for a reply; the three ids are nullable.
 */
package com.brilelia.sspaiandroid.models

data class CommentReplyRequest(
    val comment: String,
    val article_id: Int?,
    val comment_id: Int?,
    val reply_to_id: Int?
)
