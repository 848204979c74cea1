// Small stand-in written for this project: replaces android.arch.paging's DataSource (Paging 1.0),
// which no repository this build can reach serves.
package android.arch.paging

/** A source of pages of Value, loaded by Key. Only PageKeyedDataSource is provided. */
abstract class DataSource<Key, Value> internal constructor() {

    /** Makes a new DataSource each time a list is built. */
    abstract class Factory<Key, Value> {
        abstract fun create(): DataSource<Key, Value>
    }
}
