/*
 * Holds one article's data; only is_read is a var, so it alone can change after construction.
 */
package com.brilelia.sspaiandroid.models

/**
 * Omitted is_read and allow_comment default to false and true; nullable fields such as author,
 * summary and weight may be null.
 */
data class Article(
    val id: Int,
    val title: String,
    val banner: String,
    val released_at: Int,
    val recommend_to_home_at: Int?,
    val comment_total: Int,
    val like_total: Int,
    val views_count: Int,
    val summary: String?,
    val liked: Boolean,
    val favorited: Boolean,
    var is_read: Boolean = false,
    val matrix_at: Int,
    val author: User?,
    val promote_intro: String?,
    val promote_title: String?,
    val promote_image: String?,
    val advertisement_url: String?,
    val weight: Int?,
    val comment_file_on: Boolean?,
    val allow_comment: Boolean = true
) {
}
