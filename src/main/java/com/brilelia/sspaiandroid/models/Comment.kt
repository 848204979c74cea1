/*
 * Models one comment as read from JSON with Gson: each @SerializedName maps a snake_case key onto
 * a camelCase property, and replies nest as further Comment objects.
 */
package com.brilelia.sspaiandroid.models

import com.google.gson.annotations.SerializedName

/**
 * Only commentLikeCount, liked and mainComment are var, so they alone can change after parsing;
 * reply may be null, timestamps are Int while chosenAt stays a String.
 */
data class Comment(
    @SerializedName("article_title")
    val articleTitle: String,

    val free: Boolean,

    val comment: String,
    val id: Int,
    @SerializedName("main_id")
    val mainId: Int,
    val user: User,
    val author: User,
    val article: Article,
    @SerializedName("created_at")
    val createdAt: Int,
    @SerializedName("processed_at")
    val processedAt: Int,
    @SerializedName("deleted_at")
    val deletedAt: Int,
    val blocked: Boolean,
    @SerializedName("reply_to_id")
    val replyToId: String,
    val reply: List<Comment>?,
    @SerializedName("comment_like_count")
    var commentLikeCount: Int = 0,
    @SerializedName("comment_reply_like_count")
    val commentReplyLikeCount: Int,
    var liked: Boolean = false,
    @SerializedName("should_update_cache")
    val shouldUpdateCache: Boolean,
    val type: CommentType,
    val index: Int,
    @SerializedName("action_type")
    val actionType: String,
    @SerializedName("chosen_at")
    val chosenAt: String,
    @SerializedName("article_id")
    val articleId: Int,
    @SerializedName("main_comment")
    var mainComment: String? = null
) {}
