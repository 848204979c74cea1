// Small stand-in written for this project: replaces KotterKnife's `bindView` (imported as
// butterknife.bindView), which no repository this build can reach serves. Each property finds its
// view by id on first read and keeps it.
package butterknife

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
        Lazy { t, desc -> t.findViewById<View>(id).required(id, desc) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
        Lazy { t, desc -> t.findViewById<View>(id).required(id, desc) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        Lazy { t, desc -> t.itemView.findViewById<View>(id).required(id, desc) }

/**
 * The view is looked up in the fragment's current view, so read it from onCreateView's return on;
 * when the fragment makes a new view, the next read finds the view again in it.
 */
fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
        FragmentLazy { root, desc -> root.findViewById<View>(id).required(id, desc) }

@Suppress("UNCHECKED_CAST")
private fun <V : View> View?.required(id: Int, desc: KProperty<*>): V =
        this as V? ?: throw IllegalStateException("View ID $id for '${desc.name}' not found.")

private class Lazy<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var value: V? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V =
            value ?: initializer(thisRef, property).also { value = it }
}

private class FragmentLazy<V>(private val initializer: (View, KProperty<*>) -> V) : ReadOnlyProperty<Fragment, V> {
    private var root: View? = null
    private var value: V? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): V {
        val current = thisRef.view
                ?: throw IllegalStateException("Fragment view for '${property.name}' is not created yet.")
        if (current !== root || value == null) {
            value = initializer(current, property)
            root = current
        }
        return value!!
    }
}
