/*
 * Holds like and comment counts and status flags for one article id, all read-only.
 */
package com.brilelia.sspaiandroid.models

data class ArticleActivity(
    val id: Int,
    val like_total: Int,
    val comment_total: Int,
    val liked: Boolean,
    val favorited: Boolean,
    val deleted_status: Boolean
) {
}
