// Small stand-in written for this project: replaces android.arch.paging's PagedList (Paging 1.0).
// It holds the pages loaded so far (no placeholders), and loadAround(index) loads the next page
// (or the one before) on the background executor when index comes within prefetchDistance of an
// end. Pages are added, and callbacks told, on the main thread executor.
package android.arch.paging

import java.lang.ref.WeakReference
import java.util.concurrent.Executor

abstract class PagedList<T> internal constructor(
        internal val mainThreadExecutor: Executor,
        internal val backgroundThreadExecutor: Executor,
        val config: Config) : AbstractList<T>() {

    class Config internal constructor(
            @JvmField val pageSize: Int,
            @JvmField val prefetchDistance: Int,
            @JvmField val enablePlaceholders: Boolean,
            @JvmField val initialLoadSizeHint: Int)

    /** Told about changes to the list, on the main thread. */
    abstract class Callback {
        abstract fun onChanged(position: Int, count: Int)
        abstract fun onInserted(position: Int, count: Int)
        abstract fun onRemoved(position: Int, count: Int)
    }

    internal val storage = ArrayList<T>()
    private val callbacks = ArrayList<WeakReference<Callback>>()

    override val size: Int
        get() = storage.size

    override fun get(index: Int): T = storage[index]

    /** Asks for the pages near index to be loaded. Call it on the main thread. */
    abstract fun loadAround(index: Int)

    /** A copy of the items loaded so far. */
    fun snapshot(): List<T> = ArrayList(storage)

    /** Registers callback, held weakly, for changes from now on. */
    fun addWeakCallback(callback: Callback) {
        callbacks.removeAll { it.get() == null || it.get() === callback }
        callbacks.add(WeakReference(callback))
    }

    fun removeWeakCallback(callback: Callback) {
        callbacks.removeAll { it.get() == null || it.get() === callback }
    }

    internal fun notifyInserted(position: Int, count: Int) {
        if (count == 0) return
        callbacks.mapNotNull { it.get() }.forEach { it.onInserted(position, count) }
    }

    companion object {
        internal fun <Key, Value> create(dataSource: DataSource<Key, Value>,
                                         mainThreadExecutor: Executor,
                                         backgroundThreadExecutor: Executor,
                                         config: Config): PagedList<Value> {
            if (dataSource !is PageKeyedDataSource<Key, Value>) {
                throw UnsupportedOperationException("Only PageKeyedDataSource is provided")
            }
            return PageKeyedPagedList(dataSource, mainThreadExecutor, backgroundThreadExecutor, config)
        }
    }
}

/** Runs loadInitial at once on the calling (background) thread. */
internal class PageKeyedPagedList<Key, Value>(
        private val dataSource: PageKeyedDataSource<Key, Value>,
        mainThreadExecutor: Executor,
        backgroundThreadExecutor: Executor,
        config: Config) : PagedList<Value>(mainThreadExecutor, backgroundThreadExecutor, config) {

    private val lock = Any()
    private var initializing = true

    // The fields below are read and written on the main thread once the list is published.
    private var previousKey: Key? = null
    private var nextKey: Key? = null
    private var prepending = false
    private var appending = false
    private var prependDone = false
    private var appendDone = false
    private var lastIndex = 0

    init {
        dataSource.loadInitial(
                PageKeyedDataSource.LoadInitialParams(config.initialLoadSizeHint, false),
                object : PageKeyedDataSource.LoadInitialCallback<Key, Value>() {
                    private var called = false

                    override fun onResult(data: List<Value>, position: Int, totalCount: Int,
                                          previousPageKey: Key?, nextPageKey: Key?) {
                        onResult(data, previousPageKey, nextPageKey)
                    }

                    override fun onResult(data: List<Value>, previousPageKey: Key?, nextPageKey: Key?) {
                        synchronized(lock) {
                            check(!called) { "callback.onResult already called, cannot call again." }
                            called = true
                            if (initializing) {
                                applyInitial(data, previousPageKey, nextPageKey)
                                return
                            }
                        }
                        mainThreadExecutor.execute {
                            applyInitial(data, previousPageKey, nextPageKey)
                            notifyInserted(0, data.size)
                            scheduleLoads()
                        }
                    }
                })
        synchronized(lock) { initializing = false }
    }

    private fun applyInitial(data: List<Value>, previousPageKey: Key?, nextPageKey: Key?) {
        storage.addAll(data)
        previousKey = previousPageKey
        nextKey = nextPageKey
    }

    override fun loadAround(index: Int) {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("Index: $index, Size: $size")
        lastIndex = index
        scheduleLoads()
    }

    private fun scheduleLoads() {
        if (storage.isEmpty()) return
        val before = previousKey
        if (!prepending && !prependDone && before != null && lastIndex < config.prefetchDistance) {
            prepending = true
            backgroundThreadExecutor.execute {
                dataSource.loadBefore(PageKeyedDataSource.LoadParams(before, config.pageSize),
                        pageCallback { data, key -> onPrepended(data, key) })
            }
        }
        val after = nextKey
        if (!appending && !appendDone && after != null && lastIndex + config.prefetchDistance >= size) {
            appending = true
            backgroundThreadExecutor.execute {
                dataSource.loadAfter(PageKeyedDataSource.LoadParams(after, config.pageSize),
                        pageCallback { data, key -> onAppended(data, key) })
            }
        }
    }

    /** A callback that hands its page to onPage on the main thread, once. */
    private fun pageCallback(onPage: (List<Value>, Key?) -> Unit) =
            object : PageKeyedDataSource.LoadCallback<Key, Value>() {
                private var called = false

                override fun onResult(data: List<Value>, adjacentPageKey: Key?) {
                    synchronized(this) {
                        check(!called) { "callback.onResult already called, cannot call again." }
                        called = true
                    }
                    mainThreadExecutor.execute { onPage(data, adjacentPageKey) }
                }
            }

    private fun onAppended(data: List<Value>, key: Key?) {
        appending = false
        // An empty page ends the list at this side, as does a null key.
        if (data.isEmpty()) {
            appendDone = true
            return
        }
        nextKey = key
        if (key == null) appendDone = true
        val start = storage.size
        storage.addAll(data)
        notifyInserted(start, data.size)
        scheduleLoads()
    }

    private fun onPrepended(data: List<Value>, key: Key?) {
        prepending = false
        if (data.isEmpty()) {
            prependDone = true
            return
        }
        previousKey = key
        if (key == null) prependDone = true
        storage.addAll(0, data)
        lastIndex += data.size
        notifyInserted(0, data.size)
        scheduleLoads()
    }
}
