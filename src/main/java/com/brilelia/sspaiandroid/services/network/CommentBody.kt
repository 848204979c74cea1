/*
 * Immutable data holder for comment text plus an integer article_id.
 */
package com.brilelia.sspaiandroid.services.network

data class CommentBody(val comment: String, val article_id: Int)
