/*
 * Fills one comment row with the name (plus an optional reply target), the text, like state, date,
 * an indent for replies, badges and an attached image. Tapping the avatar posts an event to open
 * the user's page. Tapping the image opens it in a viewer.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView

import com.bumptech.glide.Glide
import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.ImageViewerActivity
import com.brilelia.sspaiandroid.event.ShowUserPersonalPageEvent
import com.brilelia.sspaiandroid.services.network.apiresponse.FLAG_AUTH
import com.brilelia.sspaiandroid.utils.dateFormate
import com.brilelia.sspaiandroid.utils.dp2px

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.leftPadding

open class BaseCommentVH(itemView: View):RecyclerView.ViewHolder(itemView){
    val avatar:SimpleDraweeView by bindView(R.id.avatar)
    val username:TextView by bindView(R.id.textViewUserName)
    val comment:TextView by bindView(R.id.textViewComment)
    val liked:ImageView by bindView(R.id.imageViewLike)
    val likeCount:TextView by bindView(R.id.textViewLikeCount)
    val date:TextView by bindView(R.id.textViewDate)
    val actionMore:ImageView by bindView(R.id.imageViewMore)
    val powerBadge:ImageView by bindView(R.id.imageViewBadge)
    val commentFile:SimpleDraweeView by bindView(R.id.comment_file)
    val flagAuth:SimpleDraweeView by bindView(R.id.flagAuth)
    open fun bind(position: Int, item:CommentInternal, articleId:Int, seriesId:Int,commentFileOn:Boolean){
        avatar.setImageURI(item.user.displayAvatar)
        // For a reply where user A answers B, the name reads "A 回复 B". Without an author nickname
        // it shows just the commenter.
        username.text = when(item.author?.nickname != null){
            true -> item.user.nickname + " 回复 " + item.author?.nickname
            false -> item.user.nickname
        }
        // Replaces each "<br>" ignoring case, so "<BR>" also becomes a newline.
        comment.text = item.comment.replace("<br>","\n",true)
        liked.setImageResource(when(item.liked){
            true -> R.drawable.ic_comment_liked
            false -> R.drawable.ic_comment_like
        })
        likeCount.text = item.comment_like_count.toString()

        date.text = item.created_at.dateFormate()
        // Comments with an origin get a 48dp left indent instead of 12dp. Both branches set the
        // padding because the holder is reused for other rows.
        when(item.origin){
            null -> itemView.leftPadding = dp2px(itemView.context, 12)
            else -> itemView.leftPadding = dp2px(itemView.context, 48)
        }
        when(item.user.power_plus_flag){
            1 -> powerBadge.visibility = View.VISIBLE
            else -> powerBadge.visibility = View.INVISIBLE
        }
        val commentFileList = item.comment_files
        // Comment files take priority, and reply files are shown only when there are none. Only
        // the first file of the chosen list is used.
        if(!commentFileList.isNullOrEmpty()){
            commentFile.visibility = View.VISIBLE
            val url = commentFileList?.firstOrNull()?.file_path
            commentFile.setOnClickListener {
                // If the first entry has no path, the view is still shown but a tap does nothing.
                if(url != null)
                    ImageViewerActivity.startInstance(itemView.context,url)
            }
            commentFile.setImageURI(url)
        } else {
            val replyFileList = item.comment_reply_files
            if (!replyFileList.isNullOrEmpty()) {
                commentFile.visibility = View.VISIBLE
                val url = replyFileList?.firstOrNull()?.file_path
                commentFile.setOnClickListener {
                    if(url != null)
                        ImageViewerActivity.startInstance(itemView.context,url)
                }
                commentFile.setImageURI(url)
            } else {
                // GONE rather than INVISIBLE, so rows without an image take up no space.
                commentFile.visibility = View.GONE
            }
        }
        // If several flags carry the auth key, the last one's icon is shown.
        val userFlag = item.user.user_flags?.lastOrNull { it.key == FLAG_AUTH }
        if(userFlag != null){
            flagAuth.visibility = View.VISIBLE
            Glide.with(itemView.context).load(userFlag.icon).into(flagAuth)
        } else {
            flagAuth.visibility = View.GONE
        }
        avatar.setOnClickListener {
            EventBus.getDefault().post(ShowUserPersonalPageEvent(userId = item.user.id))
        }
    }
}
