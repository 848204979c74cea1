package com.brilelia.sspaiandroid.ui.widgets

import android.support.v4.view.ViewPager
import android.view.View

/**
 * Shrinks the pages beside the current one. The pager has side padding, so the position is
 * measured again from the padded left edge: the centred page is 0 and full size, a neighbour is
 * 1 or more and drawn at minScale.
 */
class ScaleTransformer(private val viewPager: ViewPager) : ViewPager.PageTransformer {

    private val minScale = 0.9f

    override fun transformPage(page: View, position: Float) {
        val clientWidth = viewPager.measuredWidth - viewPager.paddingLeft - viewPager.paddingRight
        // Not laid out yet: there is no width to measure the offset against.
        if (clientWidth <= 0) return
        val offset = (page.left - viewPager.scrollX - viewPager.paddingLeft).toFloat() / clientWidth
        val scale = if (Math.abs(offset) >= 1) minScale else 1 - (1 - minScale) * Math.abs(offset)
        page.scaleX = scale
        page.scaleY = scale
    }
}
