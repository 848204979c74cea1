package com.brilelia.sspaiandroid.adapters

import com.brilelia.sspaiandroid.services.network.apiresponse.ApiComment
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiCommentFile
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiCommentUser

/**
 * 评论列表中的评论数据
 * **/
data class CommentInternal(val id: Int,
                           val comment: String,
                           val blocked: Boolean,
                           val created_at: Int,
                           val origin: ApiComment?,
                           val user: ApiCommentUser,
                           val author: ApiCommentUser?,
                           val comment_files: List<ApiCommentFile>?,
                           val comment_reply_files: List<ApiCommentFile>?,
                           val liked: Boolean,
                           val comment_like_count: Int,
                           val comment_unlike_count: Int,
                           val like_status: Int,
                           val chosen_at: Int = 0)
