/*
 * Supplies the user-name TextView of an article item, looked up by id in the captured item view on
 * each call.
 */
package com.brilelia.sspaiandroid.adapters

import android.view.View
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import kotlin.jvm.functions.Function0

internal class ArticleItemViewHolderTextViewUserName(private val itemView: View) : Function0<TextView> {
    /**
     * Nothing is cached, and the cast throws if the id is missing or the view isn't a TextView.
     */
    override fun invoke(): TextView = itemView.findViewById<View>(R.id.textViewUserName) as TextView
}
