/*
 * Shows the full list of pay columns in a paged SuperRecyclerView, and tapping an item opens that
 * column's detail screen. The adapter and CommonListBaseManager share one mutable list,
 * payColumns. The manager fills it from fetchAllNewPayColumns on first load and from
 * fetchAllMorePayColumns on later pages. All three are lazy, so nothing is built until onCreate
 * first reads listManager, after the layout is set.
 */
package com.brilelia.sspaiandroid.activities.Index

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.adapters.IndexAllPayColumnAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import org.jetbrains.anko.onClick

class AllPayColumnActivity: BaseActivity() {
    companion object {
        fun startTargetActivity(srcActivity: Activity){
            srcActivity.startActivity(Intent(srcActivity, AllPayColumnActivity::class.java))
        }
    }

    val payColumns by lazy { mutableListOf<PayColumn>() }

    val adapter by lazy { IndexAllPayColumnAdapter(this, payColumns) { payColumn ->
        PayColumnDetailActivity.startTargetActivity(this, payColumn)
    } }

    /**
     * Must not be read before setContentView, because its initializer looks up the recycler view
     * in the inflated layout.
     */
    val listManager by lazy {
        val recyclerView = findViewById<SuperRecyclerView>(R.id.allPayColumnsRecyclerView)
        // With an empty list the anchor sent is the string "0"; otherwise it is
        // payColumns[0].releasedAt as text, so every later page request stays tied to the first
        // loaded item.
        CommonListBaseManager<PayColumn>(
                payColumns,
                this,
                recyclerView,
                adapter,
                initialLoad = HttpClient.api.fetchAllNewPayColumns(),
                loadMore = {page, pageSize ->
                    // page anchor: release time of the newest loaded column
                    val before = if (payColumns.size > 0) payColumns[0].releasedAt.toString() else "0"
                    HttpClient.api.fetchAllMorePayColumns(page, pageSize, before)
                }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_pay_column)
        textViewTitle.visibility = View.VISIBLE
        leftButton.visibility = View.VISIBLE
        textViewTitle.text = "全部栏目"

        // This is the first read of listManager, so the manager is built here; its item decoration
        // is then removed from the recycler view.
        findViewById<SuperRecyclerView>(R.id.allPayColumnsRecyclerView).removeItemDecoration(listManager.itemDecoration)

        listManager.onCommonListInit(true)
        UsageEvent("/series","/series").submit()

        leftButton.onClick { finish() }

    }
}
