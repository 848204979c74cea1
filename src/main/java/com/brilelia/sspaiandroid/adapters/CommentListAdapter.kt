/*
 * Shows an article's comments in a paginated RecyclerView, with paging handled by
 * PaginationAdapter through the given trigger. Every row gets the same view type, and isPay picks
 * the paid or the regular comment layout. Each holder is given dataSetChange, so a row can push an
 * edited CommentInternal back through updateItem. Binding passes the article id, series id and
 * canCommentFile flag along with the item. toInternal turns an API comment into the
 * CommentInternal this list holds.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiComment
import com.brilelia.sspaiandroid.utils.inflate

class CommentListAdapter(
        private val articleId: Int,
        private val isPay: Boolean,
        private val seriesId: Int,
        private val canCommentFile: Boolean,
        trigger: () -> Unit
): PaginationAdapter<CommentInternal, RecyclerView.ViewHolder>(trigger) {
    private val typeComment = 4

    /**
     * Holders call this with their position and a new item, for example after a like, so that the
     * stored item is replaced.
     */
    private val dataSetChange: (Int, CommentInternal) -> Unit = { i, it ->
        updateItem(i, it)
    }

    /**
     * Reads chosen_at of the item at index itemCount - 1, so the list must not be empty; with
     * itemCount 0 the index would be -1.
     */
    fun lastChosenAt(): Int {
        return getItem(itemCount -1).chosen_at
    }

    /**
     * Position is ignored, and every child row reports type 4.
     */
    override fun childItemViewType(position: Int): Int {
        return typeComment
    }

    override fun childViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            isPay -> {
                PayCommentVH(parent.inflate(R.layout.item_comment_pay), dataSetChange)
            }
            else -> {
                CommentVH(parent.inflate(R.layout.list_item_comment), dataSetChange)
            }
        }
    }

    /**
     * Holders that are not a BaseCommentVH are left unbound.
     */
    override fun childBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BaseCommentVH)?.let {
            it.bind(position,
                    getItem(position),
                    articleId,
                    seriesId,
                    canCommentFile)
        }
    }
}

/**
 * origin defaults to null and is stored as given. chosen_at is copied over, so lastChosenAt works
 * on mapped items.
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
