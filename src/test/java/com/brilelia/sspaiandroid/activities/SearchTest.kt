/*
 * Robolectric tests cover the discovery tab's topic list, the hot-search shortcuts, the tabbed
 * search for articles, authors and apps, searches with no results, and recovery after failed
 * requests. The helpers find and tap locate views by their visible text and walk up to the nearest
 * ancestor with a click listener, so tests do not depend on row positions. Paging is driven by
 * scrolling to the last row and past it, and tests wait on each fragment's resultCount: 10 for a
 * first page, then the full total. Server failures are toggled through server.failing inside
 * try/finally.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.activities.Discovery.SearchActivity
import com.brilelia.sspaiandroid.activities.Index.AllPayColumnActivity
import com.brilelia.sspaiandroid.activities.Index.MatrixArticlesActivity
import com.brilelia.sspaiandroid.activities.Index.TagArticlesActivity
import com.brilelia.sspaiandroid.activities.Me.PersonalActivity
import com.brilelia.sspaiandroid.fragments.SearchApplicationsFragment
import com.brilelia.sspaiandroid.fragments.SearchArticlesFragment
import com.brilelia.sspaiandroid.fragments.SearchAuthorsFragment
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.STopic

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * A getter, so every use reads TestServer.server afresh.
     */
    private val server get() = TestServer.server

    @Before
    fun startServer() {
        TestServer.server
    }

    /** The view showing [text] below [root], or null. */
    private fun find(root: View, text: String): View? = when (root) {
        is TextView -> root.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Taps the row or tab showing [text]: the view itself or the nearest ancestor that takes taps. */
    private fun tap(root: View, text: String) {
        // A missing text fails the test here. If no ancestor has a click listener, view ends up
        // null and the click below throws.
        var view: View? = find(root, text)!!
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    private fun items(list: SuperRecyclerView) = texts(list.recyclerView)

    @Test
    fun discoveryListsTopicsNewestFirstRefreshesAndOpensATopic() {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // Tapping the "发现" tab shows the discovery fragment, which is the main activity's second
        // fragment.
        tap(main.findViewById(R.id.mainTab), "发现")
        val list = main.findViewById<SuperRecyclerView>(R.id.topicsRecycleView)
        val discovery = main.fragments[1] as com.brilelia.sspaiandroid.fragments.DiscoveryFragment
        waitUntil { discovery.topics.size >= 3 }
        // The topic this test adds may already be in the shared store from an earlier run, so it
        // is filtered out before the newest-first order is checked.
        assertEquals(listOf("效率工具合集", "出门旅行", "生活方式"), discovery.topics.map { it.title }.filter { it != "刚发布的专题" }.take(3))
        waitUntil { items(list).contains("出门旅行") }
        tap(list, "出门旅行")
        val next = shadowOf(main).nextStartedActivity
        assertEquals(TopicDetailActivity::class.java.name, next.component?.className)
        // The tapped row passes its topic as a string that must contain the topic's id, 502.
        assertTrue(next.getStringExtra("topic").contains("502"))

        synchronized(server.store) {
            // Its release time is the store's current time, so after a refresh it must sort first.
            server.store.data.topics.add(STopic(id = 591, title = "刚发布的专题", released_at = server.store.now(), article_ids = mutableListOf(1003)))
        }
        val swipe = list.swipeToRefresh
        // Reads the private mListener field to trigger a refresh as a user's pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { discovery.topics.firstOrNull()?.title == "刚发布的专题" }

        // the search button shows and opens the search
        val searchButton = discovery.view!!.findViewById<View>(R.id.buttonRight)
        assertEquals(View.VISIBLE, searchButton.visibility)
        searchButton.performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun hotSearchOpensTagsSearchMatrixAndPayColumnsAndCancelCloses() {
        val hot = Robolectric.buildActivity(HotSearchActivity::class.java).setup().get()
        tap(hot.findViewById(R.id.flexbox), "效率工具")
        shadowOf(hot).nextStartedActivity.let {
            assertEquals(TagArticlesActivity::class.java.name, it.component?.className)
            // The tag screen is built from the started intent to check that it loads articles.
            val tag = Robolectric.buildActivity(TagArticlesActivity::class.java, it).setup().get()
            waitUntil { texts(tag.findViewById(R.id.recycler_view)).isNotEmpty() }
        }
        val edit = hot.findViewById<EditText>(R.id.edit_text)
        edit.setText("日历")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(hot).nextStartedActivity.let {
            assertEquals(SearchActivity::class.java.name, it.component?.className)
            assertEquals("日历", it.getStringExtra("keyword"))
        }
        hot.findViewById<View>(R.id.action_matrix).performClick()
        assertEquals(MatrixArticlesActivity::class.java.name, shadowOf(hot).nextStartedActivity.component?.className)
        hot.findViewById<View>(R.id.action_pay).performClick()
        assertEquals(AllPayColumnActivity::class.java.name, shadowOf(hot).nextStartedActivity.component?.className)
        hot.findViewById<View>(R.id.action_cancel).performClick()
        assertTrue(hot.isFinishing)
    }

    @Test
    fun searchTabsFindArticlesAuthorsAndAppsPagedAndOpenThem() {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        val search = Robolectric.buildActivity(SearchActivity::class.java,
            Intent().putExtra("keyword", "文章").putExtra("tabIndex", 0)).setup().get()
        val articles = search.fragments[0] as SearchArticlesFragment
        val articleList = search.findViewById<SuperRecyclerView>(R.id.articlesRecyclerView)
        // A first page holds 10 results; scrolling past row 9 asks for the next page, which brings
        // the total to 14.
        waitUntil { articles.resultCount() == 10 }
        articleList.recyclerView.scrollToPosition(9)
        articleList.recyclerView.scrollBy(0, 10000)
        waitUntil { articles.resultCount() == 14 }
        articleList.recyclerView.scrollToPosition(0)
        waitUntil { items(articleList).contains("旅行打包清单") }
        tap(articleList.recyclerView, "旅行打包清单")
        assertEquals(ArticleDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // A new keyword searches the attached tabs again.
        search.findViewById<SearchView>(R.id.searchView).setQuery("Bo", true)
        val authors = search.fragments[1] as SearchAuthorsFragment
        val authorList = search.findViewById<SuperRecyclerView>(R.id.authorsRecyclerView)
        // The wait covers three conditions: the authors tab shows Bo, the articles tab has picked
        // up the new keyword, and its refresh has ended. Only then are the counts final.
        waitUntil { items(authorList).contains("Bo") && articles.keyword == "Bo" && !articles.listManager.isRefreshing }
        // No article matches "Bo", and exactly one author does.
        assertEquals(0, articles.resultCount())
        assertEquals(1, authors.resultCount())
        tap(authorList.recyclerView, "Bo")
        shadowOf(main).nextStartedActivity.let {
            assertEquals(PersonalActivity::class.java.name, it.component?.className)
            assertEquals(2, it.getIntExtra("user_id", 0))
        }

        // 13 apps match: the tab pages past the first 10 with the same keyword
        synchronized(TestServer.server.store) {
            (1..12).forEach { TestServer.server.store.data.apps.add(JsonObject().apply { addProperty("id", 900 + it); addProperty("title", "日历 $it"); add("platform", JsonArray()) }) }
        }
        search.findViewById<SearchView>(R.id.searchView).setQuery("日历", true)
        tap(search.findViewById(R.id.searchTab), "应用")
        val apps = search.fragments[2] as SearchApplicationsFragment
        val appList = search.findViewById<SuperRecyclerView>(R.id.applicationsRecycleView)
        // The first page of the apps tab stops at 10 even though 13 apps match.
        waitUntil { items(appList).contains("日历助手") && apps.resultCount() == 10 }
        tap(appList.recyclerView, "日历助手")
        shadowOf(search).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // An app row opens its web page with ACTION_VIEW, not an in-app screen.
            assertEquals("https://site.example/app/2", it.dataString)
        }
        appList.recyclerView.scrollToPosition(9)
        appList.recyclerView.scrollBy(0, 10000)
        waitUntil { apps.resultCount() == 13 }
    }

    @Test
    fun aSearchThatFindsNothingLeavesEveryTabEmpty() {
        val search = Robolectric.buildActivity(SearchActivity::class.java,
            Intent().putExtra("keyword", "没有这个词").putExtra("tabIndex", 0)).setup().get()
        val articles = search.fragments[0] as SearchArticlesFragment
        val authors = search.fragments[1] as SearchAuthorsFragment
        // Both tabs must finish refreshing under the new keyword before their empty counts can be
        // trusted.
        waitUntil { articles.keyword == "没有这个词" && !articles.listManager.isRefreshing && !authors.listManager.isRefreshing }
        assertEquals(0, articles.resultCount())
        assertEquals(0, authors.resultCount())
        assertEquals(0, search.findViewById<SuperRecyclerView>(R.id.articlesRecyclerView).adapter.itemCount)
    }

    @Test
    fun aFailedSearchOrPageLetsTheNextOneRun() {
        // The failure is set before the screen is built, so the very first search fails.
        server.failing += "GET search/article/get"
        val search = Robolectric.buildActivity(SearchActivity::class.java,
            Intent().putExtra("keyword", "文章").putExtra("tabIndex", 0)).setup().get()
        val articles = search.fragments[0] as SearchArticlesFragment
        val list = search.findViewById<SuperRecyclerView>(R.id.articlesRecyclerView)
        try {
            waitUntil { articles.keyword == "文章" && !articles.listManager.isRefreshing }
        } finally {
            server.failing -= "GET search/article/get"
        }
        // After the failed search the refresh indicator must be off, or the next search could not
        // run.
        assertFalse(list.swipeToRefresh.isRefreshing)
        // Submitting the same keyword again must retry and load the first page.
        search.findViewById<SearchView>(R.id.searchView).setQuery("文章", true)
        waitUntil { articles.resultCount() == 10 }

        // the next page fails once: scrolling on asks for it again
        server.failing += "GET search/article/get"
        try {
            list.recyclerView.scrollToPosition(9)
            list.recyclerView.scrollBy(0, 10000)
            // The failed page must clear the load-more state, or scrolling would never ask again.
            waitUntil { !list.isLoadingMore }
        } finally {
            server.failing -= "GET search/article/get"
        }
        // Scrolling up a little and back to the end triggers load-more again, and this time the
        // second page arrives.
        list.recyclerView.scrollBy(0, -50)
        list.recyclerView.scrollBy(0, 10000)
        waitUntil { articles.resultCount() == 14 }
    }
}
