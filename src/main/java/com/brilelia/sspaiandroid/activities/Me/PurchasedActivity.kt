/*
 * Lists the user's purchase records through a CommonListBaseManager that shares payColumns with
 * the adapter. Tapping a record fetches its pay column detail by id and then opens
 * PurchasedPayColumnsActivity with that detail. A usage event is sent on create, and the back
 * button finishes the activity.
 */
package com.brilelia.sspaiandroid.activities.Me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.Index.PurchasedPayColumnsActivity
import com.brilelia.sspaiandroid.adapters.PurchasedUserListAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.apiresponse.PurchaseRecord
import kotlinx.android.synthetic.main.activity_purchased_user.*
import org.jetbrains.anko.onClick

class PurchasedActivity: BaseActivity() {

    /**
     * Passed to both adapter and listManager. Its first element also sets the paging anchor.
     */
    val payColumns: MutableList<PurchaseRecord> = ArrayList()

    val adapter: PurchasedUserListAdapter by lazy {
        // On a tap, requests the detail for that record's id. The detail screen opens only inside
        // the callback, after the detail arrives.
        PurchasedUserListAdapter(this, payColumns) { payColumn ->
            IdBody(payColumn.id).fetchPayColumnDetail {
                PurchasedPayColumnsActivity.startTargetActivity(this, it)
            }
        }
    }

    val listManager: CommonListBaseManager<PurchaseRecord> by lazy {
        // The first request takes no arguments, and later pages go through the lambda. While
        // payColumns is still empty, the lambda passes 0 as the anchor.
        CommonListBaseManager(payColumns, this,
                containerSuperRecyclerView,
                adapter,
                HttpClient.api.fetchPurchasedColumns(),
                { offset, limit ->
                    // pages are anchored at the creation time of the first loaded record
                    HttpClient.api.fetchPurchasedColumns(
                            (if (payColumns.isNotEmpty()) payColumns[0].created_at else 0L).toInt(), offset, limit)
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchased_user)

        UsageEvent(
                key = "/my/series/paid",
                url = "/my/series/paid"
        ).submit()

        leftButton.visibility = View.VISIBLE
        textViewTitle.visibility = View.VISIBLE
        leftButton.onClick {
            finish()
        }
        textViewTitle.text = "购买记录"

        // This first use of listManager builds it, after setContentView, because its initializer
        // reads containerSuperRecyclerView.
        listManager.onCommonListInit(true)
        // Runs after init so that listManager.itemDecoration is taken off the list.
        containerSuperRecyclerView.removeItemDecoration(listManager.itemDecoration)
    }

    companion object {
        fun startTargetActivity(srcActivity: Activity) {
            val intent = Intent(srcActivity, PurchasedActivity::class.java)
            srcActivity.startActivity(intent)
        }
    }
}
