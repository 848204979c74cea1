/*
 * Builds the coupon paged list once, when the view model is constructed, with pages of 10, so the
 * list lives as long as the view model and survives configuration changes.
 */
package com.brilelia.sspaiandroid.ui.viewmodels

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.arch.paging.LivePagedListBuilder
import android.arch.paging.PagedList

import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.services.datasource.CouponDataSourceFactory

class CouponViewModel : ViewModel() {

    val couponList: LiveData<PagedList<Coupon>> = LivePagedListBuilder(CouponDataSourceFactory(), 10).build()

}
