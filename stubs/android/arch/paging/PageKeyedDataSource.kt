// Small stand-in written for this project: replaces android.arch.paging's PageKeyedDataSource
// (Paging 1.0): the initial page names the keys of the pages before and after it, and each later
// page names the key of the page next to it.
package android.arch.paging

abstract class PageKeyedDataSource<Key, Value> : DataSource<Key, Value>() {

    class LoadInitialParams<Key>(
            @JvmField val requestedLoadSize: Int,
            @JvmField val placeholdersEnabled: Boolean)

    class LoadParams<Key>(
            @JvmField val key: Key,
            @JvmField val requestedLoadSize: Int)

    abstract class LoadInitialCallback<Key, Value> {
        /** position and totalCount are accepted but unused: this stand-in keeps no placeholders. */
        abstract fun onResult(data: List<Value>, position: Int, totalCount: Int,
                              previousPageKey: Key?, nextPageKey: Key?)

        abstract fun onResult(data: List<Value>, previousPageKey: Key?, nextPageKey: Key?)
    }

    abstract class LoadCallback<Key, Value> {
        /** adjacentPageKey is the key of the next page after (or before) this one; null ends the list there. */
        abstract fun onResult(data: List<Value>, adjacentPageKey: Key?)
    }

    /** Called on a background thread; the callback may be called on any thread. */
    abstract fun loadInitial(params: LoadInitialParams<Key>, callback: LoadInitialCallback<Key, Value>)

    abstract fun loadBefore(params: LoadParams<Key>, callback: LoadCallback<Key, Value>)

    abstract fun loadAfter(params: LoadParams<Key>, callback: LoadCallback<Key, Value>)
}
