/*
 * Mixes articles, pay-column boxes and advertisement boxes in one list. Each item's runtime class
 * picks a view-type code, that code picks the layout and holder, and the holder's class then picks
 * the cast used when binding.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.utils.inflate

class IndexListAdapter(loadMoreTrigger: () -> Unit) : PaginationAdapter<Any, RecyclerView.ViewHolder>(loadMoreTrigger) {
    override fun childItemViewType(position: Int): Int {
        val item = getItem(position)
        // Any item that is neither box maps to TYPE_ARTICLE, so every such item must be an Article
        // for the later cast to succeed.
        return when (item) {
            is PayColumnBox -> TYPE_PAY
            is AdvertisementBox -> TYPE_AD
            else -> TYPE_ARTICLE
        }
    }

    override fun childViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_PAY -> PayColumnVH(parent.inflate(R.layout.item_banner_pay))
        TYPE_AD -> AdvertisementVH(parent.inflate(R.layout.item_banner_advertisement))
        else -> IndexArticleVH(parent.inflate(R.layout.list_item_index_article))
    }

    /**
     * The holder's class, not the view type, chooses the cast here; a holder of any other class
     * binds nothing.
     */
    override fun childBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
        is IndexArticleVH -> holder.bind(getItem(position) as Article)
        is PayColumnVH -> holder.bind(getItem(position) as PayColumnBox)
        is AdvertisementVH -> holder.bind(getItem(position) as AdvertisementBox)
        else -> Unit
    }

    /**
     * The three codes must stay distinct, because childViewHolder maps each one back to its own
     * layout.
     */
    companion object {
        private const val TYPE_ARTICLE = 2
        private const val TYPE_PAY = 4
        private const val TYPE_AD = 8
    }
}
