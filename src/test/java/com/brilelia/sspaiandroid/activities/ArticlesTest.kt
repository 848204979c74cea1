/*
 * Robolectric tests that run the article, topic, catalogue, link-routing, Matrix, web, debug and
 * image-viewer screens against the shared in-process test server. They check both what each screen
 * shows and what the server's store records. A typical test signs in a user with signIn, fetches
 * models through the app's own HttpClient.api, and serialises them with toJSONString into the
 * Intent extras the screen reads. It then builds the activity with setup() and drives it by
 * clicking views. Replies arrive asynchronously, so most checks poll with waitUntil instead of
 * asserting once. The server store is shared mutable state, and every read or write of it is
 * wrapped in synchronized(server.store).
 */
package com.brilelia.sspaiandroid.activities

import android.app.AlertDialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.GridView
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.activities.Discovery.SearchActivity
import com.brilelia.sspaiandroid.activities.Index.MatrixActivity
import com.brilelia.sspaiandroid.activities.Index.MatrixArticlesActivity
import com.brilelia.sspaiandroid.activities.Index.PayColumnDetailActivity
import com.brilelia.sspaiandroid.activities.Index.PurchasedPayColumnsActivity
import com.brilelia.sspaiandroid.activities.Index.TagArticlesActivity
import com.brilelia.sspaiandroid.activities.Me.PersonalActivity
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.manager.ShareKit
import com.brilelia.sspaiandroid.manager.URLParseManager
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.signIn
import com.brilelia.sspaiandroid.started
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.SArticle
import server.STopic

/**
 * Robolectric supplies shadows for WebView, dialogs, toasts and started intents, so the screens
 * can be built and inspected on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ArticlesTest {

    /**
     * A getter rather than a stored field, so each use reads TestServer.server at that moment.
     */
    private val server get() = TestServer.server

    @Before
    fun startServer() {
        // The value is discarded; the read itself makes sure TestServer.server has been touched
        // before any test body or screen calls the API.
        TestServer.server
    }

    /**
     * blockingFirst waits for the first emission, so the Article handed to a screen is exactly
     * what the app's client parses from the server.
     */
    private fun article(id: Int): Article = HttpClient.api.fetchIndexArticleDetail(id).blockingFirst()

    /**
     * setup() takes the activity through create, start and resume, so the screen has loaded its
     * URL and wired its buttons before the test touches it.
     */
    private fun openArticle(id: Int): ArticleDetailActivity =
        Robolectric.buildActivity(ArticleDetailActivity::class.java,
            Intent().putExtra("article", article(id).toJSONString())).setup().get()

    /**
     * The !! makes a test fail at once if the id is missing from the store, instead of failing
     * later on a null field.
     */
    private fun serverArticle(id: Int) = synchronized(server.store) { server.store.article(id)!! }

    @Test
    fun articlePageCarriesTheSignInCookieAndLikeAndFavouriteToggleOnTheServer() {
        // User 3 is the id that the liked_by and favorited_by checks below look for.
        signIn(3)
        val activity = openArticle(1009)
        val web = activity.findViewById<WebView>(R.id.webviewArticleDetail)
        val url = shadowOf(web).lastLoadedUrl
        // The page URL is the API base with its trailing "api/v1/" removed, plus "post/<id>"; a
        // base ending in "/api/v1/" therefore gives ".../post/1009".
        assertEquals(server.baseUrl.removeSuffix("api/v1/") + "post/1009", url)
        // Reads the cookie the WebView would send for that URL; replaying the request outside the
        // WebView with it proves the sign-in cookie is what the server accepts.
        val cookie = CookieManager.getInstance().getCookie(url)
        val page = OkHttpClient().newCall(Request.Builder().url(url).header("Cookie", cookie).build()).execute().body()!!.string()
        assertTrue(page.contains("家庭网络入门"))

        val likes = serverArticle(1009).like_total
        val countLike = activity.findViewById<android.widget.TextView>(R.id.count_like)
        // Waiting for the shown count to equal the server's like_total first gives the clicks a
        // known starting value.
        waitUntil { countLike.text.toString() == "$likes" }
        activity.findViewById<View>(R.id.btn_like).performClick()
        // A first click must raise the count by exactly one and add user 3 to liked_by; the second
        // click must restore both.
        waitUntil { countLike.text.toString() == "${likes + 1}" }
        assertTrue(3 in serverArticle(1009).liked_by)
        activity.findViewById<View>(R.id.btn_like).performClick()
        waitUntil { countLike.text.toString() == "$likes" && 3 !in serverArticle(1009).liked_by }

        activity.findViewById<View>(R.id.btn_fav).performClick()
        // The favourite is checked both on the activity's own article model and on the server,
        // since either could change without the other.
        waitUntil { activity.article!!.favorited && 3 in serverArticle(1009).favorited_by }
        activity.findViewById<View>(R.id.btn_fav).performClick()
        waitUntil { 3 !in serverArticle(1009).favorited_by }
    }

    @Test
    fun articleOpensCommentsSharesAndTheColumnCatalogue() {
        signIn(1)
        val free = openArticle(1001)
        // The comment button's listener appears only once the screen has loaded, so an earlier
        // click would do nothing.
        waitUntil { free.findViewById<View>(R.id.btn_comment).hasOnClickListeners() }
        free.findViewById<View>(R.id.btn_comment).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so each started screen can
        // be checked only once.
        assertEquals(CommentActivity::class.java.name, shadowOf(free).nextStartedActivity.component?.className)

        free.findViewById<View>(R.id.btn_share).performClick()
        val board = (ShadowDialog.getLatestDialog() as AlertDialog)
        // The grid sits somewhere inside the dialog's layout, so findGrid searches the whole decor
        // view.
        val grid = findGrid(board.window!!.decorView)!!
        // Each adapter item is rendered with getView and its texts collected, so the platform
        // labels are checked without the grid being laid out.
        val platforms = (0 until grid.adapter.count).flatMap { texts(grid.adapter.getView(it, null, grid)) }
        assertTrue(platforms.containsAll(listOf("复制链接", "更多")))
        // without a banner the article still shares through a platform
        ShareKit.presentShareEvent(ShareEvent(free, article(1001).copy(banner = "")))
        // Clicking the first platform of the newest share board must end in the success toast,
        // even with the empty banner.
        findGrid((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)!!.performItemClick(null, 0, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "分享成功" }

        // A column article that Ada has not bought: the page says why comments stay closed.
        val locked = Robolectric.buildActivity(ArticleDetailActivity::class.java, Intent()
            .putExtra("article", article(1103).toJSONString())
            .putExtra("payColumn", HttpClient.api.fetchPaySerialInfo(201).blockingFirst().toJSONString())).setup().get()
        // Here the payColumn extra marks the article as part of column 201, which changes what the
        // comment button does.
        waitUntil { locked.findViewById<View>(R.id.btn_comment).hasOnClickListeners() }
        locked.findViewById<View>(R.id.btn_comment).performClick()
        assertEquals("请先订阅栏目", ShadowToast.getTextOfLatestToast())

        // The page's catalogue: the WebView answers the script with the page's data-directory.
        val web = locked.findViewById<WebView>(R.id.webviewArticleDetail)
        // Fetches the same page the WebView loaded, to read its data-directory attribute directly.
        val page = OkHttpClient().newCall(Request.Builder().url(shadowOf(web).lastLoadedUrl).build()).execute().body()!!.string()
        // Takes the attribute's raw value and turns each HTML-escaped &quot; back into a quote,
        // which gives the directory's JSON array text.
        val directory = Regex("data-directory=\"([^\"]*)\"").find(page)!!.groupValues[1].replace("&quot;", "\"")
        locked.findViewById<View>(R.id.btnMenu).performClick()
        // evaluateJavascript hands back a JSON-encoded string, so the directory is wrapped in
        // quotes with its inner quotes escaped before it is passed to the callback the menu click
        // registered.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"" + directory.replace("\"", "\\\"") + "\"")
        val catalogIntent = shadowOf(locked).nextStartedActivity
        assertEquals(CatalogActivity::class.java.name, catalogIntent.component?.className)
        // The catalogue is built from the exact intent the article screen started, so its extras
        // are the ones the app produced.
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java, catalogIntent).setup().get()
        // every lesson has its row below the header, the first one and the last one too
        val lessons = Regex("\"title\":\"([^\"]*)\"").findAll(directory).map { it.groupValues[1] }.toList()
        val rows = catalog.findViewById<SuperRecyclerView>(R.id.containerRecyclerView).recyclerView
        waitUntil { texts(rows).containsAll(listOf("第一课：为什么要做笔记", "第三课：建立索引")) }
        // Position 0 is the header, so with n lessons the last sits at position n; with three
        // lessons, scrolling to 3 must put the final title in the last laid-out child.
        waitUntil { rows.scrollToPosition(lessons.size); texts(rows.getChildAt(rows.childCount - 1)).contains(lessons.last()) }
    }

    @Test
    fun aCatalogueWhoseTitlesHoldQuotesAndBackslashesOpens() {
        signIn(1)
        // The same unbought column article as above, built fresh so its WebView has no earlier
        // evaluations.
        val locked = Robolectric.buildActivity(ArticleDetailActivity::class.java, Intent()
            .putExtra("article", article(1103).toJSONString())
            .putExtra("payColumn", HttpClient.api.fetchPaySerialInfo(201).blockingFirst().toJSONString())).setup().get()
        val web = locked.findViewById<WebView>(R.id.webviewArticleDetail)
        // the WebView answers with the page's data-directory as a JSON string
        val answer = org.json.JSONObject.quote("""[{"id":"1103","title":"第三课：\"索引\" \\ 目录"}]""")
        // Finishing the page registers an evaluation callback, which the first answer goes to; the
        // menu click registers another, which the second answer goes to.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        locked.findViewById<View>(R.id.btnMenu).performClick()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        // started returns the intent the article screen launched for CatalogActivity, and the
        // catalogue is built from it.
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java, started(locked, CatalogActivity::class.java)).setup().get()
        val rows = catalog.findViewById<SuperRecyclerView>(R.id.containerRecyclerView).recyclerView
        // The title must appear exactly as written, with its quotes and backslash, so no layer
        // dropped or doubled the escaping.
        waitUntil { texts(rows).contains("第三课：\"索引\" \\ 目录") }
    }

    /**
     * Depth-first search in child order; it returns the first GridView found, or null when the
     * tree holds none.
     */
    private fun findGrid(view: View): GridView? = when (view) {
        is GridView -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findGrid(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun topicShowsItsArticlesPagedAndTogglesItsFavourite() {
        signIn(2)
        // Topic 590 is given twelve article ids, 1001 to 1012, enough to need more than one page.
        synchronized(server.store) {
            server.store.data.topics.add(STopic(id = 590, title = "十二篇文章", intro = "专题简介", released_at = 1,
                article_ids = (1001..1012).toMutableList()))
        }
        val topic = HttpClient.api.fetchTopicDetail(2, 590).blockingFirst().data
        val activity = Robolectric.buildActivity(TopicDetailActivity::class.java,
            Intent().putExtra("topic", topic.toJSONString())).setup().get()
        val list = activity.findViewById<SuperRecyclerView>(R.id.topicDetailRecyclerView).recyclerView
        // Waits for at least 11 rows before checking the intro text and scrolling for the next
        // page.
        waitUntil { (list.adapter?.itemCount ?: 0) >= 11 }
        assertTrue(texts(list).contains("专题简介"))
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // Scrolling to the last row and then far past it reaches the list's end, which must make
        // the screen load the remaining articles.
        list.scrollBy(0, 10000)
        waitUntil { activity.articles.size == 12 }
        // The articles must come in an order that puts 1001 last once all twelve are loaded.
        assertEquals(1001, activity.articles.last().id)

        activity.findViewById<View>(R.id.imageViewFav).performClick()
        // The server's record is checked first, then the screen's topic model, which is updated
        // from the reply.
        waitUntil { 2 in synchronized(server.store) { server.store.topic(590)!!.favorited_by } }
        waitUntil { activity.topic!!.favorited }
        activity.findViewById<View>(R.id.imageViewFav).performClick()
        waitUntil { 2 !in synchronized(server.store) { server.store.topic(590)!!.favorited_by } }
    }

    @Test
    fun siteLinksOpenTheirScreensAndOthersTheBrowser() {
        signIn(1)
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // The site host the app's own link patterns accept.
        val tagGrep = URLParseManager::class.java.getDeclaredField("tagGrep").apply { isAccessible = true }
        val site = "https://" + (tagGrep.get(URLParseManager.sharedInstance) as java.util.regex.Pattern)
            .pattern().substringAfter("://").substringBefore("/tag/")
        // Returns the first intent main starts after parseUrl; the wait is needed because routing
        // may go through the network first.
        fun open(url: String): Intent {
            // Screens that other tests left open also hear the app's events; drop what they started.
            while (shadowOf(main).nextStartedActivity != null) Unit
            URLParseManager.sharedInstance.parseUrl(url, main)
            var next: Intent? = null
            // The intent is kept as it is popped, since reading nextStartedActivity again would
            // return the next one or null.
            waitUntil { shadowOf(main).nextStartedActivity?.also { next = it } != null }
            return next!!
        }
        fun screen(url: String) = open(url).component?.className

        assertEquals(ArticleDetailActivity::class.java.name, screen("$site/post/1001"))
        // A query string after the post id must not change the route.
        assertEquals(ArticleDetailActivity::class.java.name, screen("$site/post/1001?utm_source=share"))
        assertEquals(PayColumnDetailActivity::class.java.name, screen("$site/series/pay?series_id=201"))
        // A column article the user has not bought must open the column page instead and explain
        // why by toast.
        assertEquals(PayColumnDetailActivity::class.java.name, screen("$site/article/1103?series_id=201"))
        assertEquals("请先订阅栏目后再阅读文章", ShadowToast.getTextOfLatestToast())
        assertEquals(PayColumnDetailActivity::class.java.name, screen("$site/series/201"))
        assertEquals(PurchasedPayColumnsActivity::class.java.name, screen("$site/series/201/list"))
        // A percent-encoded tag name must still route to the tag list.
        assertEquals(TagArticlesActivity::class.java.name, screen("$site/tag/%E6%95%88%E7%8E%87"))
        open("$site/search/user?q=Bo").let {
            assertEquals(SearchActivity::class.java.name, it.component?.className)
            // The user search opens SearchActivity on tab 1 through the "tabIndex" extra.
            assertEquals(1, it.getIntExtra("tabIndex", -1))
        }
        assertEquals(TopicDetailActivity::class.java.name, screen("$site/topic/502"))
        open("$site/user/2/posts").let {
            assertEquals(PersonalActivity::class.java.name, it.component?.className)
            // The profile uses a different extra key, "tab_index", for its tab.
            assertEquals(1, it.getIntExtra("tab_index", -1))
        }
        assertEquals(WebActivity::class.java.name, screen("$site/column/7"))
        // No progress dialog may stay on screen once the column link has been handed to
        // WebActivity.
        assertTrue(ShadowDialog.getShownDialogs().none { it is android.app.ProgressDialog && it.isShowing })
        // A link to an image file, even off the site's host, opens the image viewer.
        assertEquals(ImageViewerActivity::class.java.name, screen("https://cdn.brilelia.com/banner/1.jpg"))
        // The short link resolves to a link outside the site, which goes to the browser.
        open("$site/s/a1").let {
            // An ACTION_VIEW intent carrying the resolved link is how the app hands it to the
            // browser.
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://site.example/post/1001", it.dataString)
        }
    }
    @Test
    fun matrixOpensTagAndMatrixListsWhoseRowsOpenTheirArticles() {
        // Built first so that it exists when the list rows are clicked; the article screen is then
        // expected among main's started intents.
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // a tag with more than one page: 12 articles tagged with the Matrix label's text
        synchronized(server.store) {
            (1..12).forEach { server.store.data.articles.add(SArticle(id = 9100 + it, title = "分页 $it", author_id = 2,
                    released_at = server.store.now() - it, tags = mutableListOf("Matrix"))) }
        }
        val matrix = Robolectric.buildActivity(MatrixActivity::class.java).setup().get()
        // The first Matrix label opens the list of articles tagged with its text.
        matrix.findViewById<View>(R.id.textViewMatrx0).performClick()
        val tag = Robolectric.buildActivity(TagArticlesActivity::class.java, started(matrix, TagArticlesActivity::class.java)).setup().get()
        val tagList = tag.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil {
            // Scrolling to the end on every poll lets each new page load until the oldest article,
            // "分页 12", appears.
            tagList.scrollToPosition(tagList.adapter!!.itemCount - 1)
            texts(tagList).contains("分页 12")
        }
        // After all the tagged articles have paged in, the screen's offset reads 12.
        assertEquals(12, tag.offset)
        tagList.getChildAt(0).performClick()
        started(main, ArticleDetailActivity::class.java)

        matrix.findViewById<View>(R.id.viewMatrix).performClick()
        val articles = Robolectric.buildActivity(MatrixArticlesActivity::class.java, started(matrix, MatrixArticlesActivity::class.java)).setup().get()
        val list = articles.findViewById<SuperRecyclerView>(R.id.matrixArticlesRecyclerView).recyclerView
        // Rows begin with the article title, so startsWith matches a row that also shows other
        // text.
        waitUntil { texts(list).any { it.startsWith("早起的一个月") } }
        list.getChildAt(0).performClick()
        started(main, ArticleDetailActivity::class.java)
    }

    @Test
    fun webPageShowsAColumnAndDebugShowsBanners() {
        // The column page URL is built on the API base, and the web screen must load it unchanged.
        val columnUrl = server.baseUrl + "series/detail/get/201"
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("url", columnUrl)).setup().get()
        assertEquals(columnUrl, shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val pager = debug.findViewById<android.support.v4.view.ViewPager>(R.id.inner_view_pager)
        // The debug pager must hold more than four pages and have at least one laid out.
        assertTrue(pager.adapter!!.count > 4 && pager.childCount > 0)

        // The decoded bytes are stored under "viewer.png" so that server.fileUrl can serve them to
        // the viewer.
        synchronized(server.store) { server.store.files["viewer.png"] = java.util.Base64.getDecoder()
                .decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGM4IScHQQxwFgBBAAYZPEVBlgAAAABJRU5ErkJggg==") }
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, Intent().putExtra("url", server.fileUrl("viewer.png"))).setup().get()
        val image = viewer.findViewById<android.view.ViewGroup>(R.id.image_viewer)
        // The viewer adds its image view once the file has loaded, so the lookup is repeated on
        // each poll rather than done once.
        fun shown() = (0 until image.childCount).map { image.getChildAt(it) }.firstOrNull { it is SubsamplingScaleImageView } as SubsamplingScaleImageView?
        // decoded: the 3 x 2 image's width
        waitUntil { shown()?.sWidth == 3 }
        // A tap on the shown image closes the viewer.
        shown()!!.performClick()
        assertTrue(viewer.isFinishing)
    }
}
