/*
 * Holds a growing list of items for a RecyclerView and adds one trailing footer row while more
 * pages may exist. Reading an item near the end through getItem calls loadMoreTrigger, and status
 * then stays Loading, blocking repeat calls, until submitList delivers the next page. noMoreData
 * drops the footer for good. Subclasses build, type and bind the real rows through the three child
 * methods.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.utils.inflate

abstract class PaginationAdapter<V, T: RecyclerView.ViewHolder>(val loadMoreTrigger: () -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class LoadStatus {
        Loaded, Loading, Failed
    }

    /**
     * View type of the footer row; childItemViewType must never return this value, or real rows
     * would get the footer holder.
     */
    private val TYPE_MORE = 64812
    /**
     * With 20 items plus the footer, itemCount is 21, so getItem(18) or any later position fires a
     * load.
     */
    private val preLoad = 3

    private var status = LoadStatus.Loaded
    private val data = ArrayList<V>()
    private var hasMore = true

    /**
     * When empty is true, the current items are dropped first, so the call replaces the list
     * instead of appending, and paging restarts after it.
     */
    fun submitList(data: List<V>, empty: Boolean = false) {
        if (empty) {
            this.data.removeAll { true }
            hasMore = true
        }
        this.data.addAll(data)
        this.status = LoadStatus.Loaded

        notifyDataSetChanged()
    }

    fun updateItem(position: Int, item: V) {
        data[position] = item

        notifyDataSetChanged()
    }

    fun addItem(position: Int, item: V) {
        data.add(position, item)

        notifyDataSetChanged()
    }

    fun noMoreData() {
        hasMore = false

        notifyDataSetChanged()
    }

    fun getItem(position: Int): V {
        tryTriggerLoadMore(position)

        return data[position]
    }

    private fun tryTriggerLoadMore(position: Int) {
        if (!hasMore) return

        if (status != LoadStatus.Loading && position >= itemCount - preLoad) {
            status = LoadStatus.Loading
            loadMoreTrigger()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasMore && position == itemCount - 1) TYPE_MORE else childItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_MORE) MoreVH(parent.inflate(R.layout.item_more))
        else childViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        // Ten items with hasMore give 11; an empty list gives 0, so no footer shows before the
        // first page arrives.
        return data.size + if (!hasMore || data.isEmpty()) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (hasMore && position == itemCount - 1) {
        }
        else {
            // The cast holds because every non-footer view type was created by childViewHolder.
            childBindViewHolder(holder as T, position)
        }
    }

    abstract fun childViewHolder(parent: ViewGroup, viewType: Int): T
    abstract fun childItemViewType(position: Int): Int
    abstract fun childBindViewHolder(holder: T, position: Int)

    inner class MoreVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }
}
