/*
 * Supplies the Paging library with IndexItem sources, one per call.
 */
package com.brilelia.sspaiandroid.services.datasource

import android.arch.paging.DataSource

class IndexDataSourceFactory : DataSource.Factory<Int, IndexItem>() {

    override fun create(): DataSource<Int, IndexItem> {
        return IndexDataSource()
    }
}
