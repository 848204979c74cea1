/*
 * Binds one article row in a purchased column's list. An unread article gets a bold black title
 * with a red drawable in front; a read article gets a plain grey title. Tapping the row marks the
 * Article object as read, restyles the title in place and posts an ArticlePresentEvent carrying
 * the article and its column on the default EventBus, where some subscriber presumably opens it.
 */
package com.brilelia.sspaiandroid.adapters

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.utils.dateFormate
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor

class PurchasedColumnArticleHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each view is looked up once on first access and then reused for later binds of this holder.
     */
    val textViewContent: TextView by lazy { itemView.findViewById<TextView>(R.id.textView_content) }
    val textViewLikesCount: TextView by lazy { itemView.findViewById<TextView>(R.id.textView_like_count) }
    val textViewDate: TextView by lazy { itemView.findViewById<TextView>(R.id.textView_date) }
    val imageViewCover: SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageView_cover) }

    fun bind(article: Article, payColumn: PayColumn) {
        // For like_total 12 and comment_total 3 this shows "12 · 3 评论".
        textViewLikesCount.text = "${article.like_total} · ${article.comment_total} 评论"
        textViewDate.text = article.released_at.dateFormate()
        imageViewCover.setImageURI(article.banner)
        if (article.is_read) {
            textViewContent.text = article.title
            textViewContent.textColor = ContextCompat.getColor(itemView.context, R.color.grey_161)
            textViewContent.typeface = Typeface.DEFAULT
        } else {
            // The title gets two leading spaces. The span below covers only the first one,
            // replacing it with the red drawable, and the second space is left as a gap before the
            // title.
            val imageName = "  ${article.title}"
            val spannableString = SpannableString(imageName)
            val drawable = ContextCompat.getDrawable(itemView.context, R.drawable.red)?.apply {
                // The bounds are the drawable's own intrinsic size; the multiplier of 1 does no
                // scaling.
                setBounds(0, 0, 1 * this.intrinsicWidth, 1 * this.intrinsicHeight)
            }
            // Range 0..1 limits the image to the first character; INCLUSIVE_EXCLUSIVE only matters
            // if text is later inserted at position 0.
            spannableString.setSpan(
                ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                0,
                1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            textViewContent.text = spannableString
            textViewContent.textColor = ContextCompat.getColor(itemView.context, R.color.black)
            textViewContent.typeface = Typeface.DEFAULT_BOLD
        }
        // Setting is_read on the shared Article means any later bind of it takes the read branch;
        // the restyling here mirrors that branch, so the row changes without rebinding.
        itemView.onClick {
            article.is_read = true
            textViewContent.text = article.title
            textViewContent.textColor = ContextCompat.getColor(itemView.context, R.color.grey_161)
            textViewContent.typeface = Typeface.DEFAULT
            EventBus.getDefault().post(ArticlePresentEvent(article, payColumn))
        }
    }
}
