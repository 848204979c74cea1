/*
 * Shows the user's favorites as either articles or topics, chosen by isTopicType, in a single
 * SuperRecyclerView. Each kind has its own backing list, adapter and CommonListBaseManager, all
 * built lazily. onViewCreated initialises only the manager for the chosen kind, so the other one
 * is never created. Clicking an item posts an ArticlePresentEvent or a TopicDetailPresentEvent on
 * the default EventBus rather than opening anything here.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.FavoriteArticleListAdapter
import com.brilelia.sspaiandroid.adapters.FavoriteTopicListAdapter
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.event.TopicDetailPresentEvent
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.services.network.HttpClient
import org.greenrobot.eventbus.EventBus

class FavoriteFragment : BaseFragment() {

    /**
     * Read only once, in onViewCreated, so it must be set before the view is created; changing it
     * afterwards does not switch the list.
     */
    var isTopicType = false

    val articles = mutableListOf<Article>()
    val topics = mutableListOf<Topic>()

    val adapterArticle by lazy { FavoriteArticleListAdapter(context, articles, { EventBus.getDefault().post(ArticlePresentEvent(it)) }) }
    val adapterTopic by lazy { FavoriteTopicListAdapter(context, topics, { EventBus.getDefault().post(TopicDetailPresentEvent(it)) }) }

    /**
     * Both managers look up the same containerSuperRecyclerView, but only one of them is ever
     * initialised. Like the listManager in DiscoveryFragment, each needs view to be non-null when
     * first accessed.
     */
    val listManagerArticles: CommonListBaseManager<Article> by lazy {
        CommonListBaseManager(
            articles,
            context,
            view!!.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView),
            adapterArticle,
            HttpClient.api.fetchFavArticles(),
            { offset: Int, limit: Int -> HttpClient.api.fetchFavArticles(offset, limit) }
        )
    }
    val listManagerTopics by lazy {
        CommonListBaseManager<Topic>(
            topics,
            context,
            view!!.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView),
            adapterTopic,
            HttpClient.api.fetchFavTopics(),
            { offset: Int, limit: Int -> HttpClient.api.fetchFavTopics(offset, limit) }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isTopicType) listManagerTopics.onCommonListInit()
        else listManagerArticles.onCommonListInit()
    }
}
