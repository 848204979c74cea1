/*
 * Shows a list of pay columns as cards with avatar, cover, title, author, discount badge and
 * price, then replaces the description with a countdown or a progress line. Tapping a card fetches
 * the column's detail and stores its paid flag on the item. A paid column opens the
 * purchased-columns screen, and an unpaid one posts a PayColumnPresentEvent on the default
 * EventBus.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.Index.PurchasedPayColumnsActivity
import com.brilelia.sspaiandroid.event.PayColumnPresentEvent
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.utils.dealWithTime

import java.sql.Timestamp

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

/**
 * mContext must be a BaseActivity whenever a paid column is tapped, since the click handler casts
 * it. Reassigning payColumns only shows on screen after the adapter is notified.
 */
class IndexPayColumnAdapter(val mContext:Context?,var payColumns:List<PayColumn>): RecyclerView.Adapter<IndexPayColumnViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndexPayColumnViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.list_item_index_pay_column,parent,false)
        return IndexPayColumnViewHolder(view)
    }

    override fun onBindViewHolder(holder: IndexPayColumnViewHolder, position: Int) {
        val payColumn = payColumns[position]
        holder.apply {
            imageViewAvatar.setImageURI(payColumn.avatar)
            imageViewCover.setImageURI(payColumn.banner)
            textViewTitle.text = payColumn.title
            textViewUserName.text = payColumn.nickname
            textViewContent.text = payColumn.desc
            imageViewTip.visibility = if (payColumn.isDiscount) View.VISIBLE else View.GONE
            // Divides fee by 100.0 and formats it to two decimals, so a fee of 1990 shows as
            // ￥19.90.
            textViewPrice.text = String.format("￥%.2f",payColumn.fee/100.0)

            val timeStamp = Timestamp(System.currentTimeMillis())

            // Compares seconds, so stime is in seconds. If now is 1000 s and stime is 1600,
            // pastTime is -600 and dealWithTime receives 600.
            if (timeStamp.time/1000.0 < payColumn.stime){
                val pastTime = timeStamp.time/1000 - payColumn.stime
                textViewContent.text = dealWithTime(-pastTime.toInt())

            }else{
                // Finished columns show articleTotal and ongoing ones show updateTotal; either
                // text overwrites desc.
                textViewContent.text = if (payColumn.isEnd) "已完结，共${payColumn.articleTotal}篇" else
                    "已更新 ${payColumn.updateTotal}篇"
            }


            // Each bind sets a fresh listener, so a recycled holder always acts on the column it
            // currently shows.
            itemView.onClick {
                IdBody(payColumn.id).fetchPayColumnDetail {
                    // Writes the fetched flag back into the shared list item, so later binds and
                    // receivers see it.
                    payColumn.isPay = it.isPay
                    if (it.isPay)
                        PurchasedPayColumnsActivity.startTargetActivity(mContext as BaseActivity,payColumn)
                    else
                        EventBus.getDefault().post(PayColumnPresentEvent(payColumn))
                }

            }

        }


    }

    override fun getItemCount(): Int = payColumns.size

}
