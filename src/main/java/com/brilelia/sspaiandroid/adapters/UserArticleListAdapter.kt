/*
 * Binds Article items to personal-article rows in a RecyclerView, building on CommonListAdapter,
 * which supplies the context, the item list and the tap callback. onCreateItemViewHolder inflates
 * one row layout and wraps it in an ArticleItemViewHolder. onBindItemViewHolder fills the row
 * through updateArticleHolder and sets two click targets. A tap on the row posts an
 * ArticlePresentEvent on the default EventBus, while a tap on the more icon calls
 * productTapCallback if one was given. The nickname field is read on every bind, so it should be
 * set before rows are bound.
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
import com.qiniu.android.utils.StringUtils
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.utils.dateFormate
import com.brilelia.sspaiandroid.utils.loadUrl
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

class UserArticleListAdapter(context:Context?,
                             articles:List<Article>,
                             productTapCallback:((Article)->Unit)?) :
        CommonListAdapter<Article>(context, articles, productTapCallback) {

    /**
     * Rows that are already bound keep the old value until they are bound again.
     */
    var nickname: String? = null;

    override fun onCreateItemViewHolder(parent:ViewGroup?, viewType:Int):RecyclerView.ViewHolder {
        // Passing false for attachToRoot leaves attaching the row to RecyclerView, while parent
        // still supplies the layout params.
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_item_personal_article, parent, false);
        return ArticleItemViewHolder(v);
    }

    override fun onBindItemViewHolder(holder:RecyclerView.ViewHolder?, position:Int) {
        val article = getItem(position);

        // This smart cast throws ClassCastException if a holder of any other type reaches this
        // method.
        holder as ArticleItemViewHolder;

        updateArticleHolder(article,holder);

        // Listeners are set again on every bind, so a recycled row captures the current article
        // and not the one it showed before.
        holder.itemView.onClick {
            EventBus.getDefault().post(ArticlePresentEvent(article));
        };
        holder.imageViewMore.onClick {
            productTapCallback?.invoke(article);
        }
    }

    private fun updateArticleHolder(article: Article?,indexArticleHolder: ArticleItemViewHolder){
        indexArticleHolder.textViewTitle.text = article?.title;
        indexArticleHolder.textViewUserName.text = article?.author?.nickname;
        // Fall back to the adapter's nickname when the article carries no author name
        if (StringUtils.isNullOrEmpty(indexArticleHolder.textViewUserName.text.toString())){
            indexArticleHolder.textViewUserName.text = nickname;
        }
        indexArticleHolder.imageViewCover.loadUrl(article?.banner);
        indexArticleHolder.imageViewAvatar.setImageURI(article?.author?.displayAvatar);
        // For example, 12 likes and 3 comments gives "12 · 3 评论".
        indexArticleHolder.textViewLikesCount.text = "${article?.like_total} · ${article?.comment_total} 评论";
        // The date text is cleared when there is no article.
        indexArticleHolder.textViewDate.text = if (article != null) article.released_at.dateFormate() else null;

        // A banner rejected by StringUtils.isBlank hides the cover with GONE, so it takes no
        // space. VISIBLE has to be set back, because recycled rows keep the previous row's
        // visibility.
        if (StringUtils.isBlank(article?.banner)) {
            indexArticleHolder.imageViewCover.visibility = View.GONE;
        } else {
            indexArticleHolder.imageViewCover.visibility = View.VISIBLE;
        }
    }

     /**
      * Each view is looked up on first access and then cached in the holder, so findViewById runs
      * at most once per view for each row.
      */
     class ArticleItemViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView) {
            val textViewTitle:TextView by lazy { itemView.findViewById<TextView>(R.id.articleTitle) };
            val textViewContent:TextView by lazy { itemView.findViewById<TextView>(R.id.articleContent) };
            val textViewLikesCount:TextView by lazy { itemView.findViewById<TextView>(R.id.likeAndCommentCount) };
            val textViewDate:TextView by lazy { itemView.findViewById<TextView>(R.id.articleDate) };
            val textViewUserName:TextView by lazy { itemView.findViewById<TextView>(R.id.author) };

            val imageViewCover:SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.articleBanner) };
            val imageViewAvatar:SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.avatar) };
            val imageViewMore: ImageView by lazy { itemView.findViewById<ImageView>(R.id.imageViewMore) };
    }
}
