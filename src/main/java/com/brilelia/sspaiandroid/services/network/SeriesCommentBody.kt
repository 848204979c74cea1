/*
 * Request body carrying a comment's text with the article and series it targets.
 */
package com.brilelia.sspaiandroid.services.network

data class SeriesCommentBody(val comment: String, val article_id: Int, val series_id: Int)
