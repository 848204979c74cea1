/*
 * Binds purchase records into RecyclerView rows showing title, progress hint, banner, avatar,
 * nickname and an unread marker. Tapping a row first hands the record to the optional callback,
 * then sends an UnreadBody request for its id. On a verified reply the record in the shared
 * payColumns list is swapped for a copy with no_read false, and the list is redrawn. Header rows
 * are inflated, but their bind step leaves them unchanged.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.services.network.UnreadBody
import com.brilelia.sspaiandroid.services.network.apiresponse.PurchaseRecord

import org.jetbrains.anko.onClick

/**
 ** 用户购买记录列表
 */
class PurchasedUserListAdapter(context: Context,
                               private val payColumns: MutableList<PurchaseRecord>,
                               productTapCallback: ((PurchaseRecord) -> Unit)?
) : CommonListAdapter<PurchaseRecord>(context, payColumns, productTapCallback) {

    val title: String by lazy { "购买记录" }

    override
    fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder =
            PurchasedUserHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.list_item_pay_column_user, parent, false)
            )

    override
    fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val holderItem = holder as PurchasedUserHolder
        val payColumn = getItem(position)

        holderItem.textViewTitle.text = payColumn.title
        // Finished columns show only the total, so article_total 12 gives "已完结，共 12 篇". Otherwise
        // updated over total is shown, so update_total 3 gives "3/12 篇".
        holderItem.textViewHint.text = if (payColumn.is_end) {
            "已完结，共 ${payColumn.article_total} 篇"
        } else {
            "${payColumn.update_total}/${payColumn.article_total} 篇"
        }


        holderItem.imageViewContent.setImageURI(payColumn.banner)
        holderItem.imageViewAvatar.setImageURI(payColumn.avatar)
        holderItem.textViewUserName.text = payColumn.nickname
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
        // when it is hidden.
        holderItem.imageViewUnreadTip.visibility = if (payColumn.no_read) View.VISIBLE else View.INVISIBLE

        // The listener is reset on every bind and captures this position's record, so a recycled
        // view never reports the record it showed before.
        holderItem.itemView.onClick {
            productTapCallback?.invoke(payColumn)
            //标记为已读，成功后隐藏未读提示
            UnreadBody(payColumn.id).send {
                it.verify {
                    // The record is found again by equality because the list may have changed
                    // while the request was running. If the record is gone, indexOf returns -1 and
                    // the replacement is skipped.
                    val index = payColumns.indexOf(payColumn)
                    if (index >= 0) payColumns[index] = payColumn.copy(no_read = false)
                    notifyDataSetChanged()
                }
            }
        }
    }

    override
    fun onCreateHeaderViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder =
            PurchasedUserHeaderHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_pay_column_user_header, parent, false))

    override
    fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
    }

    /**
     * Each view is looked up once per holder on first use and then reused across rebinds.
     */
    class PurchasedUserHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewContent: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
        val textViewUserName: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewUserName) }
        val textViewHint: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewHint) }
        val textViewTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        val imageViewContent: SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewContent) }
        val imageViewAvatar: SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewAvatar) }
        val imageViewUnreadTip: ImageView by lazy { itemView.findViewById<ImageView>(R.id.imageViewUnreadTip) }
    }

    class PurchasedUserHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewHeader: TextView by lazy { itemView.findViewById<TextView>(titleViewHeaderId) }
    }
}

/**
 * Id the header holder passes to findViewById in place of an R.id value.
 */
val titleViewHeaderId = 0x01231232
