/*
 * Shows app search results in a SuperRecyclerView through a lazily built CommonListBaseManager
 * over the shared apps list. keyword holds the current search term. requestSearch swaps in new
 * initial and paged requests, refreshes the list and scrolls back to the top. resultCount reports
 * how many results are currently loaded.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.SearchAppListAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.App
import com.brilelia.sspaiandroid.protocols.SearchFragmentProtocol
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.loginUserId

class SearchApplicationsFragment : Fragment(), SearchFragmentProtocol {

    val apps : MutableList<App> = ArrayList()
    var keyword = ""

    val adapter : SearchAppListAdapter by lazy {
        SearchAppListAdapter(context, apps, {

        })
    }

    val listManager : CommonListBaseManager<App> by lazy {
        val recyclerView = view!!.findViewById<SuperRecyclerView>(R.id.applicationsRecycleView)
        CommonListBaseManager(apps,
                context, recyclerView, adapter,
                HttpClient.api.applicationsSearch(keyword, userId = loginUserId()),
                {
                    // The lambda reads the keyword property on each call, so paging follows the
                    // latest search term.
                    start: Int, size: Int ->
                    HttpClient.api.applicationsSearch(keyword,start, size, loginUserId())
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_applications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listManager.onCommonListInit(false)

        val recyclerView = this.view!!.findViewById<SuperRecyclerView>(R.id.applicationsRecycleView)
        // Takes off the manager's default item decoration so this list is drawn without it.
        recyclerView.removeItemDecoration(listManager.itemDecoration)
    }

    override fun requestSearch(title: String) {
        keyword = title
        // Rebuilt with the new title because the stored request captured the old keyword when it
        // was created.
        listManager.initialLoad = HttpClient.api.applicationsSearch(title, userId = loginUserId())
        listManager.loadMore = {
            start: Int, size: Int ->
            HttpClient.api.applicationsSearch(keyword,start, size, loginUserId())
        }
        listManager.refreshData()
        view!!.findViewById<SuperRecyclerView>(R.id.applicationsRecycleView).scrollTo(0, 0)
    }

    override fun resultCount(): Int {
        // Counts only the items loaded so far, not any total the server may hold.
        return apps.size
    }
}
