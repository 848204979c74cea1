/*
 * Renders a horizontal strip of paid columns inside one outer list row, with a "more" button that
 * opens the full list. The outer holder gives its nested RecyclerView a horizontal layout manager
 * and an adapter over the box's columns. The nested adapter inflates one item view per column and
 * hands that column to the item holder. The item holder fills images and texts, then replaces the
 * description with a status line chosen by comparing the current time, in seconds, with the
 * column's start time. Tapping an item fetches the column's detail, copies the purchase flag back
 * onto the shared column, and then either opens the purchased-column screen or posts an event.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.Index.AllPayColumnActivity
import com.brilelia.sspaiandroid.activities.Index.PurchasedPayColumnsActivity
import com.brilelia.sspaiandroid.event.PayColumnPresentEvent
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.utils.inflate

import java.sql.Timestamp

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

class PayColumnVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val recyclerView by bindView<RecyclerView>(R.id.recycler_view)
    private val actionMore by bindView<LinearLayout>(R.id.action_more)

    fun bind(box: PayColumnBox) {
        // A new layout manager and adapter are made on every bind, so a recycled row shows only
        // the box it was last bound with.
        recyclerView.layoutManager = LinearLayoutManager(itemView.context,LinearLayoutManager.HORIZONTAL,false)
        recyclerView.adapter = PayColumnAdapter(box.data)
        actionMore.setOnClickListener {
            // The cast assumes the host context is a BaseActivity; any other context throws
            // ClassCastException on tap.
            AllPayColumnActivity.startTargetActivity(itemView.context as BaseActivity)
        }

    }


    class PayColumnAdapter(val data: List<PayColumn>): RecyclerView.Adapter<PayColumnItemVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayColumnItemVH {
            return PayColumnItemVH(parent.inflate(R.layout.item_banner_item_pay))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: PayColumnItemVH, position: Int) {
            holder.bind(data[position])
        }
    }

    class PayColumnItemVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewAvatar by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewAvatar) }
        val imageViewCover by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
        val imageViewTip by lazy { itemView.findViewById<ImageView>(R.id.imageViewTip) }
        val textViewTitle by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        val textViewContent by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
        val textViewUserName by lazy { itemView.findViewById<TextView>(R.id.textViewUserName) }

        fun bind(payColumn: PayColumn) {
            imageViewAvatar.setImageURI(payColumn.avatar)
            imageViewCover.setImageURI(payColumn.banner)
            textViewTitle.text = payColumn.title
            textViewUserName.text = payColumn.nickname
            textViewContent.text = payColumn.desc
            imageViewTip.visibility = if (payColumn.isDiscount) View.VISIBLE else View.GONE
            /* 判断状态 */
            val nowTime = Timestamp(System.currentTimeMillis())
            // stime is treated as seconds, and dividing by 1000.0 keeps the fraction, so a start
            // later within the current second still counts as upcoming.
            if (nowTime.time / 1000.0 < payColumn.stime) {
                /* 新专栏即将开始，显示倒计时 */
                val diff = payColumn.stime - (nowTime.time / 1000).toInt()
                // Each of the three branches replaces the desc text set just above.
                textViewContent.text = dealWithTime(diff)
            }  else if (payColumn.isEnd) {
                /* 已经完结 */
                textViewContent.text = "已完结，共${payColumn.articleTotal}篇"
            } else {
                /* 连载中，显示已更新篇数 */
                textViewContent.text = "已更新 ${payColumn.updateTotal}篇"
            }

            // The listener is replaced on each bind, so a recycled item acts on the column it
            // currently shows.
            itemView.onClick {
                IdBody(payColumn.id).fetchPayColumnDetail {
                    /* 同步是否已购买 */
                    payColumn.isPay = it.isPay

                    if (it.isPay) {
                        PurchasedPayColumnsActivity.startTargetActivity(itemView.context as BaseActivity,
                            payColumn)
                    } else {
                        // Unpurchased columns are left to whichever subscriber handles
                        // PayColumnPresentEvent.
                        EventBus.getDefault().post(PayColumnPresentEvent(payColumn))
                    }
                }
            }

        }

        /**
         * Integer division truncates at each unit. For example, 90000 seconds gives 1500 minutes,
         * 25 hours and 1 day, so the result is the day text. An input of 3599 gives 59 minutes,
         * and anything under 60 gives 0 minutes.
         */
        private fun dealWithTime(since:Int): String {
            val diffMin = (since / 60)
            val diffHour = diffMin / 60
            val diffDay = diffHour / 24
            if (diffDay >= 1) {
                return (diffDay.toString()) + " " +
                        "天后开始连载"
            } else if (diffHour >= 1) {
                return diffHour.toString() + " " + "小时后开始连载"
            } else return diffMin.toString() + " " +
                    "分钟后开始连载"

        }

    }

}
