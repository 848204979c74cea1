/*
 * Keeps a shared model list, a CommonListAdapter and a SuperRecyclerView in step during paged
 * network loading. onCommonListInit sets up the one-column grid, footer, decoration and listeners,
 * then can call refreshData. refreshData replaces the list from initialLoad. Scrolling near the
 * end calls loadMoreData, which appends a page of 10 from loadMore at offset models.size. Each
 * request runs on the io scheduler and delivers results on the main thread. isRefreshing blocks
 * overlapping refreshes and any load-more during a refresh. noMoreData stops paging after a short
 * page.
 */
package com.brilelia.sspaiandroid.manager

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import com.huaban.android.muse.ui.GridSpacingItemDecoration
import com.karumi.headerrecyclerview.HeaderSpanSizeLookup
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.adapters.CommonListAdapter
import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.dip

data class CommonListBaseManager<M>(
    val models: MutableList<M>,
    val context: Context?,
    val recyclerView: SuperRecyclerView,
    val adapter: CommonListAdapter<M>,
    var initialLoad: Observable<FetchResult<List<M>>>?,
    var loadMore: (Int, Int) -> Observable<FetchResult<List<M>>>? = { _, _ -> null }
) {
    // Set before the request and cleared in both the success and error handlers.
    var isRefreshing = false

    val itemDecoration: GridSpacingItemDecoration by lazy {
        GridSpacingItemDecoration(1, context?.dip(8) ?: 0, true, context)
    }

    var noMoreData = false

    fun refreshData() {
        if (!isRefreshing) {
            isRefreshing = true
            recyclerView.swipeToRefresh.isRefreshing = true
            recyclerView.scrollTo(0, 0)
            // Clears the visible rows before the fetch so stale items are not shown while
            // reloading.
            adapter.setItems(emptyList())
            initialLoad?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({ result ->
                result.verify {
                    models.clear()

                    models.addAll(result.data)
                    adapter.setItems(models)
                    // A first page under 10 items means there is nothing further to page, e.g. 7
                    // items sets noMoreData to true.
                    noMoreData = models.size < 10
                    if (noMoreData && models.size > 9) {
                        recyclerView.showMoreProgress()
                    } else {
                        recyclerView.hideMoreProgress()
                    }
                    // When the adapter's header is a map, the first model is stored under
                    // "firstListItem" for the header to use.
                    if (models.size > 0) {
                        (adapter.header as MutableMap<String, Any>?)?.put("firstListItem", models[0] as Any)
                    }
                }
                recyclerView.setRefreshing(false)
                recyclerView.swipeToRefresh.isRefreshing = false
                adapter.notifyDataSetChanged()
                isRefreshing = false
            }, { e ->
                e.printStackTrace()
                recyclerView.setRefreshing(false)
                isRefreshing = false
            })
        }
    }

    private fun loadMoreData() {
        if (!noMoreData && !isRefreshing) {
            recyclerView.isLoadingMore = true
            // Offset is the current count, e.g. with 20 loaded this requests items from offset 20,
            // 10 at a time.
            loadMore(models.size, 10)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({ result ->
                models.addAll(result.data)
                adapter.setItems(models)
                // Judged on this page's size, not the total, so a page of 4 ends paging.
                noMoreData = result.data.size < 10
                recyclerView.hideProgress()
                adapter.notifyDataSetChanged()
                recyclerView.isLoadingMore = false
            }, { e ->
                e.printStackTrace()
                recyclerView.hideMoreProgress()
                recyclerView.isLoadingMore = false
            })
        } else {
            recyclerView.post {
                recyclerView.hideMoreProgress()
            }
        }
    }

    fun onCommonListInit(refresh: Boolean = true) {
        val layoutManager = GridLayoutManager(context, 1)
        adapter.hideFooter()
        adapter.setFooter("没有更多数据")
        // Lets header and footer rows take their own span size in the grid.
        layoutManager.spanSizeLookup = HeaderSpanSizeLookup(adapter, layoutManager)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.adapter = adapter
        recyclerView.hideProgress()
        recyclerView.isLoadingMore = false
        recyclerView.setRefreshing(false)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.setRefreshListener {
            refreshData()
        }
        // The 4 is passed to setupMoreListener as its trigger threshold.
        recyclerView.setupMoreListener({ _, _, _ ->
            loadMoreData()
        }, 4)
        if (refresh) {
            refreshData()
        }
    }
}
