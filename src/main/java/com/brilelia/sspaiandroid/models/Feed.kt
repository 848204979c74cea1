/*
 * Describes one feed entry: an action and format, three target lists, the embedded User and
 * Article, and a String object_type and object_id.
 */
package com.brilelia.sspaiandroid.models

data class Feed(
        val id: String,
        val created_at: Int,
        val action: String,
        val format: String,
        val target_types: List<String>,
        val target_ids: List<Int>,
        val target_descriptions: List<String>,
        val user: User,
        val article: Article,
        val object_type: String,
        val object_id: String
)
