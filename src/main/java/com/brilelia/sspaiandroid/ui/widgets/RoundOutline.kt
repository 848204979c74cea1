/*
 * Rounds a view's outline to a rectangle covering its full size, with one radius for every corner,
 * 24 by default.
 */
package com.brilelia.sspaiandroid.ui.widgets

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * 构造一个统一的圆角 Outline
 *
 */
class RoundOutline(
    private val radius: Float = 24f
) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline?) {
        outline?.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
