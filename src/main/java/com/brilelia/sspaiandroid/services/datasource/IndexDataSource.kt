/*
 * Declares a page-keyed paging source of IndexItem rows keyed by Int, with the initial, forward
 * and backward load hooks that the Paging library calls to request pages.
 */
package com.brilelia.sspaiandroid.services.datasource

import android.arch.paging.PageKeyedDataSource

class IndexDataSource : PageKeyedDataSource<Int, IndexItem>() {
    override fun loadInitial(params: PageKeyedDataSource.LoadInitialParams<Int>, callback: PageKeyedDataSource.LoadInitialCallback<Int, IndexItem>) {
    }

    override fun loadAfter(params: PageKeyedDataSource.LoadParams<Int>, callback: PageKeyedDataSource.LoadCallback<Int, IndexItem>) {
    }

    override fun loadBefore(params: PageKeyedDataSource.LoadParams<Int>, callback: PageKeyedDataSource.LoadCallback<Int, IndexItem>) {
    }
}
