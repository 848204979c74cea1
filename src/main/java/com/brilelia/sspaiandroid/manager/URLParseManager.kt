/*
 * Routes an in-app link to the matching screen or to a system viewer. parseUrl tests the URL
 * against an ordered list of full-match regular expressions and takes the first one that matches.
 * It then shows a loading dialog and runs that pattern's branch, which starts an activity, posts
 * an EventBus event, or first loads data through HttpClient on the io scheduler and acts on the
 * main thread. URLs that match no pattern go through a chain of substring checks and finally to an
 * ACTION_VIEW intent. parseAdvertisement picks a URL from an ad according to its type and sends it
 * down the same path.
 */
package com.brilelia.sspaiandroid.manager

import android.content.Intent
import android.net.Uri

import com.qiniu.android.utils.StringUtils
import com.brilelia.sspaiandroid.activities.ArticleDetailActivity
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.Discovery.SearchActivity
import com.brilelia.sspaiandroid.activities.ImageViewerActivity
import com.brilelia.sspaiandroid.activities.Index.PayColumnDetailActivity
import com.brilelia.sspaiandroid.activities.Index.PurchasedPayColumnsActivity
import com.brilelia.sspaiandroid.activities.Me.PersonalActivity
import com.brilelia.sspaiandroid.activities.TopicDetailActivity
import com.brilelia.sspaiandroid.activities.WebActivity
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.event.PayColumnPresentEvent
import com.brilelia.sspaiandroid.event.TagArticlesPresentEvent
import com.brilelia.sspaiandroid.models.Advertisement
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.utils.loginUserId
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.URLDecoder
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast

/**
 * The private constructor leaves sharedInstance as the only way to get an instance, so the
 * patterns below are compiled once.
 */
class URLParseManager private constructor() {

    companion object {
        /**
         * The lazy delegate reads Holder.INSTANCE on first access, and the Holder object is itself
         * created only when first referenced, so the manager is built on demand.
         */
        val sharedInstance: URLParseManager by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = URLParseManager()
    }

    /**
     * With matches(), the lazy group still has to reach the end of the URL or of the path before
     * a query string, which the last group takes: "post/123" and "post/123?a=1" both give "123".
     * Group 1 is the host alternative; the id is group 2.
     */
    private val freeArticleGrep = Pattern.compile("^\\w+://(sspai|android.sspai).com/post/(.+?)(\\?.*)?")
    /**
     * Group 1 runs to the end or to a '?', so "series/12" gives "12". This pattern also matches
     * "series/12/list" and "series/pay?series_id=3" (group "pay"), so the more specific patterns
     * must come before it in patterns.
     */
    private val payColumnGrep = Pattern.compile("^\\w+://sspai.com/series/(.+?)(\\?.*)?")
    /**
     * 购买付费专栏
     */
    private val forPayColumn = Pattern.compile("^\\w+://sspai.com/series/pay\\?series_id=(.+?)")

    /**
     * 付费专栏文章单独列表
     */
    private val payColumnArticleListGrep = Pattern.compile("^\\w+://sspai.com/series/(.+?)/list(\\?.*)?")
    /**
     * 付费专栏文章，可能分为我已订阅此专栏。和需要订阅此专栏
     */
    private val chargeArticleGrep = Pattern.compile("^\\w+://sspai.com/article/(.+?)\\?series_id=(.+?)")

    /**
     * 通过 tag 跳转
     */
    private val tagGrep = Pattern.compile("^\\w+://sspai.com/tag/(.+?)(\\?.*)?")
    /**
     * With matches(), the lazy group extends to the end of the URL, so later parameters stay in
     * the query text: "q=ios&page=2" yields "ios&page=2".
     */
    private val searchArticleGrep = Pattern.compile("^\\w+://sspai.com/search/article\\?q=(.+?)")
    private val searchUserGrep = Pattern.compile("^\\w+://sspai.com/search/user\\?q=(.+?)")
    private val searchAppGrep = Pattern.compile("^\\w+://sspai.com/search/application\\?q=(.+?)")
    private val topicGrep = Pattern.compile("^\\w+://sspai.com/topic/(.+?)(\\?.*)?")

    private val userFeedsGrep = Pattern.compile("^\\w+://sspai.com/user/(.+?)/updates(\\?.*)?")
    private val userArticlesGrep = Pattern.compile("^\\w+://sspai.com/user/(.+?)/posts(\\?.*)?")
    /**
     * This also matches "user/5/updates" and "user/5/posts", with group "5/updates" or "5/posts",
     * so it must follow userFeedsGrep and userArticlesGrep in patterns.
     */
    private val userProfile = Pattern.compile("^\\w+://sspai.com/user/(.+?)(\\?.*)?")

    /**
     * The short-link code is passed on as text, and its branch resolves it to a full URL before
     * parsing that URL.
     */
    private val dwzGrep = Pattern.compile("^\\w+://sspai.com/s/(.+?)(\\?.*)?")

    /**
     * 用户创建专栏
     */
    private val columnGrep = Pattern.compile("^\\w+://sspai.com/column/(.+?)")

    private val patterns = mutableListOf(freeArticleGrep, forPayColumn, chargeArticleGrep, payColumnArticleListGrep
            , payColumnGrep, tagGrep, searchArticleGrep, searchUserGrep, searchAppGrep, topicGrep, userFeedsGrep
            , userArticlesGrep, userProfile, dwzGrep, columnGrep)

    /**
     * 解析各个页面的 url 并且进行相应的跳转
     * 如：
     * 1. scheme://brilelia.com/post/(文章 id)： 跳转到文章详情页面
     * 2. scheme://brilelia.com/tag/wwdc13：跳转到 wwdc13 的 tag 页面
     * 3. scheme://brilelia.com/series/(专栏 id)：专栏详情页
     */
    fun parseUrl(url: String, context: BaseActivity) {
        // An empty url returns before any dialog is shown.
        if (StringUtils.isNullOrEmpty(url)) {
            return
        }
        // This step only finds which pattern matches, and the Matcher it creates is discarded.
        val pattern = patterns.firstOrNull { it.matcher(url).matches() }
        if (pattern != null) {
            // A fresh Matcher is needed because groups can only be read after a successful match
            // on that same Matcher, which is why matches() is called again.
            val matcher = pattern.matcher(url)
            if (matcher.matches()) {
                // The dialog is shown before branching and each branch dismisses it. Branches that
                // wait on a request dismiss it only inside their callback, so the dialog stays up
                // while the request runs.
                context.showDialog()
                when (pattern) {
                    freeArticleGrep -> {
                        // toInt throws NumberFormatException for a non-numeric id such as "abc",
                        // so no request is made in that case.
                        val articleId = matcher.group(2)
                        HttpClient.api
                                .fetchIndexArticleDetail(articleId.toInt())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeSafely {
                                    // The article goes to an ArticlePresentEvent subscriber rather
                                    // than being opened here, unlike the charged-article branch,
                                    // which starts ArticleDetailActivity directly.
                                    EventBus.getDefault().post(ArticlePresentEvent(it))
                                    context.dismissDialog()
                                }
                    }
                    forPayColumn -> {
                        val id = matcher.group(1)
                        HttpClient.api
                                .fetchPaySerialInfo(id.toInt())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeSafely {
                                    // This is the same column fetch as the other series branches,
                                    // but it opens PayColumnDetailActivity directly, passing false
                                    // and true as its last two arguments.
                                    PayColumnDetailActivity.startTargetActivity(context, it, false, true)
                                    context.dismissDialog()
                                }
                    }
                    payColumnGrep -> {
                        val id = matcher.group(1)
                        // A URL with more after "/list", like ".../series/12/list/2", lands in this
                        // branch, so only the part before the first slash is parsed: "12/list/2"
                        // gives 12.
                        if (id.contains("/list")) {
                            HttpClient.api
                                    .fetchPaySerialInfo(id.split("/").first().toInt())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeSafely {
                                        EventBus.getDefault().post(PayColumnPresentEvent(it))
                                        context.dismissDialog()
                                    }
                        } else {
                            HttpClient.api
                                    .fetchPaySerialInfo(id.toInt())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeSafely {
                                        EventBus.getDefault().post(PayColumnPresentEvent(it))
                                        context.dismissDialog()
                                    }
                        }
                    }
                    payColumnArticleListGrep -> {
                        // Only ".../series/12/list" or ".../series/12/list?x=1" reach this branch,
                        // and the loaded column opens in PurchasedPayColumnsActivity.
                        HttpClient.api
                                .fetchPaySerialInfo(matcher.group(1).toInt())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeSafely {
                                    PurchasedPayColumnsActivity.startTargetActivity(context, it)
                                    context.dismissDialog()
                                }
                    }
                    chargeArticleGrep -> {
                        // Group 1 is the article id and group 2 the series id, so
                        // "article/88?series_id=5" gives 88 and 5. Group 2 takes the rest of the
                        // URL, so "series_id=5&a=1" would give "5&a=1", which toInt rejects.
                        val articleId = matcher.group(1)
                        IdBody(matcher.group(2).toInt()).fetchPayColumnDetail {
                            // The article is fetched only when the column result reports isPay.
                            // Otherwise the user sees a toast, and the column itself is presented
                            // through PayColumnPresentEvent.
                            if (it.isPay) {
                                HttpClient.api
                                        .fetchIndexArticleDetail(articleId.toInt())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeSafely {
                                            ArticleDetailActivity.startTargetActivity(context, it)
                                            context.dismissDialog()
                                        }
                            } else {
                                context.dismissDialog()
                                context.toast("请先订阅栏目后再阅读文章")
                                EventBus.getDefault().post(PayColumnPresentEvent(it))
                            }
                        }
                    }
                    searchUserGrep -> {
                        // The last argument picks the search category: 0 for articles, 1 for users
                        // and 2 for applications, matching the fallback checks below. URLDecoder
                        // turns percent escapes and '+' back into characters, so "a+b%21" becomes
                        // "a b!".
                        SearchActivity.startTargetActivity(context, URLDecoder.decode(matcher.group(1)), 1)
                        context.dismissDialog()
                    }
                    searchArticleGrep -> {
                        SearchActivity.startTargetActivity(context, URLDecoder.decode(matcher.group(1)), 0)
                        context.dismissDialog()
                    }
                    searchAppGrep -> {
                        SearchActivity.startTargetActivity(context, URLDecoder.decode(matcher.group(1)), 2)
                        context.dismissDialog()
                    }
                    topicGrep -> {
                        // The request carries the logged-in user's id from loginUserId() along
                        // with the topic id.
                        HttpClient.api
                                .fetchTopicDetail(loginUserId(), matcher.group(1).toInt())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeSafely {
                                    // TopicDetailActivity starts, and the dialog closes, only from
                                    // within the verify block on the response.
                                    it.verify {
                                        TopicDetailActivity.startTargetActivity(context, it.data)
                                        context.dismissDialog()
                                    }
                                }
                    }
                    userProfile -> {
                        // No tab index is passed for the bare profile, while the sub-page branches
                        // below pass 0 for updates and 1 for posts.
                        PersonalActivity.startInstance(context, matcher.group(1).toInt())
                        context.dismissDialog()
                    }
                    userFeedsGrep -> {
                        PersonalActivity.startInstance(context, matcher.group(1).toInt(), 0)
                        context.dismissDialog()
                    }
                    userArticlesGrep -> {
                        PersonalActivity.startInstance(context, matcher.group(1).toInt(), 1)
                        context.dismissDialog()
                    }
                    tagGrep -> {
                        // The tag is percent-decoded and posted together with the activity for a
                        // subscriber to open, so "tag/wwdc13" posts "wwdc13".
                        EventBus.getDefault().post(TagArticlesPresentEvent(context, URLDecoder.decode(matcher.group(1))))
                        context.dismissDialog()
                    }
                    dwzGrep -> {
                        HttpClient.api
                                .decodeShortLink(matcher.group(1))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeSafely {
                                    // The dialog is dismissed before recursing, because the nested
                                    // parseUrl shows its own dialog when the resolved URL matches
                                    // a pattern.
                                    context.dismissDialog()
                                    // The resolved URL may match any route, including another
                                    // short link, in which case the lookup runs again.
                                    parseUrl(it.url, context)
                                }
                    }
                    columnGrep -> {
                        // A usage event records the column path, and then the full URL opens in
                        // WebActivity instead of a native screen.
                        UsageEvent("/column/id", url).submit()
                        WebActivity.startInstance(context, url)
                        context.dismissDialog()
                    }
                    else -> {
                        context.dismissDialog()
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
                // Returning here keeps the substring fallback below for URLs that matched no
                // pattern.
                return
            }
        }

        // These checks use the brilelia.com host and take the search text after the last '=', so
        // ".../search/user?q=a=b" gives "b".
        if (url.contains("://brilelia.com/search/application")) {
            SearchActivity.startTargetActivity(context, URLDecoder.decode(url.split("=").last()), 2)
            context.dismissDialog()
        } else if (url.contains("://brilelia.com/search/user")) {
            SearchActivity.startTargetActivity(context, URLDecoder.decode(url.split("=").last()), 1)
            context.dismissDialog()
        } else if (url.contains("://brilelia.com/search/article")) {
            SearchActivity.startTargetActivity(context, URLDecoder.decode(url.split("=").last()), 0)
            context.dismissDialog()
        } else if (url.contains("://cdn.brilelia.com/")) {
            // CDN URLs are treated as images and opened in the image viewer.
            ImageViewerActivity.startInstance(context, url)
            context.dismissDialog()
        } else {
            // Everything else goes to the system through an ACTION_VIEW intent built from the
            // parsed URI.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * 解析广告
     *
     * @param ad 广告结构 Ad
     * @param context 当前 Activity 上下文
     */
    fun parseAdvertisement(ad: Advertisement, context: BaseActivity) {
        // Types 0 and 1 both use ad.url, type 2 uses etoronUrl, and any other type returns without
        // opening anything.
        val url = when (ad.type) {
            0 -> ad.url
            1 -> ad.url
            2 -> {
                ad.etoronUrl
            }
            else -> {
                return
            }
        }
        // The chosen URL goes through the same routing as any link, so an empty URL stops there
        // with no effect.
        parseUrl(url, context)
    }
}
