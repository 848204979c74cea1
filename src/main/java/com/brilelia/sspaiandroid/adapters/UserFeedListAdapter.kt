/*
 * Binds Feed items to list rows inflated from list_item_feed. Each bind sets the title from the
 * feed's action and builds the content by filling placeholders in the format string with
 * target_descriptions. It also formats the creation date and sets a click handler that passes the
 * feed to the optional callback given to the base adapter.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.Feed
import com.brilelia.sspaiandroid.utils.dateFormate
import org.jetbrains.anko.onClick
import java.util.regex.Matcher
import java.util.regex.Pattern

class UserFeedListAdapter(
    context: Context?,
    feeds: List<Feed>,
    productTapCallback: ((Feed) -> Unit)?
) : CommonListAdapter<Feed>(context, feeds, productTapCallback) {

  override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
    val itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item_feed, parent, false)
    return FeedItemViewHolder(itemView)
  }

  override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
    val feed = getItem(position)
    val itemHolder = holder as FeedItemViewHolder
    // Placeholders such as "%[1]s" refer to target_descriptions by 1-based index
    val p = Pattern.compile("%\\[\\d\\]s")
    val m = p.matcher(feed.format)
    val sb = StringBuffer()
    while (m.find()) {
      val placeholder = m.group()
      // The digit at index 2 picks the description, so "%[2]s" uses entry 1. Only one-digit
      // placeholders match, and quoteReplacement keeps any $ or \ in a description literal.
      m.appendReplacement(sb, Matcher.quoteReplacement(feed.target_descriptions[Integer.parseInt(placeholder.subSequence(2, 3).toString()) - 1]))
    }
    // Copies the text after the last placeholder into the result.
    m.appendTail(sb)
    itemHolder.textViewTitle.text = feed.action
    itemHolder.textViewContent.text = sb
    itemHolder.textViewDate.text = feed.created_at.dateFormate()
    itemHolder.itemView.onClick {
      productTapCallback?.invoke(feed)
    }
  }

  class FeedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each view is looked up once, on its first access.
     */
    val textViewContent by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
    val textViewTitle by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
    val textViewDate by lazy { itemView.findViewById<TextView>(R.id.textViewDate) }
  }
}
