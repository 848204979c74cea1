/*
 * Feeds paged Coupon items into a RecyclerView, inflating a list_item_coupon row per holder and
 * handing all display and click handling to CouponVH.bind. The click callback, the selected coupon
 * id and usageVisible given to the constructor are passed unchanged to every bind call.
 */
package com.brilelia.sspaiandroid.ui.adapters

import android.arch.paging.PagedListAdapter
import android.support.v7.util.DiffUtil
import android.view.ViewGroup
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.utils.inflate

class CouponAdapter(private val itemClickListener:(Coupon) -> Unit, private val checkedId:Int, private val usageVisible: Int = 0) : PagedListAdapter<Coupon, CouponVH>(DIFF) {


    companion object {
        /**
         * Rows are matched by id and redrawn only when data-class equality reports changed
         * contents.
         */
        private val DIFF = object : DiffUtil.ItemCallback<Coupon>() {
            override fun areItemsTheSame(oldItem: Coupon, newItem: Coupon): Boolean {
                return oldItem?.id == newItem?.id
            }

            override fun areContentsTheSame(oldItem: Coupon, newItem: Coupon): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponVH =
            CouponVH(parent.inflate(R.layout.list_item_coupon))

    override fun onBindViewHolder(holder: CouponVH, position: Int) {
        // A paged list can return null for items not yet loaded; such rows are left unbound.
        val item:Coupon = getItem(position) ?: return
        holder.bind(item, itemClickListener, checkedId, usageVisible)

    }

}
