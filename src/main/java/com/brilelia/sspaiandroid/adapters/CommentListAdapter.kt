package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.brilelia.sspaiandroid.R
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
     * Passed to every holder so it can replace the comment at index i in the adapter.
     */
    private val dataSetChange: (Int, CommentInternal) -> Unit = { i, it ->
        updateItem(i, it)
    }

    fun lastChosenAt(): Int {
        // Reads the item at itemCount - 1, so at least one item is needed.
        return getItem(itemCount -1).chosen_at
    }

    override fun childItemViewType(position: Int): Int {
        return typeComment
    }

    override fun childViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            // Paid content uses its own layout and holder, but both get the same update callback.
            isPay -> {
                PayCommentVH(parent.inflate(R.layout.item_comment_pay), dataSetChange)
            }
            else -> {
                CommentVH(parent.inflate(R.layout.list_item_comment), dataSetChange)
            }
        }
    }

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
