/*
 * Holds a topic's display text and counters in one immutable value.
 */
package com.brilelia.sspaiandroid.models

/**
 * views_count is a String while the other counts are Int, and tags may be null.
 */
data class Topic(
    val id: Int,
    val title: String,
    val banner: String,
    val intro: String,
    val released_at: Int,
    val views_count: String,
    val favorited: Boolean,
    val articles_count: Int,
    val favorites_count: Int,
    val tags: List<String>?
)
