/*
 * Shows a vertical paged list of coupons. The fragment-scoped view model supplies a LiveData of
 * paged lists, and each emitted list is handed to the adapter. The adapter's callback opens the
 * paid-column screen. The RecyclerView only exists after onCreateView inflates the layout, so the
 * list is wired up in onViewCreated.
 */
package com.brilelia.sspaiandroid.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.arch.paging.PagedList

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Index.AllPayColumnActivity
import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.ui.adapters.CouponAdapter
import com.brilelia.sspaiandroid.ui.viewmodels.CouponViewModel

class CouponListFragment : Fragment() {

    private val viewModel: CouponViewModel by lazy {
        ViewModelProviders.of(this).get(CouponViewModel::class.java)
    }

    private val recyclerView by bindView<RecyclerView>(R.id.recycler_view)

    private val adapter: CouponAdapter by lazy {
        CouponAdapter({
            startActivity(Intent(context, AllPayColumnActivity::class.java))
        }, -1, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_coupon_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so a
        // recreated view does not add a second one; null emissions are ignored.
        viewModel.couponList.observe(viewLifecycleOwner, Observer<PagedList<Coupon>> {
            it?.let { adapter.submitList(it) }
        })
    }
}
