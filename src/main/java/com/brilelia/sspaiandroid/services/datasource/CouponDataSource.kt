/*
 * Pages coupons from the API using an Int key that is the offset of the next coupon to fetch:
 * loadInitial fetches from the start and sets the next key to the page size, and loadAfter fetches
 * from that offset and moves the key forward by the number of coupons returned.
 */
package com.brilelia.sspaiandroid.services.datasource

import android.arch.paging.PageKeyedDataSource

import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.schedulers.Schedulers

class CouponDataSource : PageKeyedDataSource<Int, Coupon>() {

    override fun loadInitial(params: PageKeyedDataSource.LoadInitialParams<Int>, callback: PageKeyedDataSource.LoadInitialCallback<Int, Coupon>) {
        // As in loadAfter, an error is only printed and the list stays empty.
        HttpClient.api.fetchCoupons().subscribeSafely { result ->
            callback.onResult(result.data, 0, result.data.size)
        }
    }

    override fun loadAfter(params: PageKeyedDataSource.LoadParams<Int>, callback: PageKeyedDataSource.LoadCallback<Int, Coupon>) {
        // The key is the offset from the last result: 20 after a first page of 20.
        val offset = params.key
        HttpClient.api.fetchCoupons(offset = offset).subscribeOn(Schedulers.io())
                .subscribeSafely {
                    // Example: at offset 20 with 20 coupons returned, the next key is 40.
                    callback.onResult(it.data, offset + it.data.size)
                }
    }

    override fun loadBefore(params: PageKeyedDataSource.LoadParams<Int>, callback: PageKeyedDataSource.LoadCallback<Int, Coupon>) {
    }

}
