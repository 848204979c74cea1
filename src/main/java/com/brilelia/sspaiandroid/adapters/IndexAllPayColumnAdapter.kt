/*
 * Lists pay columns with avatar, banner, title, author nickname, a discount marker and a price.
 * Each row's description line is then replaced by either a countdown to the start time or the
 * column's progress. A tap fetches the column detail through IdBody and copies the returned paid
 * flag onto the column. It then opens the purchased-column screen if the column is paid, or
 * otherwise posts a PayColumnPresentEvent on the default EventBus. Binding and counting both read
 * this class's own payColumns property.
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

import java.sql.Timestamp

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

class IndexAllPayColumnAdapter(val context: Context, payColumns: List<PayColumn>, val paycolumnTapCallback: ((PayColumn) -> Unit)?)
    : CommonListAdapter<PayColumn>(context, payColumns, paycolumnTapCallback) {

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): IndexAllPayColumnViewHolder {

        val v = LayoutInflater.from(mContext).inflate(R.layout.list_item_all_pay_column, parent, false)


        return IndexAllPayColumnViewHolder(v)
    }

    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {

        val holder = viewHolder as IndexAllPayColumnViewHolder

        val column = payColumns[position]


        holder.imageViewAvatar.setImageURI(column.avatar)
        holder.imageViewCover.setImageURI(column.banner)
        holder.textViewTitle.text = column.title
        holder.textViewUserName.text = column.nickname
        // Every branch below overwrites this text, so desc never stays on screen.
        holder.textViewContent.text = column.desc


        holder.imageViewTip.visibility = if (column.isDiscount) View.VISIBLE else View.GONE


        // fee is in hundredths, so a fee of 1990 becomes 19.90 and shows as "￥19.90".
        holder.textViewPrice.text = String.format("￥%.2f", column.fee / 100.0)


        //时间差计算
        val dateNow = Timestamp(System.currentTimeMillis())

        //时间差
        if (dateNow.time / 1000.0 < column.stime) {

            // stime is in epoch seconds. A column starting 7,200 seconds from now gives span 7200.
            val span = column.stime - (dateNow.time / 1000).toInt()


            holder.textViewContent.text = dealWithTime(span)


        } else {

            // After the start time, a finished column shows its article total and an ongoing one
            // shows how many articles it has so far.
            if (column.isEnd) {
                holder.textViewContent.text = "已完结，共" + column.articleTotal + "篇"
            } else {
                holder.textViewContent.text = "已更新 " + column.updateTotal + "篇"
            }


        }


        //提交事件
        holder.itemView.onClick {

            // The callback changes the shared PayColumn object, so later binds and taps see the
            // fetched isPay.
            IdBody(column.id).fetchPayColumnDetail {

                column.isPay = it.isPay

                if (it.isPay){

                    // mContext must be a BaseActivity, or this cast throws when the detail
                    // arrives.
                    PurchasedPayColumnsActivity.startTargetActivity(this@IndexAllPayColumnAdapter.mContext as BaseActivity,column)
                }else{
                    EventBus.getDefault().post(PayColumnPresentEvent(column))
                }
            }

        }

    }


    /**
     * Each unit is truncated by integer division. 7,200 seconds gives min 120, hour 2 and day 0,
     * so it returns "2 小时后开始连载". 90,000 seconds gives day 1. Anything under 60 seconds shows 0
     * minutes.
     */
    fun dealWithTime(since:Int):String{


            val min = since / 60
            val hour = min / 60
            val day = hour / 24

            if (day >= 1) {
                return day.toString() + " 天后开始连载"
            }

            if (hour >= 1) {
                return hour.toString() + " 小时后开始连载"
            }

            return min.toString() + " 分钟后开始连载"


    }


    override fun getItemCount(): Int {
        return payColumns.size
    }

    /**
     * Starts as the constructor list. Because it is a var, it can be replaced, and getItemCount
     * and binding follow the new list.
     */
    var payColumns: List<PayColumn> = payColumns

}
