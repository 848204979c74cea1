// Small stand-in written for this project: replaces Anko 0.9's support-v4 `UI { }` builder
// (org.jetbrains.anko.support.v4) for android.support.v4.app.Fragment.
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoContextImpl

/** Builds a view tree with the fragment's activity as context; read the root with `.view`. */
inline fun Fragment.UI(init: AnkoContext<Fragment>.() -> Unit): AnkoContext<Fragment> =
        AnkoContextImpl<Fragment>(requireActivity(), this).apply(init)
