/*
 * Renders one coupon row and sends taps to whatever the coupon applies to. bind fills the amount
 * and type label through bindDiscount or bindPriceTicket, then the description, selection mark and
 * validity period, and finally installs the click handler. Views are resolved lazily through
 * bindView. Holders are recycled, so any view bind does not set keeps its value from an earlier
 * coupon.
 */
package com.brilelia.sspaiandroid.ui.adapters

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.bindView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Index.AllPayColumnActivity
import com.brilelia.sspaiandroid.activities.Index.PayColumnDetailActivity
import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.ui.widgets.RoundOutline
import com.brilelia.sspaiandroid.utils.dateFormateYYYYmmdd

class CouponVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val coinFlag: ImageView by bindView(R.id.imageViewTip)
    private val amount: TextView by bindView(R.id.textViewAmount)
    private val type: TextView by bindView(R.id.textViewCouponType)
    private val desc: TextView by bindView(R.id.textViewDesc)
    private val period: TextView by bindView(R.id.textViewValidPeriod)
    private val checked: ImageView by bindView(R.id.imageViewSelect)


    fun bind(item: Coupon, itemClickListener: (Coupon) -> Unit, checkedId:Int, usageVisible: Int) {

        // Coupon types other than 1 and 2 leave the amount, type label and coin flag unchanged
        // from the previous binding.
        when (item.type) {
            1 -> bindDiscount(item)
            2 -> bindPriceTicket(item)
        }

        when (item.objectType) {
            0 -> {
                desc.text = "任意栏目或正版软件"
            }
            1 -> {
                // An objectId of 0 selects the generic text for the category; any other id shows
                // the coupon's title.
                if (item.objectId == 0) {
                    desc.text = "任意付费栏目"
                } else {
                    desc.text = "适用栏目《${item.title}》"
                }
            }
            2 -> {
                if (item.objectId == 0) {
                    desc.text = "任意正版软件"
                } else {
                    desc.text = item.title
                }
            }
        }

        itemView.clipToOutline = true
        itemView.outlineProvider = RoundOutline()

        // Visibility is set on both branches because a reused holder may still show the mark from
        // another coupon.
        if (item.id == checkedId) {
            checked.visibility = View.VISIBLE
        } else {
            checked.visibility = View.GONE
        }

        // Both times 0 selects the permanent text; otherwise both ends are formatted as dates.
        if (item.stime == 0 && item.etime == 0) {
            period.text = "永久有效"
        } else {
            period.text = "有效期 ${item.stime.dateFormateYYYYmmdd()} - ${item.etime.dateFormateYYYYmmdd()}"
        }

        itemView.setOnClickListener {
            itemClickListener(item)
        }

        val context = itemView.context

        // A tap opens the column list for objectType 0 or an objectId of 0 under type 1, a
        // column's detail page for a specific type 1 id, and a store URL in an external viewer for
        // type 2.
        itemView.setOnClickListener {
            when(item.objectType) {
                0 -> {
                    val intent = Intent(context, AllPayColumnActivity::class.java)
                    context.startActivity(intent)
                }
                1 -> {
                    if (item.objectId ==0) {
                        val intent = Intent(context, AllPayColumnActivity::class.java)
                        context.startActivity(intent)
                    } else {
                        PayColumnDetailActivity.startTargetActivity(context, item.objectId)
                    }
                }
                2 -> {
                    val url = if (item.objectId == 0) {
                        "https://store.example/mall"
                    } else {
                        "https://store.example/item/${item.objectId}"
                    }

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    context.startActivity(intent)
                }
            }
        }
    }

    private fun bindDiscount(item: Coupon) {
        coinFlag.visibility = View.GONE
        type.text = "折扣券"

        // The discount is scaled by ten for display, e.g. 0.85 becomes 8.5 and shows as 8.50.
        val value = item.discount * 10.0f
        amount.text = String.format("%.2f", value)

    }

    private fun bindPriceTicket(item: Coupon) {
        coinFlag.visibility = View.GONE
        type.text = "代金券"

        // The fee is in hundredths, e.g. 1500 becomes 15.0 and shows as ¥ 15.00.
        val value = item.fee / 100.0f
        amount.text = String.format("¥ %.2f", value)
    }

}
