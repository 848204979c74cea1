/*
 * Shows the discovery tab: a toolbar with a search button on the right only, and a topic list
 * driven by a CommonListBaseManager. The fragment owns the topics list, and the adapter and the
 * manager share it. The manager is built lazily on its first use in onViewCreated, after the
 * inflated view exists.
 */
package com.brilelia.sspaiandroid.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Discovery.SearchActivity
import com.brilelia.sspaiandroid.adapters.TopicSummaryListAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.services.network.HttpClient
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick

class DiscoveryFragment : BaseFragment() {

    val topics = mutableListOf<Topic>()
    // Topic clicks are not handled here
    val adapter by lazy { TopicSummaryListAdapter(context, topics) { } }
    /**
     * Lazy because it reads view!!, which is only non-null after onCreateView returns, so touching
     * it earlier throws. The paging lambda passes the first topic's released_at as a third
     * argument, or 0 while the list is empty. For example, with topics[0].released_at = 1500,
     * offset 20 and limit 10 become fetchTopics(20, 10, 1500).
     */
    val listManager by lazy {
        CommonListBaseManager<Topic>(
            topics,
            context,
            view!!.findViewById<SuperRecyclerView>(R.id.topicsRecycleView),
            adapter,
            HttpClient.api.fetchLatestTopics(),
            { offset: Int, limit: Int -> HttpClient.api.fetchTopics(offset, limit, if (topics.size > 0) topics[0].released_at else 0) }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_discovery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.findViewById<ImageView>(R.id.buttonLeft).visibility = View.INVISIBLE
        val rightButton = toolbar.findViewById<ImageView>(R.id.buttonRight)
        rightButton.visibility = View.VISIBLE
        toolbar.findViewById<TextView>(R.id.textViewTitle).text = "发现"

        rightButton.imageResource = R.drawable.search
        rightButton.onClick { startModalActivityForResult(Intent(activity, SearchActivity::class.java), REQUEST_SEARCH) }

        // This first access builds both the adapter and the manager, so it has to stay after
        // super.onViewCreated, once the view is available.
        listManager.onCommonListInit()

    }
}
