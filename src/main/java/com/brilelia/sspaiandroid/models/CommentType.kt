/*
 * Comment kinds, each pairing a numeric state with a Chinese description.
 */
package com.brilelia.sspaiandroid.models

enum class CommentType(val state: Int, val desc: String) {
    COMMENT_ARTICLE(1, "文章评论"),

    //主评论
    COMMENT_MAIN(2, "主评论"),

    //楼内评论
    COMMENT_SUB(3, "子评论")
}
