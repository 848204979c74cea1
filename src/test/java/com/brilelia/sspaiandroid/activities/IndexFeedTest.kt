/*
 * Drives the main screen's index feed under Robolectric against the test server and checks what
 * the user sees: the advertisement and pay-column boxes, paging by scrolling to the end, pull to
 * refresh, opening an article, and the entries of a row's more menu. Rows exist only after
 * layout() has measured and laid out the list, so view holders can then be fetched by adapter
 * position. pick() goes from a row's more button through the popup window to one menu entry. It
 * idles the main looper after each click so the popup, and then its effect, are in place before
 * the next step.
 */
package com.brilelia.sspaiandroid.activities

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.resetEventBus
import com.brilelia.sspaiandroid.adapters.AdvertisementVH
import com.brilelia.sspaiandroid.adapters.IndexArticleVH
import com.brilelia.sspaiandroid.adapters.IndexListAdapter
import com.brilelia.sspaiandroid.adapters.PayColumnVH
import com.brilelia.sspaiandroid.waitUntil
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.brilelia.sspaiandroid.texts
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexFeedTest {

    @Before
    fun startServer() {
        // The bare read is kept for its side effect: it initialises the TestServer object before
        // any activity is built.
        TestServer.server
        // Activities of earlier tests in this JVM stay registered on the default bus: start a fresh one.
        resetEventBus()
    }

    /** The ListView of the one popup window that shows the given text. */
    private fun popupList(text: String): ListView {
        // Popup windows sit outside the activity's view tree, so their root views are read by
        // reflection from the private mViews list of the framework's WindowManagerGlobal
        // singleton.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // Roots are searched newest first, and each yields at most the first ListView inside it.
        // single() then needs exactly one list with a row containing the text, so it throws both
        // when no popup matches and when two do. A null adapter counts as zero rows.
        return roots.reversed().mapNotNull { findList(it) }.single { menu ->
            (0 until (menu.adapter?.count ?: 0)).any { text in texts(menu.adapter.getView(it, null, menu)) }
        }
    }

    /**
     * Depth-first in child order: returns the view itself if it is a ListView, otherwise the first
     * ListView below it, and null for leaves and for groups without one.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findList(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Opens the row's more popup and clicks the entry whose row text contains label; first()
     * throws if no entry does.
     */
    private fun pick(row: IndexArticleVH, label: String) {
        row.itemView.findViewById<View>(R.id.imageViewMore).performClick()
        // The popup is shown through the main looper, so the looper must be idled before popupList
        // can find its window.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = popupList(label)
        val position = (0 until menu.adapter.count).first { texts(menu.adapter.getView(it, null, menu)).contains(label) }
        // The click goes through the list's item-click path with a null view and id 0; only the
        // position picks the entry.
        menu.performItemClick(null, position, 0)
        // Idles again so the toast, activity start or dialog that the entry triggers is already
        // there when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The feed's items without the load-more footer: the advertisement, the pay column and the articles. */
    private fun items(list: RecyclerView) = (list.adapter as IndexListAdapter).let { adapter ->
        (0 until adapter.itemCount).filter { adapter.getItemViewType(it) != 64812 }.map { adapter.getItem(it) }
    }

    /**
     * Measuring with 0 specs and laying out a 480 by 4000 frame makes the RecyclerView bind rows;
     * without this, findViewHolderForAdapterPosition returns null. The tests call it again after
     * each scroll or reload.
     */
    private fun layout(list: RecyclerView) {
        list.measure(0, 0)
        list.layout(0, 0, 480, 4000)
    }

    @Test
    fun indexFeedShowsBoxesRefreshesLoadsMoreAndOpensAnArticle() {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // a page of 10 articles, the advertisement banner on top and the pay column after the first article
        waitUntil { list.adapter!!.itemCount == 13 }
        // The 13 rows awaited above are 10 articles, the advertisement, the pay column and one
        // more row that items() drops. With the advertisement at 0 and the first article at 1, the
        // pay column lands at 2.
        layout(list)
        assertTrue(list.findViewHolderForAdapterPosition(0) is AdvertisementVH)
        assertTrue(list.findViewHolderForAdapterPosition(2) is PayColumnVH)

        // scrolling to the end brings the last 2 of the server's 12 articles
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        layout(list)
        // After the second page itemCount is 15 and items() returns 14: 12 articles plus the two
        // boxes, with one row still excluded.
        waitUntil { list.adapter!!.itemCount == 15 }
        assertEquals(14, items(list).size)

        // pulling to refresh reloads the first page
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // SwipeRefreshLayout keeps its listener in a private field; calling onRefresh() on it
        // directly triggers the same reload as a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // The spinner is turned on first so that the later wait on !isRefreshing proves the
        // activity turned it off again.
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A count of 12 items (10 articles and the two boxes) shows the refresh replaced the 14
        // items rather than appending to them.
        waitUntil { items(list).size == 12 && !refresh.isRefreshing }

        layout(list)
        val row = list.findViewHolderForAdapterPosition(1) as IndexArticleVH
        row.itemView.performClick()
        // nextStartedActivity pops the recorded intent, so each started activity can be read only
        // once.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, opened.component?.className)
        assertFalse(opened.getStringExtra("article").isNullOrEmpty())
    }

    @Test
    fun rowMenuOffersFavouriteShareAndReport() {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter!!.itemCount == 13 }
        layout(list)
        val row = list.findViewHolderForAdapterPosition(1) as IndexArticleVH

        // The report entry answers with a toast, the favourite entry here starts the login screen,
        // and share shows a dialog. pick() idles the looper, so each result can be checked right
        // after it.
        pick(row, "举报")
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast())
        pick(row, "收藏")
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        pick(row, "分享")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
