/*
 * Shows one user's activity feed in a SuperRecyclerView, with the user id read from the arguments
 * that newInstance sets. The lazily built listManager ties together the shared feeds list, the
 * adapter and two fetch calls, one for the first page and one for later pages by offset and limit.
 * The adapter's item callback handles three action strings by loading the article named in
 * target_ids. While the article loads, a dialog is shown; on success an ArticlePresentEvent is
 * posted on EventBus, and on failure a toast appears. listManager reads view!!, so it must not be
 * touched before onViewCreated.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.adapters.UserFeedListAdapter
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.Feed
import com.brilelia.sspaiandroid.protocols.ProfileFragmentProtocol
import com.brilelia.sspaiandroid.services.network.HttpClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast

class ProfileFeedsFragment : BaseFragment(), ProfileFragmentProtocol {

    /**
     * Falls back to 0 when there is no arguments bundle, and getInt also gives 0 when the key is
     * missing.
     */
    val userId : Int by lazy {
        arguments?.getInt("user_id") ?: 0
    }

    /**
     * The adapter and listManager are handed this same list instance, so items the manager loads
     * are the ones the adapter shows.
     */
    val feeds: MutableList<Feed> = ArrayList<Feed>()
    val adapter : UserFeedListAdapter by lazy {
        UserFeedListAdapter(context, feeds, {
            when(it.action) {
                "喜欢了文章", "评论文章", "发布了新文章" -> {
                    (activity as BaseActivity).showDialog()
                    // The second entry of target_ids is taken as the article id, so an item with
                    // fewer than two ids throws here; results are observed on the main thread so
                    // the dialog and toast run on the UI thread.
                    HttpClient.api.fetchIndexArticleDetail(it.target_ids[1].toInt())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer<Article> {
                                val bus = EventBus.getDefault()
                                bus.post(ArticlePresentEvent(it) )
                                (activity as BaseActivity).dismissDialog()
                            }, Consumer<Throwable> {
                                (activity as BaseActivity).dismissDialog()
                                activity?.toast("网络异常，请重试")
                            })
                }
            }
        })
    }

    companion object {
        fun newInstance(userId: Int) : ProfileFeedsFragment {
            val result = ProfileFeedsFragment()
            val args = Bundle()
            args.putInt("user_id", userId)
            result.arguments = args
            return result
        }
    }

    /**
     * Built on first access and reads view!!, so it is first used in onViewCreated, after
     * onCreateView has returned the layout.
     */
    val listManager : CommonListBaseManager<Feed> by lazy {
        val recyclerView = view!!.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView)
        CommonListBaseManager(feeds,
                context, recyclerView, adapter,
                HttpClient.api.fetchUserFeeds(userId = userId),
                {
                    // Paged request used for later loads; the initial request above relies on the
                    // API's default offset and limit.
                    offset: Int, limit: Int ->
                    run {
                        HttpClient.api.fetchUserFeeds(userId = userId, offset = offset, limit = limit)
                    }
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_common_superrecycleview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listManager.onCommonListInit()

        val recyclerView = this.view!!.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView)
        recyclerView.setBackgroundResource(R.color.white)
    }

    /**
     * Looks the view up on every call and throws if the fragment has no view yet.
     */
    override fun recylerView(): SuperRecyclerView {
        return view!!.findViewById(R.id.containerSuperRecyclerView)
    }
}
