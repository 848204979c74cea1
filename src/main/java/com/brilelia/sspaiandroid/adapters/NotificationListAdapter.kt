/*
 * Renders a RecyclerView of notifications plus one header row, on top of CommonListAdapter. Each
 * item's title is built by filling the "%[n]s" placeholders in the notification's format string
 * with its target descriptions, removing HTML tags, then bolding the first word or the whole title
 * depending on the action. The action also picks the content text and the icon from imageTipMap.
 * Tapping an unread row asks the server to mark it read and, inside the verify block, swaps in a
 * read copy and redraws the row. The header shows a badge from the "header" entry.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.Me.PurchasedActivity
import com.brilelia.sspaiandroid.fragments.notificationCommentMap
import com.brilelia.sspaiandroid.models.Notification
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUnreadInfo
import com.brilelia.sspaiandroid.utils.dateFormate
import org.jetbrains.anko.onClick
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * 通知列表的adapter
 */

class NotificationListAdapter(context: Context, notifications: List<Notification>, productTapCallback: ((Notification) -> Unit)?)
    : CommonListAdapter<Notification>(context, notifications, productTapCallback) {
    /**
     * item 左侧的头像图片资源
     */
    val imageTipMap =
            mutableMapOf("举报的文章被处理" to R.drawable.system_notice,
                    "举报的评论被处理" to R.drawable.system_notice,
                    "账号被禁言" to R.drawable.warn_notice,
                    "禁言结束" to R.drawable.warn_notice,
                    "文章被屏蔽" to R.drawable.warn_notice,
                    "文章解除屏蔽" to R.drawable.warn_notice,
                    "文章被删除" to R.drawable.warn_notice,
                    "评论被屏蔽" to R.drawable.warn_notice,
                    "评论解除屏蔽" to R.drawable.warn_notice,
                    "评论被删除" to R.drawable.warn_notice,
                    "文章被评论" to R.drawable.comment_notice,
                    "评论被回复" to R.drawable.comment_notice,
                    "文章被点赞" to R.drawable.like_notice,
                    "评论被点赞" to R.drawable.like_notice,
                    "文章中被提及" to R.drawable.message_remind,
                    "文章被推荐到首页" to R.drawable.system_notice,
                    "文章被推荐到Matrix精选" to R.drawable.system_notice,
                    "被移出Matrix" to R.drawable.system_notice,
                    "新增关注" to R.drawable.system_notice,
                    "新增关注" to R.drawable.system_notice,
                    "评论被精选" to R.drawable.like_notice)


    /**
     * Inflating with the parent but attachToRoot false keeps the parent's layout params while
     * leaving attachment to RecyclerView.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return NotificationItemViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.list_item_notification, parent, false)
        )
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        val notification = getItem(position)
        (holder as NotificationItemViewHolder).also {
            //先填写 action，后面会用拼合后的内容覆盖
            it.textViewTitle.text = notification.action

            // Only one-digit indices match, so "%[1]s" to "%[9]s" are replaced, while "%[10]s"
            // stays in the text as written.
            val pattern = Pattern.compile("%\\[\\d\\]s")
            val matcher = pattern.matcher(notification.format)
            val stringBuffer = StringBuffer()
            while (matcher.find()) {
                val patternString = matcher.group()
                // Each placeholder such as "%[2]s" carries its index at offset 2 and is 1-based,
                // so "%[2]s" takes targetDescriptions[1], quoted so that '$' and '\' stay as text.
                matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(notification.targetDescriptions[patternString.subSequence(2, 3).toString().toInt() - 1]))
            }
            // Copies the text after the last placeholder; without it, anything following the final
            // substitution would be lost.
            matcher.appendTail(stringBuffer)

            var string = stringBuffer.toString()
            //包含「 且以 」结尾时，在书名号前加个空格
            string.contains('「').let {
                // The spacing applies only when the text both contains 「 and ends with 」; then
                // every 「 gets a space, so "A「B」" becomes "A 「B」".
                if (!(it && string.last() == '」')) {
                    return@let
                }
                string = string.replace("「", " 「", false)
            }
            string = StringBuffer(string).toString()
            // Tags are stripped after substitution, so markup coming from the target descriptions
            // is removed as well.
            val plainText = htmlRemoveTag(string)
            //利用Span 在 TextView 中对标题进行排版
            when (notification.action) {
                "文章被评论", "评论被回复", "文章被点赞", "评论被点赞", "文章中被提及" -> {
                    // Keeps only the first two space-separated words, and at least one space is
                    // required: "Tom liked 「Post」" becomes "Tom liked" with "Tom" bold.
                    val stringSplit = plainText.split(" ")
                    val jointStr = stringSplit[0] + " " + stringSplit[1]

                    val spannableTitle = SpannableString(jointStr)
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    spannableTitle.setSpan(boldSpan, 0, stringSplit[0].length, SPAN_EXCLUSIVE_EXCLUSIVE)
                    it.textViewTitle.setText(spannableTitle, TextView.BufferType.SPANNABLE)

                    // notificationCommentMap picks which target description to show as content for
                    // this action, falling back to index 0.
                    it.textViewContent.text = notification.targetDescriptions[
                            notificationCommentMap[notification.action] ?: 0]
                }

                else -> {
                    val spannableTitle = SpannableString(plainText)
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    // For all other actions the whole plain title is bold, and the action string
                    // is shown as content instead.
                    spannableTitle.setSpan(boldSpan, 0, plainText.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                    it.textViewTitle.setText(spannableTitle, TextView.BufferType.SPANNABLE)
                    it.textViewContent.text = notification.action
                }
            }

            it.textViewDate.text = notification.createdAt.dateFormate()
            it.imageViewAvatar.setImageResource(
                    imageTipMap[notification.action] ?: R.drawable.system_notice
            )
            // Unread rows get the standardBg color, read rows white, so the read copy stored on
            // tap changes the background on rebind.
            it.itemView.setBackgroundResource(
                    if (notification.isRead) R.color.white else R.color.standardBg)
        }

        // A new listener is set on each bind, capturing this bind's notification and position.
        holder.itemView.onClick {
            if (!notification.isRead) {
                // A row that is already read sends no request.
                IdBody(notification.id).readNotification {
                    it.verify {
                        val readNotification = notification.copy(isRead = true)
                        (modelList as ArrayList<Notification>)[position - 1] = readNotification
                        notifyItemChanged(position)
                    }
                }
            }
            // The callback runs right after the read request is sent, without waiting for it to
            // finish, and also for rows that are already read.
            productTapCallback?.invoke(notification)
        }

    }

    // 去掉 script、style 块及其余 html 标签
    private fun htmlRemoveTag(inputString: String?): String {
        // A null input gives an empty string.
        if (inputString == null)
            return ""
        try {
            var pattern: Pattern
            var matcher: Matcher
            var htmlStr = inputString
            // Script and style blocks are removed whole, contents included, before the generic tag
            // pattern runs; otherwise only their tags would go and their bodies would stay as
            // text.
            val regEx_script = "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>"
            val regEx_style = "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>"
            val regEx_html = "<[^>]+>"

            pattern = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE)
            matcher = pattern.matcher(htmlStr)
            htmlStr = matcher.replaceAll("")

            pattern = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE)
            matcher = pattern.matcher(htmlStr)
            htmlStr = matcher.replaceAll("")

            pattern = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE)
            matcher = pattern.matcher(htmlStr)
            htmlStr = matcher.replaceAll("")

            return htmlStr
        } catch (e: Exception) {
            // Any regex failure yields an empty string rather than the partly cleaned text.
            e.printStackTrace()
            return ""
        }
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return HeaderItemViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.list_item_notification_header, parent, false)
        )
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as HeaderItemViewHolder).apply {
            // Nothing is set up unless the header map has a "header" entry, which must be an
            // ApiUnreadInfo.
            header["header"]?.let {
                it as ApiUnreadInfo
                // The badge is visible when read is true and hidden with INVISIBLE, so its space
                // in the layout is kept.
                imageViewNew.visibility = if (it.read) View.VISIBLE else View.INVISIBLE
                itemView.onClick {
                    PurchasedActivity.startTargetActivity(mContext as BaseActivity)
                }
            }
        }
    }

    /**
     * Each view is found on first access and then cached for the holder's lifetime.
     */
    class NotificationItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewAvatar: SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewAvatar) }
        val textViewContent: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
        val textViewTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        val textViewDate: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewDate) }
    }

    class HeaderItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The header's badge view is looked up lazily in the same way.
         */
        val imageViewNew: ImageView by lazy { itemView.findViewById<ImageView>(R.id.imageViewNew) }
    }
}
