/*
 * Shows the user's notifications in a paged list and sends each tap to either a comment detail
 * screen or an article fetch. The `notifications` list is shared: `CommonListBaseManager` fills it
 * with the first page and later pages via `HttpClient` and refreshes it on every resume, and the
 * adapter renders from it. On a tap, the notification's action is looked up in the two top-level
 * maps. A comment match opens `CommentDetailActivity`; otherwise an article match fetches the
 * article and posts it on `EventBus`. The fragment stays registered with `EventBus` from
 * `onCreate` to `onDestroy`, so a logout empties the list.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.CommentDetailActivity
import com.brilelia.sspaiandroid.adapters.NotificationListAdapter
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.event.LogoutEvent
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.CommentType
import com.brilelia.sspaiandroid.models.Notification
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.isUserLogin
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MsgNotificationFragment : BaseFragment() {

    /**
     * The adapter and the list manager both hold this one list, so clearing it in `onLogoutEvent`
     * empties what both of them show.
     */
    val notifications: MutableList<Notification> = ArrayList()
    val adapter: NotificationListAdapter by lazy {
        NotificationListAdapter(context!!, notifications, { notification ->
            val commentType = notificationCommentMap[notification.action]
            val articleType = notificationArticleMap[notification.action]

            // The index selects the article id in targetIds. The fetched article is posted as
            // ArticlePresentEvent, then the dialog is dismissed; an error only dismisses it.
            val articleInvoke: (Int) -> Disposable = {
                val articleId = notification.targetIds[it].toInt()

                val baseActivity = activity as BaseActivity
                baseActivity.showDialog()

                HttpClient.api.fetchIndexArticleDetail(articleId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ article ->
                            EventBus.getDefault().post(ArticlePresentEvent(article))
                            baseActivity.dismissDialog()
                        }, { _ ->
                            baseActivity.dismissDialog()
                        })
            }

            // This parameter shadows the outer notification. The result is `COMMENT_SUB` only when
            // the last target type is "commentreply". The article id comes from the first
            // "article" entry in `targetTypes`, and if there is none the tap does nothing. For
            // example, with action 评论被回复 the comment id is `targetIds[4]`.
            val commentInvoke = { positionOfComment: Int, notification: Notification ->
                val type = if ("commentreply" == notification.targetTypes.last()) {
                    CommentType.COMMENT_SUB
                } else {
                    CommentType.COMMENT_MAIN
                }
                val positionOfArticle = notification.targetTypes.indexOf("article")
                if (positionOfArticle >= 0) {
                    val commentId = notification.targetIds[positionOfComment].toInt()
                    val articleId = notification.targetIds[positionOfArticle].toInt()

                    CommentDetailActivity.startInstance(requireContext(), articleId, commentId, type)
                }
            }

            // The comment map is checked first, so an action found in both maps, such as 文章被评论
            // (comment index 3, article index 2), opens the comment screen and never fetches the
            // article.
            if (commentType != null) {
                commentInvoke(commentType, notification)
            } else if (articleType != null) {
                articleInvoke(articleType)
            }

        }).apply {
            // The header starts as an empty mutable map so that `onResume` can cast it and store
            // the unread info under the "header" key.
            header = mutableMapOf()
        }
    }

    /**
     * Building this lazily reads the fragment's view with `!!`, so the first access must come
     * after the view exists; `onViewCreated` is that first access during normal startup.
     */
    val listManager: CommonListBaseManager<Notification> by lazy {
        CommonListBaseManager(notifications,
                context, view!!.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView),
                adapter,
                HttpClient.api.fetchUserNewNotifications(0),
                { offset, limit ->
                    HttpClient.api.fetchUserMoreNotifications(0, offset, limit)
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listManager.onCommonListInit(refresh = true)
        // Once the manager is initialised, its `itemDecoration` is removed from the list view, so
        // rows are drawn without it.
        view.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView)
                .removeItemDecoration(listManager.itemDecoration)
    }

    override fun onResume() {
        super.onResume()

        // The list refreshes even when logged out; only the unread-info request below needs a
        // login.
        listManager.refreshData()

        if (!isUserLogin()) {
            return
        }

        HttpClient.api.fetchArticleUnreadInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    (adapter.header as MutableMap<String, Any>)["header"] = it
                    // A full `notifyDataSetChanged` redraws every row, including the header that
                    // shows the new unread info.
                    adapter.notifyDataSetChanged()
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here and unregistering in `onDestroy` keeps `onLogoutEvent` active for the
        // whole fragment lifetime, not just while it is visible.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onLogoutEvent(event: LogoutEvent) {
        notifications.clear()
        listManager.adapter.notifyDataSetChanged()
    }
}

/**
 * Each value is the index in `targetIds` of the comment id for that action.
 */
val notificationCommentMap = mutableMapOf<String, Int>().apply {
        this["文章被评论"] = 3
        this["评论被回复"] = 4
        this["评论被点赞"] = 3
        this["评论被精选"] = 2
}

/**
 * Each value is the index in `targetIds` of the article id to fetch; assigning a key twice keeps
 * the last value.
 */
val notificationArticleMap = mutableMapOf<String, Int>().apply {
        this["文章被屏蔽"] = 1
        this["文章解除屏蔽"] = 1
        this["文章被评论"] = 2
        this["文章被点赞"] = 2
        this["文章中被提及"] = 2
        this["文章被推荐到首页"] = 1
        this["被移出首页"] = 1
        this["文章被推荐到Matrix精选"] = 1
        this["被移出Matrix"] = 1
        this["被移出Matrix"] = 1
        this["评论被精选"] = 1
        this["评论被回复"] = 2
        this["评论被点赞"] = 2
}
