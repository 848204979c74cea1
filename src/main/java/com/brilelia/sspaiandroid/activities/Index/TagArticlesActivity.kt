/*
 * Shows the articles for one tag, named by the "title" extra that startTargetActivity puts into
 * the Intent. onCreate logs a usage event, sets up the header and list, then runs initialLoad. The
 * adapter is given a callback that runs loadMore. Both fetches run on the io scheduler and deliver
 * on the main thread, where offset tracks how many articles have arrived.
 */
package com.brilelia.sspaiandroid.activities.Index

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.adapters.IndexListAdapter
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.onClick

class TagArticlesActivity : BaseActivity() {
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)

    /**
     * Count of articles received so far: initialLoad sets it to the first page's size and loadMore
     * adds each later page, so 10 then 10 more gives 20.
     */
    var offset: Int = 0

    /**
     * Lazy, so the extra is read on first use; the usage event in onCreate is that first use.
     */
    private val tagTitle: String by lazy {
        intent.extras.getString("title")
    }

    /**
     * This lambda is the only path from the adapter to loadMore.
     */
    val adapter: IndexListAdapter by lazy {
        IndexListAdapter{
           loadMore()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_articles)
        UsageEvent("/tag/id", "/tag/$tagTitle").submit()
        textViewTitle.visibility = View.VISIBLE
        leftButton.visibility = View.VISIBLE
        textViewTitle.text = intent.extras.getString("title")
        leftButton.onClick {
            finish()
        }
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        initialLoad()
    }

    private fun initialLoad(){
        HttpClient.api.fetchMartixArticles(tag = tagTitle)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    it.verify {
                        offset = it.data.size
                        // The first page is passed with the true flag; pages from loadMore leave
                        // it out.
                        adapter.submitList(it.data, true)
                    }
                }
    }

    internal fun loadMore(){
        // The running offset tells the server where the next page starts.
        HttpClient.api.fetchMartixArticles(offset = offset, tag = tagTitle)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    it.verify {
                        offset += it.data.size
                        adapter.submitList(it.data)
                    }
                }
    }

    companion object {
        fun startTargetActivity(srcActivity: Activity, title: String) {
            val intent = Intent(srcActivity, TagArticlesActivity::class.java)
            // The key must match the one tagTitle reads.
            intent.putExtra("title", title)
            srcActivity.startActivity(intent)
        }
    }
}
