package com.brilelia.sspaiandroid.fragments

/**
 * Values index Notification.targetIds for the comment id; keys must equal the action text exactly.
 */
val notificationCommentMap = mutableMapOf<String, Int>().apply {
        this["文章被评论"] = 3
        this["评论被回复"] = 4
        this["评论被点赞"] = 3
        this["评论被精选"] = 2
}

/**
 * Values index targetIds for the article id to fetch.
 */
val notificationArticleMap = mutableMapOf<String, Int>().apply {
        this["文章被屏蔽"] = 1
        this["文章解除屏蔽"] = 1
        this["文章被评论"] = 2
        this["文章被点赞"] = 2
        this["文章中被提及"] = 2
        this["文章被推荐到首页"] = 1
        this["被移出首页"] = 1
        this["文章被推荐到Matrix精选"] = 1
        this["被移出Matrix"] = 1
        this["被移出Matrix"] = 1
        this["评论被精选"] = 1
        this["评论被回复"] = 2
        this["评论被点赞"] = 2
}
