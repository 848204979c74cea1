// Small stand-in written for this project: replaces android.arch.paging's LivePagedListBuilder
// (Paging 1.0). The first time the LiveData becomes active, the list is built (and its first page
// loaded) on the arch IO executor, then posted.
package android.arch.paging

import android.arch.core.executor.ArchTaskExecutor
import android.arch.lifecycle.LiveData
import java.util.concurrent.atomic.AtomicBoolean

class LivePagedListBuilder<Key, Value>(
        private val dataSourceFactory: DataSource.Factory<Key, Value>,
        private val config: PagedList.Config) {

    /** As Paging 1.0: prefetch distance pageSize, first load three pages. */
    constructor(dataSourceFactory: DataSource.Factory<Key, Value>, pageSize: Int) :
            this(dataSourceFactory, PagedList.Config(pageSize, pageSize, true, pageSize * 3))

    fun build(): LiveData<PagedList<Value>> {
        val fetchExecutor = ArchTaskExecutor.getIOThreadExecutor()
        val mainExecutor = ArchTaskExecutor.getMainThreadExecutor()
        return object : LiveData<PagedList<Value>>() {
            private val started = AtomicBoolean(false)

            override fun onActive() {
                if (started.compareAndSet(false, true)) {
                    fetchExecutor.execute {
                        postValue(PagedList.create(dataSourceFactory.create(), mainExecutor, fetchExecutor, config))
                    }
                }
            }
        }
    }
}
