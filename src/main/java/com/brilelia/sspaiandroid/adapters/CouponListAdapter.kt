/*
 * Binds Coupon items to coupon list rows for a RecyclerView, building on CommonListAdapter, which
 * supplies the context, item access and tap callback. onCreateItemViewHolder inflates a row, and
 * onBindItemViewHolder fills it from the coupon's fields: the selection mark, the validity text,
 * the amount and the description. The selectCoupon field is read on every bind, so after it
 * changes the rows have to be bound again for the marks to move.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.utils.dateFormateYYYYmmdd

import org.jetbrains.anko.onClick

class CouponListAdapter(context: Context?, couponList: MutableList<Coupon>, productTapCallback: ((Coupon)->Unit)?)  :
        CommonListAdapter<Coupon>(context, couponList, productTapCallback) {

        /**
         * When non-null, each bind overwrites the bound coupon's isSelect with whether its id
         * equals this coupon's id. When null, every coupon keeps its existing isSelect.
         */
        var selectCoupon: Coupon? = null
        var payColumn: PayColumn? = null

        override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(mContext).inflate(R.layout.list_item_coupon, parent, false)
                return CouponItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
                val coupon = getItem(position)
                val couponHolder = holder as CouponItemViewHolder

                // Only the coupon matching the current selection stays marked as selected
                selectCoupon?.let {  coupon.isSelect = it.id == coupon.id  }

                // INVISIBLE rather than GONE keeps the mark's space, so unselected rows keep the
                // same layout as the selected one.
                couponHolder.imageViewSelect.visibility = if (coupon.isSelect) View.VISIBLE else View.INVISIBLE

                val stime = coupon.stime.dateFormateYYYYmmdd()
                val etime = coupon.etime.dateFormateYYYYmmdd()

                // A coupon with both times at zero gets the permanent-validity label, and the
                // formatted stime and etime are not shown.
                if (coupon.stime == 0 && coupon.etime == 0){
                        couponHolder.textViewDate.text = "永久有效"
                }else{
                        couponHolder.textViewDate.text = "有效期 $stime - $etime"
                }

                // Type 1 shows discount times ten with two decimals, so discount 0.85 gives
                // "8.50". Type 2 shows fee divided by 100, so fee 1500 gives "15.00". Only type 1
                // shows the tip image. Any other type value sets none of these views.
                when (coupon.type){
                        1 ->{
                                couponHolder.textViewTitle.text = "折扣券"
                                couponHolder.textViewAmount.text = String.format("%.2f", coupon.discount*10)
                                couponHolder.textViewDesc.text = "适用于购买任意少数派付费栏目"
                                couponHolder.imageViewTip.visibility = View.VISIBLE
                        }
                        2 ->{
                                couponHolder.textViewTitle.text = "代金券"
                                couponHolder.textViewAmount.text = String.format("%.2f", coupon.fee/100f)
                                couponHolder.textViewDesc.text = "适用于购买任意少数派付费栏目"
                                couponHolder.imageViewTip.visibility = View.GONE
                        }
                }

                // The listener is set again on every bind, so a recycled row reports the coupon it
                // currently shows. A tap does nothing when the callback is null.
                couponHolder.itemView.onClick { productTapCallback?.invoke(coupon) }

                // The description depends on what the coupon applies to and replaces the one set above
                when (coupon.objectType){
                        0 ->  {
                                couponHolder.textViewDesc.text = "任意栏目或正版软件"
                        }
                        1 -> {
                                // A non-zero objectId shows the coupon's title as the single
                                // column it applies to. Zero means any paid column.
                                if (coupon.objectId != 0){
                                        couponHolder.textViewDesc.text = "适用栏目《${coupon.title}》"
                                }else{
                                        couponHolder.textViewDesc.text = "任意付费栏目"
                                }
                        }
                        2 -> {
                                // Here the title is shown bare, without the column wording used
                                // for objectType 1.
                                if (coupon.objectId != 0){
                                        couponHolder.textViewDesc.text = coupon.title
                                }else{
                                        couponHolder.textViewDesc.text = "任意正版软件"
                                }
                        }
                }
        }

        class CouponItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                /**
                 * Each view is found with findViewById on first access and then cached, so later
                 * binds of a recycled holder skip the lookup.
                 */
                val imageViewTip: ImageView by lazy { itemView.findViewById<ImageView>(R.id.imageViewTip) }
                val imageViewSelect: ImageView by lazy { itemView.findViewById<ImageView>(R.id.imageViewSelect) }
                val textViewAmount: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewAmount) }
                val textViewTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
                val textViewDesc: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewDesc) }
                val textViewDate: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewDate) }
        }

}
