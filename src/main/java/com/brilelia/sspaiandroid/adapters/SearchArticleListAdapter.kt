/*
 * Lists article search results, showing each summary and a title with the search keyword shown in
 * red. The keyword comes from the mutable keyword field, which is read at bind time. Tapping a row
 * hands the article to the tap callback.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.Article
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick

class SearchArticleListAdapter(context: Context?, articles: List<Article>, productTapCallback: ((item: Article) -> Unit)?) : CommonListAdapter<Article>(context, articles, productTapCallback) {

    /**
     * Rows bound before this changes keep their old highlighting until they are bound again.
     */
    var keyword = ""

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val rootView = LayoutInflater.from(mContext).inflate(R.layout.list_item_search_article, parent, false)
        return ArticleItemViewHolder(rootView)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val item = getItem(position)
        val viewHolder = holder as ArticleItemViewHolder

        viewHolder.textViewContent.text = item.summary
        val titleBuilder = SpannableString(item.title)
        val style = ForegroundColorSpan(Color.RED)
        // indexOf is case-sensitive and finds only the first match. For example, the title "Kotlin
        // tips" with keyword "tips" gives start 7, so characters 7 to 11 turn red.
        val keywordTextStart = item.title.indexOf(keyword)
        if (keywordTextStart>-1) {
            titleBuilder.setSpan(style, keywordTextStart, keywordTextStart + keyword.length, 0)
        }
        viewHolder.textViewTitle.text = titleBuilder

        // Nothing happens on tap when no callback was given.
        viewHolder.itemView.onClick { productTapCallback?.invoke(item) }
    }

    class ArticleItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewContent by lazy { itemView.find<TextView>(R.id.text_content_item_search_common) }
        val textViewTitle by lazy { itemView.find<TextView>(R.id.text_title_item_search_common) }
    }
}
