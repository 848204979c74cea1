package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.utils.dateFormate

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor

class PurchasedColumnArticleListAdapter(context: Context,
                                        articleList:MutableList<Article>,
                                        productTapCallback:((Article) -> Unit)?,
                                        val orderLayoutTapped:(String?) -> Unit) : CommonListAdapter<Article>(context, articleList, productTapCallback) {
    val payColumn:PayColumn by lazy { header["header"] as PayColumn }


    class PurchasedColumnArticleHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewContent by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
        val textViewUserName by lazy { itemView.findViewById<TextView>(R.id.textViewUserName) }
        val textViewTitle by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        val imageViewCover by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
        val imageViewAvatar by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewAvatar) }

        val imageViewOrder by lazy{ itemView.findViewById<ImageView>(R.id.imageViewOrder) }
        val textViewOrder by lazy{ itemView.findViewById<TextView>(R.id.textViewOrder) }
        val layoutOrder by lazy{ itemView.findViewById<LinearLayout>(R.id.layoutOrder) }

    }

    class PurchasedColumnArticleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewLikesCount by lazy { itemView.findViewById<TextView>(R.id.textViewLikesCount) }
        val textViewContent by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
        val textViewDate by lazy { itemView.findViewById<TextView>(R.id.textViewDate) }
        val imageViewCover by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
    }

    class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is PurchasedColumnArticleHeaderHolder) {
            holder.imageViewCover.setImageURI(payColumn?.banner)
            holder.textViewTitle.text = payColumn?.title
            holder.textViewUserName.text = payColumn?.nickname
            holder.imageViewAvatar.setImageURI(payColumn?.avatar)
            holder.textViewContent.text = "共 ${payColumn.articleTotal} 篇 | 已更新 ${payColumn.updateTotal} 篇"

            holder.layoutOrder.onClick {
                it?.apply {
                    if(holder.textViewOrder.text == "倒序查看"){//0
                        holder.layoutOrder.tag = 0
                        holder.imageViewOrder.imageResource = R.drawable.in_order
                        holder.textViewOrder.text = "顺序查看"
                    }else if(holder.textViewOrder.text == "顺序查看"){//-1
                        holder.layoutOrder.tag = -1
                        holder.imageViewOrder.imageResource = R.drawable.reverse_order
                        holder.textViewOrder.text = "倒序查看"
                    }
                    orderLayoutTapped(holder.textViewOrder.text.toString())
                }
            }
            if(holder.layoutOrder.tag == -1){
                holder.textViewOrder.text = "倒序查看"
                holder.imageViewOrder.imageResource = R.drawable.reverse_order
            }else{
                holder.textViewOrder.text = "顺序查看"
                holder.imageViewOrder.imageResource = R.drawable.in_order
            }
        }
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val item = getItem(position)
        val itemHolder = holder as PurchasedColumnArticleHolder
        itemHolder.textViewLikesCount.text = "${item?.like_total} · ${item?.comment_total} 评论"
        itemHolder.textViewDate.text = item!!.released_at.dateFormate()
        itemHolder.imageViewCover.setImageURI(item.banner)
        if(item.is_read){
            itemHolder.textViewContent.text = item.title
            itemHolder.textViewContent.textColor = ContextCompat.getColor(itemHolder.itemView.context, R.color.grey_161)
            itemHolder.textViewContent.typeface = Typeface.DEFAULT
        }else{
            val string = SpannableString("  " + item.title)

            val drawable = ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.red)
            if(drawable!=null){
                drawable.setBounds(0, 0, drawable.intrinsicWidth * 1, drawable.intrinsicHeight * 1)
            }
            val span = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
            string.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            itemHolder.textViewContent.text = string
            itemHolder.textViewContent.textColor = ContextCompat.getColor(itemHolder.itemView.context, R.color.black)
            itemHolder.textViewContent.typeface = Typeface.DEFAULT_BOLD
        }

        itemHolder.itemView.onClick {
            item.is_read = true
            itemHolder.textViewContent.text = item.title
            itemHolder.textViewContent.textColor = ContextCompat.getColor(itemHolder.itemView.context, R.color.grey_161)
            itemHolder.textViewContent.typeface = Typeface.DEFAULT
            EventBus.getDefault().post(ArticlePresentEvent(item, payColumn))
        }
    }
    override fun onCreateHeaderViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        if(payColumn.isTry){
            return EmptyHolder(LayoutInflater.from(mContext).inflate(R.layout.view_empty, parent, false))
        }
        val holder = PurchasedColumnArticleHeaderHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_pay_column_article_header, parent, false))
        holder.layoutOrder.tag = -1
        return holder
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return PurchasedColumnArticleHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_pay_column_article, parent, false))
    }

}
