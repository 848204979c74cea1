/*
 * Shows the home article feed: a vertical RecyclerView filled from three independent network
 * requests for the latest articles, advertisements and pay columns. Each request runs on the IO
 * scheduler and delivers to the main thread. The three results can arrive in any order. The
 * advertisement and pay column boxes are kept in fields, so every later rebuild of the first page
 * puts them back at fixed positions. The offset counter tracks how many articles have loaded so
 * that scrolling can fetch the next page. An EventBus subscription scrolls the list to the top
 * when the first tab is reselected.
 */
package com.brilelia.sspaiandroid.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.HotSearchActivity
import com.brilelia.sspaiandroid.adapters.AdvertisementBox
import com.brilelia.sspaiandroid.adapters.IndexListAdapter
import com.brilelia.sspaiandroid.adapters.PayColumnBox
import com.brilelia.sspaiandroid.event.TabReselectEvent
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.SystemUtil
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IndexFragment : BaseFragment() {

    private val actionSearch: ImageView by bindView(R.id.action_search)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    private val refreshLayout: SwipeRefreshLayout by bindView(R.id.refresh_layout)

    /**
     * Hands loadMore to the adapter as its callback, so the adapter decides when the next page is
     * requested.
     */
    val adapter: IndexListAdapter by lazy {
        IndexListAdapter {
            loadMore()
        }
    }

    private var advertisementBox: AdvertisementBox? = null
    private var payColumnBox: PayColumnBox? = null

    /**
     * Number of articles loaded so far, sent as the paging offset: a first page of 20 sets it to
     * 20, and a following page of 20 raises it to 40.
     */
    internal var offset = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registration here is paired with the unregister in onDestroyView, so events only reach a
        // fragment whose views exist.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_index, container, false)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        actionSearch.setOnClickListener({
            startModalActivityForResult(
                Intent(this@IndexFragment.activity, HotSearchActivity::class.java),
                REQUEST_SEARCH
            )
        })

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        refreshLayout.setOnRefreshListener {
            refreshArticles()
        }

        // The three requests run at the same time, and whichever finishes first shapes the list;
        // each callback handles the case where the others have or have not arrived yet.
        refreshArticles()
        // advertisements and pay columns are inserted into the list once loaded
        fetchAdvertisements()
        fetchPayColumns()
    }

    /**
     * builds the first page from the articles,
     * inserting the pay column if it exists
     * and the advertisements if they exist
     */
    internal fun assembleFirstPage(articles: List<Article>) {
        // Copies into a list of Any, so the boxes can sit beside the articles.
        val items = articles.toMutableList<Any>()

        // insert pay column if exists, before the advertisement is placed on top
        payColumnBox?.let {
            // The pay column goes after the first article, and the advertisement added next moves
            // it to index 2: [a1, a2] becomes [a1, P, a2], then [Ad, a1, P, a2].
            items.add(1, it)
        }

        advertisementBox?.let {
            items.add(0, it)
        }

        // Only this first-page call passes true; loadMore calls submitList without it.
        adapter.submitList(items, true)
    }

    private fun fetchPayColumns() {
        HttpClient.api.fetchAllPayColumns()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSafely { result ->
                PayColumnBox(result.data).let {
                    payColumnBox = it
                    // position depends on whether an advertisement is shown
                    if (advertisementBox != null) {
                        // Index 2 matches the layout assembleFirstPage builds when an
                        // advertisement leads the list.
                        adapter.addItem(2, it)
                    } else {
                        adapter.addItem(1, it)
                    }
                }
            }
    }

    private fun fetchAdvertisements() {
        // Falls back to an empty string when no MAC address is returned.
        HttpClient.api.fetchAllAdvertisements(mac = SystemUtil.macAddress(context) ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSafely { result ->
                AdvertisementBox(result.data).let {
                    adapter.addItem(0, it)
                    // Storing the box lets later refreshes and the pay column callback account for
                    // the advertisement at index 0.
                    advertisementBox = it
                }
            }
    }

    private fun refreshArticles() {
        HttpClient.api.fetchIndexLatestArticles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { refreshLayout.isRefreshing = false }
            .subscribeSafely { result ->
                result.verify {
                    // A refresh resets paging to the size of the fresh first page.
                    offset = result.data.size
                    assembleFirstPage(result.data)
                }

            }
    }

    internal fun loadMore() {
        // Skips paging until a first page has loaded, because the offset is still 0 before then.
        if (offset <= 0) {
            return
        }

        HttpClient.api.fetchIndexMoreArticles(offset = offset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSafely { result ->
                result.verify {
                    // The offset grows by the size of each page received, so the next request
                    // continues after it.
                    offset += result.data.size
                    adapter.submitList(result.data)
                }
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun subscribeTabReselect(event: TabReselectEvent) {
        // Only a reselect of tab 0 scrolls this list to the top.
        if (event.position == 0) {
            recyclerView.smoothScrollToPosition(0)
        }
    }

}
