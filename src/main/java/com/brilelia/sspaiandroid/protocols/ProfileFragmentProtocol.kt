/*
 * Passes leftover fling distance on to the recycler view so the list keeps scrolling.
 */
package com.brilelia.sspaiandroid.protocols

import com.malinskiy.superrecyclerview.SuperRecyclerView
import ru.noties.scrollable.OnFlingOverListener

interface ProfileFragmentProtocol: OnFlingOverListener {

    override fun onFlingOver(y: Int, duration: Long) {
        recylerView()?.smoothScrollBy(0, y)
    }

    fun recylerView(): SuperRecyclerView
}
