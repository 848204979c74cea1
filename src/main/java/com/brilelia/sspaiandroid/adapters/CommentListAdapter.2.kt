package com.brilelia.sspaiandroid.adapters

import com.brilelia.sspaiandroid.services.network.apiresponse.ApiComment

/**
 * The receiver's own origin is never copied; only the argument is used, so top-level comments get
 * null.
 */
fun ApiComment.toInternal(origin: ApiComment? = null): CommentInternal {
    return CommentInternal(
        id = this.id,
        comment = this.comment,
        blocked = this.blocked,
        created_at = this.created_at,
        origin = origin,
        user = this.user,
        author = this.author,
        comment_files = this.comment_files,
        comment_reply_files = this.comment_reply_files,
        liked = this.liked,
        comment_like_count = this.comment_like_count,
        comment_unlike_count = this.comment_unlike_count,
        like_status = this.like_status,
        chosen_at = this.chosen_at
    )
}
