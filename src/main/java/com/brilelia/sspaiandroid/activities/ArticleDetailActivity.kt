/*
 * Shows one article in a WebView, with a bottom bar for comment, like, favorite and share actions.
 * The article, and optionally a pay column, arrive as JSON strings in the launching Intent and are
 * parsed in onCreate. After that, the mutable article field is the shared state: click handlers
 * replace it with modified copies and then call updateBottomBar. Two network fetches start after
 * setup. One loads the full article to wire the comment button and merge the comment flag. The
 * other writes counts and like and favorite status straight into the bar. Links tapped inside the
 * page go to URLParseManager instead of loading in the WebView.
 */
package com.brilelia.sspaiandroid.activities

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.bindView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.manager.ShareKit
import com.brilelia.sspaiandroid.manager.URLParseManager
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.toArtitle
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.models.toPayColumn
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.FavBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.LikeBody
import com.brilelia.sspaiandroid.services.network.apiresponse.FullArticle
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_article_detail.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import org.json.JSONArray

class ArticleDetailActivity: BaseActivity() {

    companion object {

        /**
         * Puts the article and the optional pay column into the extras "article" and "payColumn",
         * which onCreate reads by the same keys. When the pay column is null its extra is left
         * out, so the receiver gets null and the menu button stays inactive.
         */
        fun startTargetActivity(srcActivity: Context, article: Article, payColumn: PayColumn? = null) {
            srcActivity.apply {
                startActivity(
                    Intent(this, ArticleDetailActivity::class.java).apply {
                        putExtra("article", article.toJSONString())
                        if (payColumn != null) {
                            putExtra("payColumn", payColumn.toJSONString())
                        }
                    }
                )
            }
        }
    }

    /**
     * Handlers replace this with copies instead of changing it in place, and each replacement is
     * followed by updateBottomBar to redraw the bar.
     */
    var article: Article? = null

    private val btnComment: LinearLayout by bindView(R.id.btn_comment)
    private val countComment: TextView by bindView(R.id.count_comment)
    private val btnLike: LinearLayout by bindView(R.id.btn_like)
    private val iconLike: ImageView by bindView(R.id.icon_like)
    private val countLike: TextView by bindView(R.id.count_like)
    private val btnFav: ImageButton by bindView(R.id.btn_fav)
    private val btnShare: ImageButton by bindView(R.id.btn_share)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)

        textViewTitle.visibility = View.VISIBLE
        leftButton.visibility = View.VISIBLE

        // Assumes the activity was started through startTargetActivity, because the extras are
        // dereferenced without a null check.
        article = intent.extras.getString("article").toArtitle()
        val payColumnStr = intent.extras.getString("payColumn")
        val payColumn = payColumnStr?.toPayColumn()

        UsageEvent("/post/id", "/post/${article?.id}").submit()

        // Builds the web address by dropping "api/v1/" and everything after it from the API base,
        // then adding the post path. For example, base "X/api/v1/" with id 42 gives "X/post/42".
        val url = "${HttpClient.baseUrl.substringBefore("api/v1/")}post/${article?.id}"

        // Cookies are set before loadUrl so that the first page request already carries the token.
        setupCookie(webviewArticleDetail, url)

        // JavaScript must stay enabled, because both evaluateJavascript calls below read a data
        // attribute from the page.
        webviewArticleDetail.settings.javaScriptEnabled = true
        webviewArticleDetail.settings.blockNetworkLoads = false
        webviewArticleDetail.settings.blockNetworkImage = false
        webviewArticleDetail.settings.domStorageEnabled = true

        webviewArticleDetail.loadUrl(url)

        leftButton.onClick {
            finish()
        }

        textViewTitle.text = article?.title

        btnShare.onClick {
            ShareEvent(this@ArticleDetailActivity, article).apply {
                ShareKit.presentShareEvent(this)
            }
        }

        btnFav.onClick {
            val a = article!!
            // Picks the remove or add request from the current flag. The flag is flipped only
            // inside verify, so a failed request leaves the icon unchanged.
            val api = if (a.favorited) {
                HttpClient.api.articleFavDelete(FavBody(target_id = a.id))
            } else {
                HttpClient.api.articleFav(FavBody(target_id = a.id))
            }
            api.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeSafely {
                it.verify {
                    article = a.copy(favorited = !a.favorited)
                    updateBottomBar(article!!, payColumn)
                }
            }
        }

        btnLike.onClick {
            val a = article!!
            // Sends op 2 to undo an existing like and op 1 to add one, then adjusts the count
            // locally. For example, like_total 10 with liked false sends op 1, and on success the
            // article becomes 11 and liked.
            val op = if (a.liked) { 2 } else { 1 }
            LikeBody(a.id, op).articleLike {
                it.verify {
                    val count = if (a.liked) { a.like_total - 1 } else { a.like_total + 1 }
                    article = a.copy(like_total = count, liked = !a.liked)
                    updateBottomBar(article!!, payColumn)
                }
            }
        }

        // Draws the bar from the Intent data first, before either network response arrives.
        updateBottomBar(article!!, payColumn)

        article?.apply {
            HttpClient.api.fetchArticleDetail(article!!.id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeSafely {
                handleArticleDetail(it)

                // A true value from either source wins. If the server says false, the value from
                // the Intent is kept, so a true flag passed in is not cleared here.
                val allowComment = if (it.allow_comment) { it.allow_comment } else { article!!.allow_comment }
                article = article?.copy(allow_comment = allowComment)
            }
        }

        // Opens the catalog only for articles shown with a pay column and only when the page
        // returns a directory value.
        btnMenu.onClick {
            webviewArticleDetail.evaluateJavascript("document.getElementById('show_content_table').dataset.directory") {
                // The result is a JSON-quoted string; decode it before opening the catalog
                if (it != null && it.length > 2 && it != "null" && payColumn != null) {
                    val directory = JSONArray("[$it]").getString(0)
                    CatalogActivity.startTargetActivity(this@ArticleDetailActivity, directory)
                }
            }
        }

        // Both overloads route to the private helper, which always returns true, so the WebView
        // never follows a link itself.
        webviewArticleDetail.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                return shouldOverrideUrlLoading(url)
            }

            // The request-based overload is the one called on API 24 and above; older versions
            // call the String variant.
            @TargetApi(24)
            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
                return shouldOverrideUrlLoading(request.url.toString())
            }

            private fun shouldOverrideUrlLoading(url: String): Boolean {
                URLParseManager.sharedInstance.parseUrl(url, this@ArticleDetailActivity)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Runs after each page load, when the page's directory element can be read.
                view?.evaluateJavascript("document.getElementById('show_content_table').dataset.directory") {
                        // Show the menu button only when the page provides a non-empty directory
                        if (it != null && it.length > 2 && it != "null" && payColumn != null) {
                            // Example: a result of "[{\"a\":1}]" is decoded as a JSON string and
                            // becomes [{"a":1}]; escapes inside titles stay. JSONArray throws if
                            // what remains is not a JSON array.
                            val directory = JSONArray("[$it]").getString(0)
                            // Parses the directory a second time as an array only to count its
                            // entries. Zero entries hides the button with INVISIBLE, which keeps
                            // its layout space.
                            val array = JSONArray(directory)
                            val menu = findViewById<ImageView>(R.id.btnMenu)
                            menu?.visibility = if (array.length() > 0) {
                                View.VISIBLE
                            } else {
                                View.INVISIBLE
                            }
                        }
                    }
            }

        }

        fetchArticleSocialInfo()
    }

    /**
     * Attaches the comment button's handler from the fetched article, so until that fetch
     * completes this method has set no handler. Commenting opens only if allow_comment is set and
     * the article is free, paid or in probation; the other cases show a toast. The series id falls
     * back to 0 when there is no series.
     */
    private fun handleArticleDetail(item: FullArticle) {
        btnComment.onClick {
           if (item.allow_comment) {
               if (item.is_free || item.is_pay || item.probation) {
                   CommentActivity.startInstance(this@ArticleDetailActivity, article!!.id, !item.is_free, item.series?.id ?: 0, item.comment_file_on)
               } else {
                   toast("请先订阅栏目")
               }
           } else {
               toast("评论暂未开放")
           }
        }
    }

    /**
     * Enables cookies, including third-party ones for this WebView, and sets the token from
     * SPManager plus a series id cookie on the page URL. It then flushes so the cookies are stored
     * before the page loads.
     */
    private fun setupCookie(webView: WebView, url: String) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
            setCookie(url, "brilelia_jwt_token=" + SPManager.getCurrentToken())
            setCookie(url, "brilelia_series_id=0")
            setCookie(url, "Domain=.brilelia.com")
            setCookie(url, "Path=/")
            flush()
        }
    }

    /**
     * Writes the fetched counts and flags only to the views, and the article field keeps its
     * earlier values. The next like or favorite click therefore computes from, and redraws with,
     * those values.
     */
    private fun fetchArticleSocialInfo() {
        article?.apply {
            HttpClient.api.fetchMessageArticle(article!!.id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeSafely {
                countComment.text = "${it.comment_total}"
                countLike.text = "${it.like_total}"
                iconLike.setImageResource(if (it.liked) { R.drawable.liked } else { R.drawable.like })
                btnFav.setImageResource(if (it.favorited) { R.drawable.collected } else { R.drawable.collect })
            }
        }
    }

    /**
     * Redraws the comment and like counts and the like and favorite icons from the given article.
     */
    fun updateBottomBar(article: Article, payColumn: PayColumn?) {
        countComment.text = "${article.comment_total}"
        countLike.text = "${article.like_total}"
        iconLike.setImageResource(if (article.liked) { R.drawable.liked } else { R.drawable.like })
        btnFav.setImageResource(if (article.favorited) { R.drawable.collected } else { R.drawable.collect })
    }

}
