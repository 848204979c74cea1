/*
 * Feeds an index list whose header row holds horizontal advertisement and pay-column strips plus
 * one featured article, followed by ordinary article rows. Header and rows are filled by the same
 * routine, which uses an article's promoted title, intro and image when set and otherwise falls
 * back to its plain title, summary and banner. Each article's "more" icon opens an action sheet
 * that carries the article as a JSON string in its tag. When a button is picked, the adapter turns
 * the tag back into an article and posts a share, mark or complain event on the default EventBus.
 * The header reads its featured article from the base class's header map under "firstListItem".
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.baoyz.actionsheet.ActionSheet
import com.facebook.drawee.view.SimpleDraweeView
import com.qiniu.android.utils.StringUtils
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.Index.AllPayColumnActivity
import com.brilelia.sspaiandroid.activities.MainTabActivity
import com.brilelia.sspaiandroid.event.ComplainEvent
import com.brilelia.sspaiandroid.event.MarkEvent
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.models.Advertisement
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.toArtitle
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.utils.dateFormate
import com.brilelia.sspaiandroid.utils.loadUrl
import com.brilelia.sspaiandroid.utils.SSPActionSheet

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

/**
 * Also acts as the listener for every action sheet it opens, so button picks come back to
 * onOtherButtonClick.
 */
class IndexArticleListAdapter(
        context: Context?, topicList: List<Article>, productTapCallback: ((Article) -> Unit)?)
    : CommonListAdapter<Article>(context, topicList, productTapCallback), ActionSheet.ActionSheetListener {

    /**
     * Read only when the header binds, so a replaced list shows up on the next header bind.
     */
    var advertisements: List<Advertisement> = ArrayList()
    var payColumns: List<PayColumn> = ArrayList()
    /**
     * When true, every row is filled as an article, including position 1; when false, the row at
     * position 1 is collapsed.
     */
    var isMatrixActivity: Boolean = false

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val mView: View = LayoutInflater.from(mContext).inflate(R.layout.list_item_index_article, parent, false)
        return ArticleItemViewHolder(mView)
    }

    /**
     * Picks one of three cases: in matrix mode it fills the row; outside it, position 1 is hidden
     * and left unfilled; any other position is restored to full size and filled.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val article: Article? = getItem(position)
        val indexArticleHolder: ArticleItemViewHolder = holder as ArticleItemViewHolder

        if (isMatrixActivity) {
            updateIndexArticleHolder(article, indexArticleHolder)
        } else if (position == 1) {
            // Hiding the block alone could still leave its space, so it is also given 0x0 layout
            // params.
            holder.itemView.findViewById<LinearLayout>(R.id.viewToGone).visibility = View.GONE
            holder.itemView.findViewById<LinearLayout>(R.id.viewToGone).layoutParams =
                    RelativeLayout.LayoutParams(0, 0)
        } else {
            // Holders are recycled, so visibility and size are set back here after a holder may
            // have been hidden at position 1.
            holder.itemView.findViewById<LinearLayout>(R.id.viewToGone).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.viewToGone).layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            updateIndexArticleHolder(article, indexArticleHolder)
        }

        // Listeners are set again on each bind so that a recycled holder acts on the article it
        // now shows; itemClick and avatarClick come from the base class and build the handler.
        holder.itemView.onClick(itemClick(article))
        indexArticleHolder.imageviewAvatar.onClick(avatarClick(article))
        indexArticleHolder.imageViewMore?.onClick {
            // The article travels in the sheet's tag because the listener callback receives only
            // the sheet and the button index.
            SSPActionSheet.createBuilder(mContext!!, it!!)
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("分享", "收藏", "举报")
                    .setTag(article!!.toJSONString())
                    .setCancelableOnTouchOutside(true)
                    .setListener(this@IndexArticleListAdapter)
                    .show()
        }
    }

    /**
     * The index counts the other buttons in the order they were given, so 0 is share, 1 is mark
     * and 2 is complain; the cancel button never reaches this method.
     */
    override fun onOtherButtonClick(actionSheet: ActionSheet, index: Int) {
        val article : Article? = actionSheet.tag.toArtitle()
        when (index) {
            0 -> EventBus.getDefault().post(ShareEvent(mContext, article, null))
            1 -> EventBus.getDefault().post(MarkEvent(mContext, article, null))
            2 -> EventBus.getDefault().post(ComplainEvent(mContext, article, null))
        }
    }


    /**
     * Layout managers and the 40 spacing decorations are set once when the header is created, not
     * on bind, because each addItemDecoration call adds another decoration whose offsets stack.
     */
    override fun onCreateHeaderViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val mHeaderView: View = LayoutInflater.from(mContext).inflate(R.layout.list_item_index_header, parent, false)
        val layoutAdvertisement = mHeaderView.findViewById<RecyclerView>(R.id.layoutAdvertisement)
        val layoutPayColumns = mHeaderView.findViewById<RecyclerView>(R.id.layoutPayColumns)

        layoutPayColumns.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        layoutPayColumns.addItemDecoration(SpaceItemDecoration(40))

        layoutAdvertisement.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        layoutAdvertisement.addItemDecoration(SpaceItemDecoration(40))

        return ArticleItemHeaderHolder(mHeaderView)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        super.onBindHeaderViewHolder(holder, position)
        val headerHolder: ArticleItemHeaderHolder = holder as ArticleItemHeaderHolder

        // New child adapters are built on every header bind, so they show whatever advertisements
        // and payColumns hold at that moment.
        headerHolder.layoutAdvertisement.adapter = IndexAdvertisementAdapter(mContext, advertisements)
        headerHolder.layoutPayColumns.adapter = IndexPayColumnAdapter(mContext, payColumns)

        // When there is no featured article, the header's article views are left as inflated, but
        // its click handlers are still attached with a null article.
        val article: Article? = header["firstListItem"] as Article?

        if (article != null) {
            updateIndexArticleHolder(article, headerHolder.layoutArticleItemHolder)
        }
        headerHolder.layoutArticleItemHolder.itemView.onClick(headerItemClick(article))
        headerHolder.layoutArticleItemHolder.imageviewAvatar.onClick(headerAvatarClick(article))
        headerHolder.layoutArticleItemHolder.imageViewMore.onClick {
            // This sheet is built with MainTabActivity.mTabContext rather than mContext, and its
            // tag is null if there is no featured article.
            SSPActionSheet.createBuilder(MainTabActivity.mTabContext, it)
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("分享", "收藏", "举报")
                    .setTag(article?.toJSONString())
                    .setCancelableOnTouchOutside(true)
                    .setListener(this@IndexArticleListAdapter)
                    .show()
        }
        headerHolder.textViewMore.onClick {
            // This works only when mContext is a BaseActivity, since the cast is unchecked.
            AllPayColumnActivity.startTargetActivity(mContext as BaseActivity)
        }
    }

    /**
     * Fills one article view. For example, a promote_title of "" with a title of "Notes" shows
     * "Notes", and a like_total of 12 with a comment_total of 3 shows "12 · 3 评论".
     */
    private fun updateIndexArticleHolder(article: Article?, indexArticleHolder: ArticleItemViewHolder){
        // 未设置推荐文字则使用原文字内容
        indexArticleHolder.textViewTitle.text = if (StringUtils.isNullOrEmpty(article?.promote_title)) article?.title else article?.promote_title
        indexArticleHolder.textViewContent.text = if (StringUtils.isNullOrEmpty(article?.promote_intro)) article?.summary else article?.promote_intro
        indexArticleHolder.textViewUserName.text = article?.author?.nickname
        // 未设置推荐配图则使用原配图
        indexArticleHolder.imageViewCover.loadUrl(if (StringUtils.isNullOrEmpty(article?.promote_image)) article?.banner else article?.promote_image)
        indexArticleHolder.imageviewAvatar.setImageURI(article?.author?.avatar)
        indexArticleHolder.textViewLikesCount.text = "${article?.like_total} · ${article?.comment_total} 评论"
        indexArticleHolder.textViewDate.text = article?.released_at?.dateFormate()
    }

    /**
     * Required by ActionSheetListener; nothing needs to happen when a sheet closes.
     */
    override fun onDismiss(actionSheet: ActionSheet, isCancle: Boolean) {
    }


    /**
     * Wraps the embedded articleItem layout in an ArticleItemViewHolder, so that
     * updateIndexArticleHolder fills the header article the same way it fills a row.
     */
    class ArticleItemHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layoutPayColumns by lazy { itemView.findViewById<RecyclerView>(R.id.layoutPayColumns) }
        val layoutAdvertisement by lazy { itemView.findViewById<RecyclerView>(R.id.layoutAdvertisement) }
        val articleItem by lazy { itemView.findViewById<LinearLayout>(R.id.articleItem) }
        val layoutArticleItemHolder by lazy { ArticleItemViewHolder(articleItem) }
        val textViewMore by lazy { itemView.findViewById<TextView>(R.id.textViewMore) }
    }


    /**
     * Each view is looked up once, on first access, and then kept for the life of the holder.
     */
    class ArticleItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewToGone by lazy { itemView.findViewById<LinearLayout>(R.id.viewToGone) }
        val imageviewAvatar by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageviewAvatar) }
        val imageViewCover by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
        val imageViewMore by lazy { itemView.findViewById<ImageView>(R.id.imageViewMore) }
        val textViewUserName by lazy { itemView.findViewById<TextView>(R.id.textViewUserName) }
        val textViewTitle by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        val textViewContent by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
        val textViewLikesCount by lazy { itemView.findViewById<TextView>(R.id.textViewLikesCount) }
        val textViewDate by lazy { itemView.findViewById<TextView>(R.id.textViewDate) }
    }
}
