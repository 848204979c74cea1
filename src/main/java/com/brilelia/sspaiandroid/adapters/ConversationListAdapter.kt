/*
 * Shows Conversation items as rows of a RecyclerView list built on CommonListAdapter.
 * onCreateItemViewHolder inflates list_item_conversation into a ConversationItemViewHolder, and
 * onBindItemViewHolder fills in the avatar, nickname, message preview and date, then ties the row
 * tap to the callback. The message body goes through filterChatContent first, so its tag markup
 * never reaches the TextView.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.qiniu.android.utils.StringUtils
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.Conversation
import com.brilelia.sspaiandroid.utils.dateFormate

import java.util.HashMap
import java.util.regex.Pattern

import org.jetbrains.anko.onClick

class ConversationListAdapter(context: Context, conversations: List<Conversation>, productTapCallback: ((Conversation) -> Unit)?) : CommonListAdapter<Conversation>(context, conversations, productTapCallback) {
    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_item_conversation, parent, false)
        return ConversationItemViewHolder(v)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val conversation = getItem(position)
        // The cast works only for holders built by onCreateItemViewHolder; a holder of any other
        // type, or null, throws here.
        val conversationHolder = holder as ConversationItemViewHolder
        conversationHolder.imageViewAvatar.setImageURI(conversation.getDisplayAvatar())
        conversationHolder.textViewTitle.text = conversation.nickname
        conversationHolder.textViewContent.text = filterChatContent(conversation.body)
        conversationHolder.textViewDate.text = conversation.createdAt.dateFormate()

        // The listener is set again on every bind, so a recycled row reports the conversation it
        // shows now; when no callback is set, a tap does nothing.
        conversationHolder.itemView.onClick {
            productTapCallback?.invoke(conversation)
        }
    }

    // Strips the [a], [link], [gift] and [coupon] markup and the embedded values from a chat message
    private fun filterChatContent(str: String): String {
        // body is the copy being cleaned while the anchor matcher scans the untouched str, so each
        // found group keeps its inner tags. For example, "[a]see[link]u[/link][/a] ok" becomes
        // "see[link]u[/link] ok" after the next step, the anchor group is "see[link]u[/link]", and
        // removing "[link]u[/link]" leaves "see ok".
        var body = str
        val anchorPattern = Pattern.compile("\\[a\\](.+?)\\[/a\\]")
        val anchorMatcher = anchorPattern.matcher(str)
        body = body.replace("[a]", "").replace("[/a]", "")
        // Each anchor goes through at most one branch, tried in the order link, gift, coupon,
        // because continue skips the later checks; an anchor holding two kinds has only the first
        // kind removed in this pass.
        while (anchorMatcher.find()) {
            val content = anchorMatcher.group(1)
            if (content.contains("[link]") && content.contains("[/link]")) {
                val encodeStr = "link"
                val pattern = Pattern.compile("\\[link\\](.+?)\\[/link\\]")
                val matcher = pattern.matcher(content)
                // Only the first tagged value inside the anchor is matched, but the replace below
                // removes every identical copy from body, and the tag strip after it clears all
                // remaining tags of that kind; the gift and coupon branches work the same way.
                matcher.find()
                val url = matcher.group(1)
                if (!StringUtils.isNullOrEmpty(url)) {
                    val map = HashMap<String, String>()
                    map.put("type", encodeStr)
                    map.put("value", url)
                    map.put("title", content.replace(matcher.group(), ""))
                }
                body = body.replace(matcher.group(), "")
                body = body.replace("[link]", "").replace("[/link]", "")
                continue
            }
            if (content.contains("[gift]") && content.contains("[/gift]")) {
                val encodeStr = "gift"
                val pattern = Pattern.compile("\\[gift\\](.+?)\\[/gift\\]")
                val matcher = pattern.matcher(content)
                matcher.find()
                val url = matcher.group(1)
                if (!StringUtils.isNullOrEmpty(url)) {
                    val map = HashMap<String, String>()
                    map.put("type", encodeStr)
                    map.put("value", url)
                    map.put("title", content.replace(matcher.group(), ""))
                }
                body = body.replace(matcher.group(), "")
                body = body.replace("[gift]", "").replace("[/gift]", "")
                continue
            }
            if (content.contains("[coupon]") && content.contains("[/coupon]")) {
                val encodeStr = "coupon"
                val pattern = Pattern.compile("\\[coupon\\](.+?)\\[/coupon\\]")
                val matcher = pattern.matcher(content)
                matcher.find()
                val url = matcher.group(1)
                if (!StringUtils.isNullOrEmpty(url)) {
                    val map = HashMap<String, String>()
                    map.put("type", encodeStr)
                    map.put("value", url)
                    map.put("title", content.replace(matcher.group(), ""))
                }
                body = body.replace(matcher.group(), "")
                body = body.replace("[coupon]", "").replace("[/coupon]", "")
            }
        }
        return body
    }

    /**
     * Each view is looked up by id on first access and then kept, so rebinding a recycled holder
     * makes no further findViewById calls.
     */
    class ConversationItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewAvatar: SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.mAvatarImageView) }
        val textViewContent: TextView by lazy { itemView.findViewById<TextView>(R.id.mContentTextView) }
        val textViewTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.mTitleTextView) }
        val textViewDate: TextView by lazy { itemView.findViewById<TextView>(R.id.mDateTextView) }
    }

}
