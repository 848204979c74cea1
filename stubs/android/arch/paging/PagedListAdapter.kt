// Small stand-in written for this project: replaces android.arch.paging's PagedListAdapter
// (Paging 1.0). getItem(position) asks the list to load around position; submitList diffs the new
// list against the shown one with the given ItemCallback (on the main thread).
package android.arch.paging

import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView

abstract class PagedListAdapter<T : Any, VH : RecyclerView.ViewHolder>(
        private val diffCallback: DiffUtil.ItemCallback<T>) : RecyclerView.Adapter<VH>() {

    private var pagedList: PagedList<T>? = null

    private val listCallback = object : PagedList.Callback() {
        override fun onChanged(position: Int, count: Int) = notifyItemRangeChanged(position, count)
        override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
        override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
    }

    /** Shows list in place of the current one. Call it on the main thread. */
    open fun submitList(list: PagedList<T>?) {
        val previous = pagedList
        if (list === previous) return
        previous?.removeWeakCallback(listCallback)
        when {
            list == null -> {
                pagedList = null
                notifyItemRangeRemoved(0, previous!!.size)
            }
            previous == null -> {
                pagedList = list
                list.addWeakCallback(listCallback)
                notifyItemRangeInserted(0, list.size)
            }
            else -> {
                val oldItems = previous.snapshot()
                val newItems = list.snapshot()
                val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize() = oldItems.size
                    override fun getNewListSize() = newItems.size
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                            diffCallback.areItemsTheSame(oldItems[oldItemPosition], newItems[newItemPosition])
                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                            diffCallback.areContentsTheSame(oldItems[oldItemPosition], newItems[newItemPosition])
                    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int) =
                            diffCallback.getChangePayload(oldItems[oldItemPosition], newItems[newItemPosition])
                })
                pagedList = list
                list.addWeakCallback(listCallback)
                result.dispatchUpdatesTo(this)
            }
        }
    }

    /** The item at position, after asking the list to load the pages near it. */
    protected open fun getItem(position: Int): T? {
        val list = pagedList ?: throw IndexOutOfBoundsException("Item count is zero, getItem() call is invalid")
        list.loadAround(position)
        return list[position]
    }

    override fun getItemCount(): Int = pagedList?.size ?: 0
}
