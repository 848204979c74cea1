/*
 * Shows one user's articles in a paged recycler list and lets the reader share, bookmark or report
 * each one. The user id and nickname come from the bundle built by newInstance. The lazy adapter
 * and list manager share one mutable articles list. onViewCreated starts the list manager, which
 * needs the inflated view. An item's callback opens an action sheet that carries the article as
 * JSON, and onOtherButtonClick reads it back and acts on the chosen button.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.baoyz.actionsheet.ActionSheet
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.adapters.UserArticleListAdapter
import com.brilelia.sspaiandroid.event.ComplainEvent
import com.brilelia.sspaiandroid.event.MarkEvent
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.manager.ShareKit
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.toArtitle
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.protocols.ProfileFragmentProtocol
import com.brilelia.sspaiandroid.services.network.HttpClient

import kotlinx.android.synthetic.main.fragment_common_superrecycleview.*

import org.greenrobot.eventbus.EventBus

class ProfileArticlesFragment: BaseFragment(), ProfileFragmentProtocol, ActionSheet.ActionSheetListener {

    /**
     * Falls back to 0 when the fragment has no arguments.
     */
    internal val userId by lazy { arguments?.getInt("user_id") ?: 0 }
    private val nickname by lazy { arguments?.getString("user_nickname") ?: "" }

    companion object {
        fun newInstance(userId: Int, nickname: String): ProfileArticlesFragment {
            val f = ProfileArticlesFragment()
            val args = Bundle()
            args.putString("user_nickname", nickname)
            args.putInt("user_id", userId)
            f.arguments = args
            return f
        }
    }

    /**
     * The adapter shows this list, the list manager fills it, and the paging lambda reads its
     * first item.
     */
    val articles: MutableList<Article> = mutableListOf()
    val adapter by lazy {
        // The cast fails unless the host context is a BaseActivity. The article is stored as a
        // JSON tag so the listener can rebuild it later.
        UserArticleListAdapter(context, articles, { article: Article ->
            ActionSheet.createBuilder(context, (context as BaseActivity).supportFragmentManager)
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("分享", "收藏", "举报").setCancelableOnTouchOutside(true)
                    .setTag(article.toJSONString())
                    .setListener(this).show()
        })
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_common_superrecycleview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listManager.onCommonListInit()
        // Runs after onCommonListInit so the list manager's item decoration is taken off the
        // recycler view.
        containerSuperRecyclerView.removeItemDecoration(listManager.itemDecoration)
        adapter.nickname = nickname
    }

    /**
     * First access reads containerSuperRecyclerView, so this is only valid once onCreateView has
     * inflated the layout. Later pages pass the first article's released_at, or 0 when the list is
     * empty, together with the manager's offset and limit.
     */
    val listManager by lazy {
        val initialLoad = HttpClient.api.fetchUserArticles(userId)
        CommonListBaseManager<Article>(articles, context, containerSuperRecyclerView, adapter, initialLoad, { offset, limit ->
            HttpClient.api.fetchUserArticles(userId, if (articles.size > 0) articles[0].released_at else 0, offset, limit)
        })
    }

    override fun onDismiss(actionSheet: ActionSheet, isCancle: Boolean) {}

    override fun onOtherButtonClick(actionSheet: ActionSheet, index: Int) {
        val article = actionSheet.tag.toArtitle()
        // 0: share, 1: bookmark, 2: report
        when(index) {
            // Sharing calls ShareKit directly, while bookmark and report are posted on EventBus.
            0 -> ShareKit.presentShareEvent(ShareEvent(activity, article, null))
            1 -> EventBus.getDefault().post(MarkEvent(activity, article, null))
            2 -> EventBus.getDefault().post(ComplainEvent(activity, article, null))
        }
    }

    override fun recylerView(): SuperRecyclerView = containerSuperRecyclerView
}
