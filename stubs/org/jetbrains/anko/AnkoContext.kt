// Small stand-in written for this project: replaces the bit of Anko 0.9's layout DSL
// (org.jetbrains.anko: AnkoContext, linearLayout, textView) that the app uses to build a view in code.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.TextView

/** Holds the single root view built inside a `UI { }` block. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View
}

open class AnkoContextImpl<T>(override val ctx: Context, override val owner: T) : AnkoContext<T> {

    private var rootView: View? = null

    override val view: View
        get() = rootView ?: throw IllegalStateException("View was not set previously")

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        if (rootView != null) throw IllegalStateException("View is already set: $rootView")
        rootView = view
    }

    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {
        throw UnsupportedOperationException()
    }

    override fun removeView(view: View?) {
        throw UnsupportedOperationException()
    }
}

/** Makes a view with the manager's context, runs init on it, then adds it to the manager. */
inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, init: T.() -> Unit): T {
    val context = when (this) {
        is ViewGroup -> this.context
        is AnkoContext<*> -> this.ctx
        else -> throw IllegalStateException("$this is neither a ViewGroup nor an AnkoContext")
    }
    val view = factory(context)
    view.init()
    when (this) {
        is ViewGroup -> this.addView(view)
        else -> this.addView(view, null)
    }
    return view
}

inline fun ViewManager.linearLayout(init: LinearLayout.() -> Unit): LinearLayout =
        ankoView({ LinearLayout(it) }, init)

inline fun ViewManager.textView(init: TextView.() -> Unit): TextView =
        ankoView({ TextView(it) }, init)
