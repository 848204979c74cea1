package com.brilelia.sspaiandroid.services.network

/**
 * Comment text plus article_id, comment_id and reply_to_id, each nullable.
 */
data class CommentReplyBody(val comment: String, val article_id: Int?, val comment_id: Int?, val reply_to_id: Int?)
