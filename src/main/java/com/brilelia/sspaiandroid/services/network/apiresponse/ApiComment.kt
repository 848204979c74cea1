/*
 * Holds one comment as parsed from the API. Replies nest as more ApiComment values, so a thread
 * forms a tree. Each comment carries its user, an optional author, attached files and like counts.
 * chosen_at falls back to 0 when it is not passed.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

/**
 * 评论内容
 */
data class ApiComment(
    val id: Int,
    val comment: String,
    val blocked: Boolean,
    val created_at: Int,
    val reply: List<ApiComment>?,
    val user: ApiCommentUser,
    val author: ApiCommentUser?,
    val liked: Boolean,
    val comment_like_count: Int,
    val comment_unlike_count: Int,
    val comment_files: List<ApiCommentFile>?,
    val comment_reply_files: List<ApiCommentFile>?,
    val like_status: Int,
    val chosen_at: Int = 0
)

/**
 * Shared fallback image URL that ApiCommentUser.displayAvatar returns whenever a user's avatar
 * string is empty.
 */
val DEFAULT_AVATAR: String = "https://cdn.avatars.example/assets/img/avatar/large.jpg?imageMogr2/quality/95/thumbnail/!120x120r/gravity/Center/crop/120x120"
