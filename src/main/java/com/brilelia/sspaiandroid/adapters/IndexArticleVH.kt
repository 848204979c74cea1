/*
 * Binds one Article to a list row and turns taps into events. Views are looked up lazily on first
 * access and then reused for the holder's lifetime. bind fills in the text and images, preferring
 * the promote fields when they are non-empty, and attaches the click listeners. The more button
 * opens a themed popup menu whose items post mark or complain events on EventBus or pass a share
 * event to ShareKit.
 */
package com.brilelia.sspaiandroid.adapters

import android.annotation.SuppressLint
import android.support.v7.view.ContextThemeWrapper
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.qiniu.android.utils.StringUtils
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.event.ComplainEvent
import com.brilelia.sspaiandroid.event.MarkEvent
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.event.ShowUserPersonalPageEvent
import com.brilelia.sspaiandroid.manager.ShareKit
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.utils.dateFormate
import com.brilelia.sspaiandroid.utils.loadUrl

import org.greenrobot.eventbus.EventBus

class IndexArticleVH(itemView : View) : RecyclerView.ViewHolder(itemView) {
    private val viewToGone : LinearLayout by lazy {
        itemView.findViewById<LinearLayout>(R.id.viewToGone)
    }
    private val imageviewAvatar : SimpleDraweeView by lazy {
        itemView.findViewById<SimpleDraweeView>(R.id.imageviewAvatar)
    }
    private val imageViewCover : SimpleDraweeView by lazy {
        itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover)
    }
    private val imageViewMore : ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.imageViewMore)
    }
    private val textViewUserName : TextView by lazy {
        itemView.findViewById<TextView>(R.id.textViewUserName)
    }
    private val textViewTitle : TextView by lazy {
        itemView.findViewById<TextView>(R.id.textViewTitle)
    }
    private val textViewContent : TextView by lazy {
        itemView.findViewById<TextView>(R.id.textViewContent)
    }
    private val textViewLikesCount : TextView by lazy {
        itemView.findViewById<TextView>(R.id.textViewLikesCount)
    }
    private val textViewDate : TextView by lazy {
        itemView.findViewById<TextView>(R.id.textViewDate)
    }

    /**
     * Called again each time the holder is reused for another row; setOnClickListener replaces the
     * earlier listener, so each lambda captures the article currently shown.
     */
    fun bind(article : Article) {
        // A non-empty promote_title wins; an empty or null promote_title falls back to title, and
        // the intro line below falls back to summary the same way.
        textViewTitle.text = if (StringUtils.isNullOrEmpty(article?.promote_title)) article?.title else article.promote_title
        textViewContent.text = if (StringUtils.isNullOrEmpty(article?.promote_intro)) article?.summary else article.promote_intro
        textViewUserName.text = article?.author?.nickname
        // The same image query suffix is appended to whichever URL is chosen, so both the promote
        // image and the banner are requested with identical parameters.
        imageViewCover.loadUrl(if (StringUtils.isNullOrEmpty(article.promote_image)) "${article.banner}?imageView/0/w/1280/q/95" else "${article.promote_image}?imageView/0/w/1280/q/95")
        imageviewAvatar.setImageURI(article?.author?.displayAvatar)
        // Likes and comment counts are joined by a dot; for example, 12 likes and 3 comments give
        // "12 · 3 评论".
        textViewLikesCount.text = "${article.like_total} · ${article.comment_total} 评论"
        // The date text comes from dateFormate, and the recommend suffix is appended directly with
        // no space between them.
        textViewDate.text = "${article.recommend_to_home_at?.let { it.dateFormate() }}推荐"

        itemView.setOnClickListener {
            EventBus.getDefault().post(ArticlePresentEvent(article))
        }
        textViewUserName.setOnClickListener {
            // Tapping the name and tapping the avatar post the same event with the author's id, so
            // both lead to the same personal page.
            EventBus.getDefault().post(ShowUserPersonalPageEvent(article.author?.id!!))
        }

        imageviewAvatar.setOnClickListener {
            EventBus.getDefault().post(ShowUserPersonalPageEvent(article.author?.id!!))
        }

        imageViewMore.setOnClickListener {
            showPopupMenu(it, article)
        }
    }

    /**
     * MenuBuilder and MenuPopupHelper are restricted support-library APIs, so the lint check is
     * suppressed for this method.
     */
    @SuppressLint("RestrictedApi")
    private fun showPopupMenu(v: View, article: Article) {
        // The themed wrapper is shared with the helper below, so its popup uses AppPopupWindow.
        val wrapper = ContextThemeWrapper(v.context, R.style.AppPopupWindow)
        val menu = PopupMenu(wrapper, v)
        menu.inflate(R.menu.article_item_menu)

        // Each handled item returns true to mark the click as consumed; any other id returns
        // false.
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.item_star -> {
                    EventBus.getDefault().post(MarkEvent(v.context, article, null))
                    return@setOnMenuItemClickListener true
                }
                R.id.item_share -> {
                    // Sharing is passed to ShareKit directly instead of being posted on EventBus
                    // like the other items.
                    ShareKit.presentShareEvent(ShareEvent(v.context, article, null))
                    return@setOnMenuItemClickListener true
                }
                R.id.item_report -> {
                    EventBus.getDefault().post(ComplainEvent(v.context, article, null))
                    return@setOnMenuItemClickListener true
                }
                else  -> {
                    return@setOnMenuItemClickListener  false
                }
            }
        }

        // Show the menu through MenuPopupHelper so that item icons are visible
        val menuHelper: MenuPopupHelper = MenuPopupHelper(wrapper, menu.menu as MenuBuilder, v)
        menuHelper.setForceShowIcon(true)
        // Only the helper is shown, never the PopupMenu itself; it displays the same menu object,
        // so the item listener set above still handles the clicks.
        menuHelper.show()
    }
}
