/*
 * Shows the article list of one paid column. The column id and the try and paid flags come from
 * the launching intent; the column info and its tag list are fetched together, and only then are
 * the toolbar and list built and the first page loaded. Each load picks one of three sources from
 * the shared currentTag and currentOrder state, and paging repeats that choice with an offset
 * taken from the adapter. Sort and tag events update that state and reload from the first page,
 * while try mode shows probation articles once, with paging ended and pull to refresh disabled.
 */
package com.brilelia.sspaiandroid.activities.Index

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.PurchsedPushSettingActivity
import com.brilelia.sspaiandroid.adapters.PurchasedColumnArticleAdapter
import com.brilelia.sspaiandroid.event.ChangeSortTypeEvent
import com.brilelia.sspaiandroid.event.ChangeTagEvent
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.SerialTag
import com.brilelia.sspaiandroid.models.SerialTagResult
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.toast

class PurchasedPayColumnsActivity : BaseActivity() {

    companion object {
        private val TAG_ALL = -1
        private val EXTRA_ID = "extra_pay_id"
        private val EXTRA_IS_TRY = "extra_is_try"
        private val EXTRA_IS_PAID = "extra_is_paid"

        /**
         * Sets isTry on the caller's PayColumn object itself before serialising it, and passes the
         * id and both flags as separate extras, which the lazy fields below read back. With
         * clearAllActivity, FLAG_ACTIVITY_CLEAR_TOP is added to the intent.
         */
        fun startTargetActivity(srcActivity: Activity, payColumn: PayColumn, isTry: Boolean = false, clearAllActivity: Boolean = false) {
            val intent = Intent(srcActivity, PurchasedPayColumnsActivity::class.java)
            payColumn.isTry = isTry
            intent.putExtra("payColumn", payColumn.toJSONString())
            intent.putExtra(EXTRA_ID,payColumn.id)
            intent.putExtra(EXTRA_IS_TRY, isTry)
            intent.putExtra(EXTRA_IS_PAID, payColumn.isPay)
            if (clearAllActivity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            srcActivity.startActivity(intent)
        }
    }

    private val actionBack by bindView<ImageView>(R.id.action_back)
    private val actionSearch by bindView<ImageView>(R.id.action_search)
    private val actionMore by bindView<ImageView>(R.id.action_more)
    private val recyclerView by bindView<RecyclerView>(R.id.recycler_view)
    private val refreshLayout by bindView<SwipeRefreshLayout>(R.id.refresh_layout)

    var articleAdapter: PurchasedColumnArticleAdapter? = null

    /**
     * Falls back to -1 when the extra is absent; lazy, so the intent is read only on first use,
     * after the activity exists.
     */
    private val payColumnId by lazy { intent.getIntExtra(EXTRA_ID, -1) }

    private val isTry by lazy { intent.getBooleanExtra(EXTRA_IS_TRY, false) }

    private val isPaid by lazy { intent.getBooleanExtra(EXTRA_IS_PAID, false) }

    /**
     * This starts as TAG_ALL, so the first load shows all articles.
     */
    private var currentTag = TAG_ALL

    /**
     * Only "asc" is tested for; any other value takes the newest-first path in both loaders.
     */
    private var currentOrder = "desc"

    /**
     * Weight of the first article from the latest non-empty initial load, or 0 when that weight is
     * null; an empty load keeps the old value. It is passed as weight when paging in the default
     * order.
     */
    private var initialWeight = 0



    /* Life Cycle */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchased_pay_column)

        // For a column id of 12 the second path is "/series/12/list".
        UsageEvent("/series/id/list", "/series/$payColumnId/list").submit()

        fetchPayColumnDetail(payColumnId)
    }


    /* Event Handle */

    private fun initViews(payColumn: PayColumn, tag: SerialTagResult?) {
        actionBack.setOnClickListener { finish() }

        // isPay here is the intent's paid flag, copied in when the column was fetched.
        actionMore.visibility = if (payColumn.isPay) View.VISIBLE else View.GONE
        actionMore.setOnClickListener {
            PurchsedPushSettingActivity.startTargetActivity(this, payColumn)
        }
        actionSearch.setOnClickListener {
            PayColumnSearchActivity.startInstance(this, payColumnId, payColumn)
        }

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The list always opens with an "all articles" entry whose id is TAG_ALL, then the server
        // tags; a null tag result leaves just that entry.
        val tags = mutableListOf<SerialTag>(SerialTag(TAG_ALL, "全部文章"))
        val tagPrepared = tag?.tag_data ?: emptyList()
        tags.addAll(tagPrepared)
        articleAdapter = PurchasedColumnArticleAdapter(payColumn, tags, isTry) { loadMoreArticles() }
        recyclerView.adapter = articleAdapter

        // Replaces the listener set while fetching the column, so from now on pulling reloads the
        // articles instead of the column.
        refreshLayout.setOnRefreshListener {
            initialLoadArticles()
        }

        if (isTry) {
            readTryArticles()
            refreshLayout.isEnabled = false
        } else {
            initialLoadArticles()
        }
    }

    private fun readTryArticles() {
        HttpClient.api.probationArticles(payColumnId)
                .subscribeOnIO()
                .observeOnMain()
                .subscribe({
                    it.verify {
                        // Replaces the whole list with the probation articles, then marks the end
                        // so the adapter gets no more pages.
                        articleAdapter?.submitList(it.data,true)
                        articleAdapter?.noMoreData()
                    }
                }, {
                    it.printStackTrace()
                })
    }

    private fun fetchPayColumnDetail(id: Int) {

        refreshLayout.isRefreshing = true
        // Until the views are built, pulling to refresh asks for the column again.
        refreshLayout.setOnRefreshListener { fetchPayColumnDetail(id) }

        // The views are built only after both the column info and the tag list arrive. If either
        // request fails, the spinner is cleared and a toast asks the user to try again.
        Observable.zip(
                HttpClient
                        .api
                        .fetchPaySerialInfo(id)
                        .subscribeOnIO(),
                HttpClient
                        .api
                        .fetchSerialTags(id)
                        .subscribeOnIO(),
                BiFunction<PayColumn, SerialTagResult, Pair<PayColumn, SerialTagResult>> { t1, t2 -> Pair<PayColumn,SerialTagResult>(t1,t2) })
                .subscribeOnIO()
                .observeOnMain()
                .doOnError { refreshLayout.isRefreshing = false }
                .subscribe({
                    // The server's column is copied with isPay taken from the intent flag, so the
                    // more button follows what the launcher passed.
                    initViews(it.first.copy(isPay = isPaid), it.second)
                }, {
                    it.printStackTrace()
                    toast("网络异常，请重试")
                })
    }

    private fun initialLoadArticles() {

        // A selected tag wins over the sort order: tag 5 with "asc" still uses the by-tag fetch.
        // With TAG_ALL, "asc" uses the sorted fetch and anything else the newest-articles fetch.
        val source = if (currentTag != TAG_ALL) {
            HttpClient.api.fetchArticlesInSerialByTag(payColumnId, currentTag)
        } else if (currentOrder == "asc"){
            HttpClient.api.fetchArticlesInSerials(id = payColumnId, sort = currentOrder)
        } else {
            HttpClient.api.fetchNewArticlesInSerials(id = payColumnId)
        }
        source
                .subscribeOnIO()
                .observeOnMain()
                .doOnSubscribe { refreshLayout.isRefreshing = true }
                .doOnTerminate { refreshLayout.isRefreshing = false }
                .subscribe({
                    if (it.data.isNotEmpty()) {
                        initialWeight = it.data[0].weight?:0
                    }
                    articleAdapter?.submitList(if (isTry) {
                        it.data
                    } else {
                        // Outside try mode an empty-string item is put first as the header row;
                        // this is the extra item subtracted when paging. The true flag replaces
                        // the current list.
                        mutableListOf<Any>("").apply { this.addAll(it.data) }
                    }, true)
                }, {
                    it.printStackTrace()
                })

    }

    private fun loadMoreArticles() {

        // The offset counts the articles loaded so far: the adapter's item count less the
        // load-more footer and, outside try mode, the header row.
        val count = (articleAdapter?.itemCount ?: 0) - if (isTry) 1 else 2
        // Same three-way choice as the initial load, but default-order paging goes through
        // fetchArticlesInSerials with initialWeight rather than the newest-articles call.
        val source = if (currentTag != TAG_ALL) {
            HttpClient.api.fetchArticleInSerialByTagMore(payColumnId, currentTag, offset = count)
        } else if (currentOrder == "asc") {
            HttpClient.api.fetchArticlesInSerials(id = payColumnId, sort = currentOrder, offset = count)
        } else {
            HttpClient.api.fetchArticlesInSerials(id = payColumnId, weight = initialWeight, offset = count)
        }

        source
                .subscribeOnIO()
                .observeOnMain()
                .subscribe({
                    it.verify {
                        // An empty page ends paging; a non-empty one is submitted without the
                        // replace flag, so it is appended.
                        if (it.data.isEmpty()) {
                            articleAdapter?.noMoreData()
                        } else {
                            articleAdapter?.submitList(it.data)
                        }
                    }
                }, {
                    it.printStackTrace()
                    // A failed page also ends paging, so scrolling does not keep retrying.
                    articleAdapter?.noMoreData()
                })
    }


    /* Event Bus */

    @Subscribe
    fun subscirbeChangeSort(event: ChangeSortTypeEvent) {
        // Only the order changes here: while a tag is selected the reload still takes the by-tag
        // path, and the new order applies once the tag is back to TAG_ALL.
        currentOrder = event.sort
        articleAdapter?.currentSort = currentOrder
        initialLoadArticles()
    }

    @Subscribe
    fun subscribeChangeTag(event: ChangeTagEvent) {
        // The order is kept, so returning to TAG_ALL restores whichever sort was last chosen.
        currentTag = event.tagId
        articleAdapter?.currentTag = event.tagId
        initialLoadArticles()
    }

}
