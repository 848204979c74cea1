/*
 * Shows user search results in a list loaded by a CommonListBaseManager, which shares the authors
 * list with the adapter. requestSearch stores the keyword, replaces the manager's first-page
 * request and paging lambda, refreshes the list, and scrolls to the top. Tapping a user does
 * nothing, because the adapter's click lambda is empty.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.SearchUserListAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.User
import com.brilelia.sspaiandroid.protocols.SearchFragmentProtocol
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.loginUserId
import kotlinx.android.synthetic.main.fragment_search_authors.*

class SearchAuthorsFragment : Fragment(), SearchFragmentProtocol {

    val authors: MutableList<User> = ArrayList()
    val adapter by lazy {
        SearchUserListAdapter(context, authors) {}
    }
    var keyword = ""
    // The manager is created lazily, so it needs authorsRecyclerView to exist. Its first request
    // uses the keyword as it stands on first access.
    val listManager by lazy {
        CommonListBaseManager(
            authors,
            context,
            authorsRecyclerView,
            adapter,
            HttpClient.api.userSearch(keyword, userId = loginUserId()),
            { offset, limit -> HttpClient.api.userSearch(keyword, offset, limit, loginUserId()) }
        )

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_authors, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The manager is set up before its itemDecoration is removed, so the rows show without
        // that decoration.
        listManager.onCommonListInit(false)
        authorsRecyclerView.removeItemDecoration(listManager.itemDecoration)
    }

    // Counts only the users loaded so far, not the server's total.
    override fun resultCount() = authors.size

    override fun requestSearch(title: String) {
        keyword = title
        listManager.initialLoad = HttpClient.api.userSearch(title, userId = loginUserId())
        // The lambda reads the keyword field at each page fetch, while initialLoad above is fixed
        // to title when it is assigned.
        listManager.loadMore = { offset, limit ->
            HttpClient.api.userSearch(
                keyword,
                offset,
                limit,
                loginUserId()
            )
        }
        listManager.refreshData()
        authorsRecyclerView.scrollTo(0, 0)
    }
}
