/*
 * Shows a topic's header (banner, title, intro) above a list of its articles, on top of
 * CommonListAdapter, which supplies mContext, getItem and the header and item hooks. Binding a row
 * fills it from its Article and wires two taps. A tap on the row posts ArticlePresentEvent. A tap
 * on the more icon opens an action sheet that carries the article as a JSON tag. When a sheet
 * button is chosen, onOtherButtonClick rebuilds the article from that tag and shares, marks or
 * reports it. Set topic before the header is bound, or the header gets null values.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.baoyz.actionsheet.ActionSheet
import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.event.ComplainEvent
import com.brilelia.sspaiandroid.event.MarkEvent
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.manager.ShareKit
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.models.toArtitle
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.utils.SSPActionSheet
import com.brilelia.sspaiandroid.utils.dateFormate

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

/**
 * The adapter is its own ActionSheetListener, so one instance handles the sheet callbacks for
 * every row.
 */
class TopicArticleListAdapter(context: Context, articleList : MutableList<Article>, productTapCallback: ((Article) -> Unit)?) :
        CommonListAdapter<Article>(context, articleList, productTapCallback), ActionSheet.ActionSheetListener {

    /**
     * Read only in onBindHeaderViewHolder; if it changes after binding, the header shows the old
     * values until it is bound again.
     */
    var topic : Topic? = null

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ArticleItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_topic_article, parent, false))
    }


    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val item = getItem(position)
        // The cast holds because onCreateItemViewHolder only ever creates ArticleItemViewHolder.
        holder as ArticleItemViewHolder
        updateIndexArticleHolder(item, holder)
        holder.itemView.onClick(itemClickListener(item))
        holder.imageViewMore.onClick {
            // The sheet is anchored to the tapped icon. The order of the button titles sets the
            // indexes used in onOtherButtonClick: 0 is share, 1 is mark, 2 is report.
            val sheet = SSPActionSheet.createBuilder(mContext, it)
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("分享", "收藏", "举报")
            // A single listener serves every row, so the tapped row's article travels with the
            // sheet as its JSON tag.
            sheet.setTag(if (item != null)
                item.toJSONString()
            else
                null).setCancelableOnTouchOutside(true).setListener(this).show()
        }
    }


    /**
     * A tap on a row opens its article through ArticlePresentEvent.
     */
    private fun itemClickListener(item: Article): (View?) -> Unit = {
        EventBus.getDefault().post(ArticlePresentEvent(item))
    }

    override fun onOtherButtonClick(actionSheet: ActionSheet, index: Int) {
        // Rebuilds the article from the sheet's tag. Index 0 goes through ShareKit, indexes 1 and
        // 2 are posted on EventBus, and any other index does nothing.
        val article = actionSheet.tag.toArtitle()
        when(index){
            0 ->
                ShareKit.presentShareEvent(ShareEvent(mContext, article, null))
            1 ->
                EventBus.getDefault().post(MarkEvent(mContext, article, null))
            2 ->
                EventBus.getDefault().post(ComplainEvent(mContext, article, null))

        }
    }

    /**
     * Nothing needs to happen when the sheet is dismissed or cancelled.
     */
    override fun onDismiss(actionSheet: ActionSheet, isCancle: Boolean) {
    }


    override fun onCreateHeaderViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ArticleItemHeaderHolder(LayoutInflater.from(mContext).inflate(R.layout.view_topic_header, parent, false))
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The base class binds first; the topic fields are then written over it.
        super.onBindHeaderViewHolder(holder, position)
        holder as ArticleItemHeaderHolder
        holder.imageViewCover.setImageURI(topic?.banner)
        holder.textViewTitle.text = topic?.title
        holder.textViewSummary.text = topic?.intro
    }


    class ArticleItemHeaderHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is found on first access and then reused for the life of the holder.
         */
        val textViewTitle : TextView by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        val textViewSummary : TextView by lazy { itemView.findViewById<TextView>(R.id.textViewSummary) }
        val imageViewCover : SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
    }

    class ArticleItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewToGone: LinearLayout by lazy { itemView.findViewById<LinearLayout>(R.id.viewToGone) }
        val textViewUserName: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewUserName) }
        val textViewTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        val textViewContent: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
        val imageViewCover: SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
        val imageviewAvatar: SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageviewAvatar) }
        val textViewDate: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewDate) }
        val imageViewMore: ImageView by lazy { itemView.findViewById<ImageView>(R.id.imageViewMore) }
        val textViewLikesCount: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewLikesCount) }
    }


    /**
     * Every row field is set on each bind, so a recycled holder keeps nothing from the article it
     * showed before.
     */
    private fun updateIndexArticleHolder(article : Article?, indexArticleHolder: ArticleItemViewHolder){
        // Short titles are padded with trailing spaces
        var title = if ((article?.title?.length ?: 0) < 20) article?.title + "                         " else article?.title
        indexArticleHolder.textViewTitle.text = title
        indexArticleHolder.textViewUserName.text = article?.author?.nickname
        indexArticleHolder.imageViewCover.setImageURI(article?.banner)
        indexArticleHolder.imageviewAvatar.setImageURI(article?.author?.displayAvatar)
        // For example, like_total 5 and comment_total 2 give "5 · 2 评论".
        indexArticleHolder.textViewLikesCount.text = "${article?.like_total} · ${article?.comment_total} 评论"
        // The date is formatted only when an article exists; otherwise the date text is cleared to
        // null.
        indexArticleHolder.textViewDate.text = if (article != null) article.released_at.dateFormate() else null
    }
}
