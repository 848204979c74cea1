package com.brilelia.sspaiandroid.adapters

import android.arch.paging.PagedListAdapter
import android.support.v4.app.FragmentManager
import android.support.v7.util.DiffUtil
import android.view.ViewGroup

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.utils.inflate

class ProCommentListAdapter(private val articleId: Int,
                            private val fragmentManager: FragmentManager) : PagedListAdapter<CommentInternal, CommentVH>(DIFF) {
    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<CommentInternal>() {
            override fun areItemsTheSame(oldItem: CommentInternal, newItem: CommentInternal): Boolean {
                // Items match by id alone, so an edited comment keeps its row and only rebinds.
                return oldItem?.id == newItem?.id
            }

            override fun areContentsTheSame(oldItem: CommentInternal, newItem: CommentInternal): Boolean {
                return oldItem == newItem
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentVH {
        return CommentVH(parent.inflate(R.layout.list_item_comment))
    }

    override fun onBindViewHolder(holder: CommentVH, position: Int) {
        // getItem returns null for placeholders not yet loaded, and such a holder is then left
        // unbound.
        getItem(position)?.apply {
            // The holder's default update callback is a no-op; no series id, no comment files.
            holder.bind(position, this, articleId, 0, false)

        }
    }
}
