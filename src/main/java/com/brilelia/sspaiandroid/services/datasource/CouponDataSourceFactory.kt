/*
 * Builds coupon paging sources for the Paging library, a new one per call.
 */
package com.brilelia.sspaiandroid.services.datasource

import android.arch.paging.DataSource

import com.brilelia.sspaiandroid.models.Coupon

class CouponDataSourceFactory : DataSource.Factory<Int, Coupon>() {
    override fun create(): DataSource<Int, Coupon> {
        // The new source carries no state from any earlier source.
        return CouponDataSource()
    }
}
