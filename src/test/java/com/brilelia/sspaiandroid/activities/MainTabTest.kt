/*
 * Tests the main tab screen against the shared test server: tab switching and the reselect event,
 * the double-back exit, and launch extras that open an article or a pay-column article. It also
 * covers the update and forced-update dialogs, the share board, and the mark and complain events
 * posted on the EventBus. Every test goes through launch(), which waits until the update check's
 * dialog is showing, so tests do not act before that answer arrives. The forced-update test
 * changes the store's version under the store's lock and puts it back in finally.
 */
package com.brilelia.sspaiandroid.activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.GridView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.started
import com.brilelia.sspaiandroid.resetEventBus
import com.brilelia.sspaiandroid.event.ComplainEvent
import com.brilelia.sspaiandroid.event.MarkEvent
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.event.TabReselectEvent
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.signIn
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.waitUntil
import com.flyco.tablayout.CommonTabLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTabTest {

    @Before
    fun startServer() {
        // Read only to initialise the TestServer object before the activity starts.
        TestServer.server
        // Activities of earlier tests in this JVM stay registered on the default bus: start a fresh one.
        resetEventBus()
    }

    /** Launches the main screen and waits for the update check to answer with its dialog. */
    private fun launch(intent: Intent? = null): ActivityController<MainTabActivity> {
        // A null intent builds the activity with Robolectric's default launch intent.
        val controller = Robolectric.buildActivity(MainTabActivity::class.java, intent).setup()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return controller
    }

    /**
     * The tab layout's first child is a ViewGroup whose children are the tab views in order, so
     * position 1 is the second tab.
     */
    private fun tab(main: MainTabActivity, position: Int) =
            (main.findViewById<CommonTabLayout>(R.id.mainTab).getChildAt(0) as ViewGroup).getChildAt(position)

    @Test
    fun tabsShowTheirFragmentAndReportUsageReselectPostsEvent() {
        val main = launch().get()
        // Counts the usage events the server recorded under the "/topic" key before the switch, so
        // the wait below sees exactly one new one.
        val before = TestServer.server.events().count { it["key"].asString == "/topic" }
        tab(main, 1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Switching shows the second fragment and only hides the first, rather than removing it.
        assertTrue(main.fragments[1].isVisible)
        assertTrue(main.fragments[0].isHidden)
        waitUntil { TestServer.server.events().count { it["key"].asString == "/topic" } == before + 1 }

        // The catcher is registered only after the first click, so it sees just the reselect. The
        // assertion follows the click without idling, so the event reaches the catcher on the
        // posting thread.
        val catcher = ReselectCatcher()
        EventBus.getDefault().register(catcher)
        tab(main, 1).performClick()
        assertEquals(listOf(TabReselectEvent(1)), catcher.events)
    }

    @Test
    fun backWarnsThenLeavesWithinTwoSeconds() {
        val main = launch().get()
        // The first press only warns.
        main.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        // 2100 ms is past the two-second window, so the next press only warns again, while the
        // third, straight after it, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun launchIntentOpensTheArticleAndThePayColumnArticle() {
        // An "article" extra alone opens the detail screen; the title is checked inside the
        // "article" extra. Adding "series_id" also sends the pay column in a "payColumn" extra.
        val main = launch(Intent().putExtra("article", "1012")).get()
        val plain = started(main, ArticleDetailActivity::class.java)
        assertTrue(plain.getStringExtra("article")!!.contains("旅行打包清单"))

        val column = launch(Intent().putExtra("series_id", "201").putExtra("article", "1102")).get()
        val paid = started(column, ArticleDetailActivity::class.java)
        assertTrue(paid.getStringExtra("article")!!.contains("第二课：工具的选择"))
        assertTrue(paid.getStringExtra("payColumn")!!.contains("笔记方法论"))
    }

    @Test
    fun updatePromptOpensTheStore() {
        val main = launch().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("版本更新", shadowOf(dialog).title)
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The positive button starts a store intent for the app's own package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val market = shadowOf(main).nextStartedActivity
        assertEquals("market://details?id=com.brilelia.sspaiandroid", market.dataString)
    }

    @Test
    fun forcedUpdateOnlyQuitsAndComesBackOnResume() {
        // min_version is saved and restored because the store is shared by every test in the JVM,
        // and writes take its lock because server threads read it.
        val version = TestServer.server.store.data.version
        val min = version.min_version
        synchronized(TestServer.server.store) { version.min_version = "99.0" }
        try {
            // With a minimum above the app's version, the negative button becomes the quit button
            // and the dialog cannot be cancelled.
            val controller = launch()
            val first = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("退出", first.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            assertFalse(shadowOf(first).isCancelable)
            first.dismiss()
            // Dismissing does not let the user through: pausing and resuming shows a new dialog,
            // checked by identity against the first.
            controller.pause().resume()
            val again = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(again !== first && again.isShowing)
            again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(controller.get().isFinishing)
        } finally {
            synchronized(TestServer.server.store) { version.min_version = min }
        }
    }

    @Test
    fun shareBoardCopiesOffersMoreAndSharesThroughAPlatform() {
        val main = launch().get()
        // its banner is served by the stand-in server
        val article = HttpClient.api.fetchIndexArticleDetail(1012).blockingFirst()

        // Posts a ShareEvent and returns the grid found in the newest dialog; it takes the article
        // as a parameter so a variant without a banner can be shared too.
        fun board(item: Article = article): GridView {
            EventBus.getDefault().post(ShareEvent(main, item))
            return findGrid(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView as ViewGroup)!!
        }
        fun pick(grid: GridView, label: String) {
            // Each cell's label is the first text in it, and the click goes to that label's
            // position.
            val names = (0 until grid.adapter.count).map { texts(grid.adapter.getView(it, null, grid))[0] }
            grid.performItemClick(null, names.indexOf(label), 0)
        }

        val grid = board()
        val names = (0 until grid.adapter.count).map { texts(grid.adapter.getView(it, null, grid))[0] }
        assertEquals(listOf("微信", "朋友圈", "新浪微博", "复制链接", "更多"), names)
        pick(grid, "复制链接")
        // The copy entry puts the article's web link on the clipboard as the first clip item.
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://site.example/post/1012", clip.getItemAt(0).text)

        pick(board(), "更多")
        // The more entry hands off to the system chooser.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        pick(board(), "微信")
        // The platform share reports back asynchronously, hence the wait on its toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "分享成功" }

        // an article without a banner shares too, and the progress dialog closes
        ShadowToast.reset()
        // After the reset above, this wait can only be met by the banner-less share and not by the
        // earlier success toast.
        pick(board(article.copy(banner = "")), "微信")
        waitUntil { ShadowToast.getTextOfLatestToast() == "分享成功" }
        // getShownDialogs covers every dialog shown so far, so no ProgressDialog among them may
        // still be showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing })
    }

    /**
     * Depth-first in child order, returning the first GridView, or null when the tree has none.
     */
    private fun findGrid(view: ViewGroup): GridView? {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is GridView) return child
            if (child is ViewGroup) findGrid(child)?.let { return it }
        }
        return null
    }

    @Test
    fun markFavouritesWhenSignedIn() {
        signIn(4)
        val main = launch().get()
        val article = TestServer.server.store.data.articles.first { it.id == 1014 }
        // Read before posting, because afterwards the same store article already shows user 4
        // among favorited_by.
        val before = 4 in article.favorited_by
        // The event carries the article as the app's API returns it, not the store object.
        EventBus.getDefault().post(MarkEvent(main, HttpClient.api.fetchIndexArticleDetail(1014).blockingFirst()))
        waitUntil { ShadowToast.getTextOfLatestToast() == "收藏成功" }
        assertFalse(before)
        assertTrue(4 in article.favorited_by)
    }

    @Test
    fun markSignedOutOpensLoginAndComplainToasts() {
        val main = launch().get()
        val article = HttpClient.api.fetchIndexArticleDetail(1013).blockingFirst()
        EventBus.getDefault().post(MarkEvent(main, article))
        // Mark starts the login screen here and complain shows its toast without any wait, so both
        // take effect during the post.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        EventBus.getDefault().post(ComplainEvent(main, article))
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverErrorMessageShowsAsToast() {
        // The server does not accept this token, and the message from its error reply becomes the
        // toast awaited below.
        SPManager.login(4, "no-such-token")
        val main = launch().get()
        EventBus.getDefault().post(MarkEvent(main, HttpClient.api.fetchIndexArticleDetail(1013).blockingFirst()))
        waitUntil { ShadowToast.getTextOfLatestToast() == "请先登录" }
    }
}

/** Catches TabReselectEvent from the bus (a public class, so the bus can call it). */
internal class ReselectCatcher {
    /**
     * Holds events in the order they were posted.
     */
    val events = mutableListOf<TabReselectEvent>()

    /**
     * No thread mode is given, so the bus calls this on the posting thread.
     */
    @Subscribe
    fun onReselect(event: TabReselectEvent) {
        events.add(event)
    }
}
