/*
 * Supplies the viewToGone LinearLayout of an article item, looked up by id in the captured item
 * view on each call.
 */
package com.brilelia.sspaiandroid.adapters

import android.view.View
import android.widget.LinearLayout
import com.brilelia.sspaiandroid.R
import kotlin.jvm.functions.Function0

internal class ArticleItemViewHolderViewToGone(private val itemView: View) : Function0<LinearLayout> {
    /**
     * Nothing is cached, and the cast throws if the id is missing or the view isn't a
     * LinearLayout.
     */
    override fun invoke(): LinearLayout = itemView.findViewById<View>(R.id.viewToGone) as LinearLayout
}
