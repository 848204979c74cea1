/*
 * Lists app search results, showing for each app a circular icon, its title and a line of platform
 * labels. Tapping a row passes the URL of the app's first platform to URLParseManager.
 * CommonListAdapter calls onCreateItemViewHolder to inflate each row and onBindItemViewHolder to
 * fill it.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.manager.URLParseManager
import com.brilelia.sspaiandroid.models.App
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick

class SearchAppListAdapter(context: Context?, appList: List<App>, productTapCallback: ((item: App) -> Unit)?) : CommonListAdapter<App>(context, appList, productTapCallback) {

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val rootView = LayoutInflater.from(mContext).inflate(R.layout.list_item_search_common, parent, false)
        return AppItemViewHolder(rootView)
    }

    /**
     * The holder is cast to AppItemViewHolder, so it must come from onCreateItemViewHolder above.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val item = getItem(position)
        val viewHolder = holder as AppItemViewHolder

        // The rounding is rebuilt on every bind; setRoundAsCircle makes the icon a circle, so the
        // 5f corner radius does not change its shape.
        val roundingParams = RoundingParams.fromCornersRadius(5f)
        roundingParams.setRoundAsCircle(true)
        viewHolder.imageViewApp.hierarchy.roundingParams = roundingParams

        viewHolder.textViewTitle.text = item.title
        viewHolder.imageViewApp.setImageURI(item.icon)

        // Each known platform type appends a space and a label, so types [2, 3] give " iPhone
        // iPad" with a leading space; other types add nothing, and an empty platform list leaves
        // the line blank.
        var platformText = ""
        for (p in item.platform) {
            when(p.type) {
                2 -> platformText += " iPhone"
                3 -> platformText += " iPad"
                4 -> platformText += " iOS"
            }
        }
        viewHolder.textViewContent.text = platformText

        // Only the first platform's URL is opened, and tapping does nothing when the list is
        // empty. mContext is cast to BaseActivity, so the adapter needs that kind of context.
        viewHolder.itemView.onClick {
            if (item.platform.size > 0) {
                URLParseManager.sharedInstance.parseUrl(item.platform.first().url, mContext as BaseActivity)
            }
        }
    }

    /**
     * Each view is looked up on first access and then reused for as long as the holder lives.
     */
    class AppItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewApp by lazy { itemView.find<SimpleDraweeView>(R.id.imageview_item_search_common_app) }
        val textViewTitle by lazy { itemView.find<TextView>(R.id.text_title_item_search_common) }
        val textViewContent by lazy { itemView.find<TextView>(R.id.text_content_item_search_common) }
    }
}
