/*
 * Shows article search results in a list whose loading is handled by a CommonListBaseManager,
 * which shares the articles list with the adapter. A search arrives through requestSearch. It
 * stores the keyword, replaces the manager's first-page request and paging lambda, then refreshes
 * the list and scrolls to the top. Tapping an article posts an ArticlePresentEvent on the default
 * EventBus.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.SearchArticleListAdapter
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.protocols.SearchFragmentProtocol
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.loginUserId
import kotlinx.android.synthetic.main.fragment_search_articles.*
import org.greenrobot.eventbus.EventBus

class SearchArticlesFragment: Fragment(), SearchFragmentProtocol {

    /**
     * The list manager fills this list and the adapter reads it, so resultCount reports only the
     * rows loaded so far.
     */
    val articles: MutableList<Article> = ArrayList()
    val adapter by lazy {
        SearchArticleListAdapter(context, articles) {
            EventBus.getDefault().post(ArticlePresentEvent(it))
        }
    }
    var keyword = ""
    /**
     * The manager is created on first access, so its first request is bound to the keyword held at
     * that moment. requestSearch later replaces both requests.
     */
    val listManager by lazy {
        CommonListBaseManager(
            articles,
            context,
            articlesRecyclerView,
            adapter,
            HttpClient.api.articleSearch(keyword, userId = loginUserId()),
            { offset, limit ->
                HttpClient.api.articleSearch(keyword, offset, limit , loginUserId())
            })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_articles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The manager is set up before its itemDecoration is removed, so the rows show without
        // that decoration.
        listManager.onCommonListInit(false)
        articlesRecyclerView.removeItemDecoration(listManager.itemDecoration)
    }

    override fun resultCount() = articles.size

    override fun requestSearch(title: String) {
        keyword = title
        adapter.keyword = title
        listManager.initialLoad = HttpClient.api.articleSearch(title, userId = loginUserId())
        // The lambda reads the keyword field on each page fetch, while initialLoad above is fixed
        // to title when it is assigned.
        listManager.loadMore = { offset, limit ->
            HttpClient.api.articleSearch(keyword, offset, limit , loginUserId())
        }
        listManager.refreshData()
        articlesRecyclerView.scrollTo(0, 0)
    }
}
