/*
 * Lists the coupons that can be used for an object identified by type and id, and returns the one
 * the user picks as JSON under "coupon" with RESULT_OK. startTargetActivity puts objectType,
 * objectId and an optional preselected coupon into the intent. It uses REQUEST_CODE, so callers
 * match 233 in onActivityResult. CommonListBaseManager loads the first page and later pages
 * through the lambda given to it.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.CouponListAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.models.toCoupon
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.services.network.HttpClient
import org.jetbrains.anko.onClick

class CouponListActivity : BaseActivity() {
    companion object {
        const val REQUEST_CODE = 233
        fun startTargetActivity(srcActivity: BaseActivity, objectType: Int, objectId: Int, selectCoupon: Coupon? = null) {
            val intent = Intent(srcActivity, CouponListActivity::class.java)
            intent.putExtra("objectId", objectId)
            intent.putExtra("objectType", objectType)
            if (selectCoupon != null) {
                intent.putExtra("selectCoupon", selectCoupon.toJSONString())
            }

            srcActivity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    val coupons = mutableListOf<Coupon>()
    val adapter: CouponListAdapter by lazy {
        CouponListAdapter(this, coupons, {
            val intent = Intent()
            intent.putExtra("coupon", it.toJSONString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
    }

    val listManager: CommonListBaseManager<Coupon> by lazy {
        // The extras are read when the manager is first created, which happens in onCreate.
        val objectType = intent.extras.getInt("objectType")
        val objectId = intent.extras.getInt("objectId")

        CommonListBaseManager<Coupon>(
                coupons,
                this,
                findViewById(R.id.couponsRecyclerView),
                adapter,
                HttpClient.api.fetchAvaliableCoupons(objectType, objectId),
                { page, pageSize -> HttpClient.api.fetchAvaliableCoupons(objectType, objectId, beforeId = if (coupons.size > 0) coupons[0].createdAt.toString() else "0", page = page, pageSize = pageSize) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_list)

        listManager.onCommonListInit(true)
        // A preselected coupon arrives as JSON and is turned back into a Coupon so the adapter can
        // mark it.
        intent.extras.getString("selectCoupon")?.let { adapter.selectCoupon = it.toCoupon() }

        this.leftButton.visibility = View.VISIBLE
        this.textViewTitle.text = "优惠券"

        // The back button also returns RESULT_OK, but its intent has no "coupon" extra, unlike a
        // tap on a list item.
        this.leftButton.onClick {
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
