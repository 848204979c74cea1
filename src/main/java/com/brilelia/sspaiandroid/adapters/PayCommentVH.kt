/*
 * Binds a paid-column comment row by running BaseCommentVH's binding, then adding a like toggle
 * and an overflow menu. A like tap updates the icon and count on screen at once, hands a modified
 * copy of the item to the `updateItem` callback, and only then sends the like request. The popup
 * menu offers three actions: replying through PostCommentActivity, a report toast, and copying the
 * comment text. `updateItem` defaults to a no-op, so without a caller-supplied callback the list
 * data keeps the old item.
 */
package com.brilelia.sspaiandroid.adapters

import android.annotation.SuppressLint
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.support.v7.widget.PopupMenu
import android.view.View
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.PostCommentActivity
import com.brilelia.sspaiandroid.services.network.LikeBody
import com.brilelia.sspaiandroid.utils.copyToClipboard
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.toast

class PayCommentVH(view: View,
                   val updateItem: (position: Int, item: CommentInternal) -> Unit = { _, _ -> }
) : BaseCommentVH(view) {
    override fun bind(position: Int, item: CommentInternal, articleId: Int, seriesId: Int, commentFileOn: Boolean) {
        super.bind(position, item, articleId, seriesId, commentFileOn)
        liked.imageResource = if (item.liked) R.drawable.liked else R.drawable.like
        // Every value in this listener is computed from the item captured at bind time, before any
        // toggle. For example, a liked comment with count 5 gives clickedType 2, a count of 4, the
        // plain like icon and like_status 0.
        liked.setOnClickListener {
            // 点赞变化
            val clickedType = if (item.liked) 2 else 1
            val newLiked = if (item.liked) item.comment_like_count - 1
            else item.comment_like_count + 1
            liked.imageResource = if (item.liked) R.drawable.like else R.drawable.liked
            likeCount.text = newLiked.toString()
            // item 状态变化
            updateItem(
                position,
                item.copy(liked = !item.liked, comment_like_count = newLiked, like_status = if (item.liked) 0 else 1)
            )
            // 请求发送
            val likeBody = LikeBody(item.id, clickedType)
            // The request's result is ignored (empty callback), so the UI change made above stands
            // even if the request fails.
            likeBody.commentLike { }
            // `item.liked` still holds the pre-click state here, so tapping an already-liked
            // comment shows "取消点赞".
            itemView.context.toast(if (item.liked) "取消点赞" else "点赞成功")
        }
        // The listener is reassigned on each bind, so it always uses the latest item and
        // articleId.
        actionMore.setOnClickListener { showPopupMenu(articleId, it, item, commentFileOn) }
    }

    @SuppressLint("RestrictedApi")
    private fun showPopupMenu(articleId: Int, v: View, item: CommentInternal, commentFileOn: Boolean = false) {
        val popupMenu = PopupMenu(v.context, v)
        popupMenu.inflate(R.menu.comment_pay_menu)
        popupMenu.setOnMenuItemClickListener { menuItem ->
            return@setOnMenuItemClickListener when (menuItem.itemId) {
                R.id.item_dislike -> {
                    if (item.origin != null) {
                        // For a comment with an origin, the origin's id goes in the first id slot
                        // and this comment's id in the second; otherwise this comment's id goes
                        // first and null second.
                        PostCommentActivity.startInstance(itemView.context, articleId, item.origin!!.id, item.id, item.comment, commentFileOn)
                    } else {
                        PostCommentActivity.startInstance(itemView.context, articleId, item.id, null, item.comment, commentFileOn)
                    }
                    true
                }
                R.id.item_report -> {
                    itemView.context.toast("举报成功")
                    true
                }
                R.id.item_copy -> {
                    item.comment.copyToClipboard(itemView.context)
                    true
                }
                else -> false
            }
        }
        // The popup's menu is wrapped in a MenuPopupHelper, which requires casting it to
        // MenuBuilder, so that setForceShowIcon can show the item icons; these restricted
        // support-library classes are why the lint warning is suppressed above.
        val menuHelper = MenuPopupHelper(
            v.context,
            popupMenu.menu as MenuBuilder,
            v
        )
        menuHelper.setForceShowIcon(true)
        menuHelper.show()
    }

}
