/*
 * Binds one comment row. After the base holder fills the shared views, it handles hiding blocked
 * comments, a like toggle, a popup menu for copy, dislike and report, and a reply button that
 * opens PostCommentActivity. Like and dislike send a LikeBody request and pass a changed copy of
 * the item, with its position, to updateItem; the captured item itself is left unchanged.
 * Listeners are attached again on each bind, so they capture that bind's position and item.
 */
package com.brilelia.sspaiandroid.adapters

import android.annotation.SuppressLint
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.support.v7.widget.PopupMenu
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.PostCommentActivity
import com.brilelia.sspaiandroid.services.network.LikeBody
import com.brilelia.sspaiandroid.utils.copyToClipboard

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.toast

/**
 * Defaults to a no-op, so a holder built without it changes its own views but stores no new item
 * state.
 */
open class CommentVH(
    itemView: View,
    private val updateItem: (position: Int, comment: CommentInternal) -> Unit = { _, _ ->
    }
) : BaseCommentVH(itemView) {
    private val addComment: ImageView by bindView(R.id.add_comment)
    private val hidePropmt: TextView by bindView(R.id.hide_prompt)
    private val hideTips: TextView by bindView(R.id.hide_tips)

    override fun bind(
        position: Int,
        item: CommentInternal,
        articleId: Int,
        seriesId: Int,
        commentFileOn: Boolean
    ) {
        // The base bind runs first; comment, liked, likeCount and actionMore used below come from
        // BaseCommentVH.
        super.bind(position, item, articleId, seriesId, commentFileOn)

        // Holders are reused, so both branches set the prompt and tips visibility. A blocked
        // comment starts hidden, and the prompt toggles it by checking the comment's current
        // visibility.
        if (item.blocked) {
            comment.visibility = View.GONE
            hidePropmt.visibility = View.VISIBLE
            hidePropmt.setOnClickListener {
                if (comment.visibility == View.GONE) {
                    hidePropmt.text = "该条评论已被隐藏显示, 点击隐藏 <"
                    comment.visibility = View.VISIBLE
                } else {
                    hidePropmt.text = "该条评论已被隐藏显示, 点击查看 >"
                    comment.visibility = View.GONE
                }
            }
            hideTips.visibility = View.VISIBLE
        } else {
            hidePropmt.visibility = View.GONE
            hideTips.visibility = View.GONE
        }
        // In the copies made here, like_status 1 means liked, 0 neither and 2 disliked. For
        // example, liked false with count 5 sends type 1 and stores liked true, count 6, status 1;
        // the reverse sends type 2. Views and item update before the request, whose result is
        // ignored, and the icon and toast read the old item.liked.
        liked.setOnClickListener {
            val likeType = if (item.liked) 2 else 1
            val likeCount =
                if (item.liked) item.comment_like_count - 1 else item.comment_like_count + 1
            liked.imageResource = if (item.liked) R.drawable.ic_comment_like else R.drawable.ic_comment_liked
            this.likeCount.text = likeCount.toString()
            updateItem(position, item.copy(liked = !item.liked, comment_like_count = likeCount, like_status = if (item.liked) 0 else 1))
            LikeBody(item.id, likeType).commentLike { }
            itemView.context.toast(if (item.liked) {
                "取消点赞"
            } else {
                "点赞成功"
            })
        }
        actionMore.setOnClickListener {
            showPopupMenu(position, actionMore, item)
        }

        addComment.setOnClickListener {
            // With an origin, the origin's id is passed first and this comment's id second; a
            // top-level comment passes its own id and null.
            if (item.origin != null) {
                PostCommentActivity.startInstance(
                    itemView.context,
                    articleId,
                    item.origin.id,
                    item.id,
                    item.comment,
                    commentFileOn
                )
            } else {
                PostCommentActivity.startInstance(
                    itemView.context,
                    articleId,
                    item.id,
                    null,
                    item.comment,
                    commentFileOn
                )
            }
        }
    }

    // MenuPopupHelper and MenuBuilder are restricted support-library classes, used here so the
    // menu can be shown with icons forced on.
    @SuppressLint("RestrictedApi")
    private fun showPopupMenu(position: Int, v: View, item: CommentInternal) {
        val popupMenu = PopupMenu(v.context, v)

        popupMenu.inflate(R.menu.comment_item_menu)

        // The unlike count is appended only when it is above zero: 3 gives （3）, 0 gives nothing.
        // Item 0's title reads as an undo when like_status is 2.
        val dislikeText =
            (if (item.comment_unlike_count > 0) "（${item.comment_unlike_count}）" else "")
        if (item.like_status == 2) {
            popupMenu.menu.getItem(0).run {
                this.title = "取消踩$dislikeText"
            }
        } else {
            popupMenu.menu.getItem(0).run {
                this.title = "踩一下$dislikeText"
            }
        }


        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.item_copy -> {
                    item.comment.copyToClipboard(itemView.context)
                    true
                }
                R.id.item_dislike -> {
                    // Type 1 undoes a dislike (like_status 2) and 3 adds one, with the count
                    // moving by one either way. Unlike the like path, updateItem and the toast run
                    // only inside verify on the response, and the copy always clears liked.
                    val likeType = if (item.like_status == 2) {
                        1
                    } else {
                        3
                    }
                    val dislikeCount =
                        if (item.like_status == 2) item.comment_unlike_count - 1 else item.comment_unlike_count + 1
                    LikeBody(item.id, likeType).commentLike {
                        it.verify {
                            updateItem(
                                position,
                                item.copy(
                                    liked = false,
                                    comment_unlike_count = dislikeCount,
                                    like_status = if (item.like_status == 2) 0 else 2
                                )
                            )
                            v.context.toast(if (item.like_status == 2) "已取消踩" else "踩成功")
                        }
                    }
                    true
                }
                // Report only shows a toast; no request is sent here.
                R.id.item_report -> {
                    itemView.context.toast("举报成功")
                    true
                }
                else -> false
            }
        }

        val menuHelper = MenuPopupHelper(v.context, popupMenu.menu as MenuBuilder, v)
        menuHelper.setForceShowIcon(true)
        menuHelper.show()
    }
}
