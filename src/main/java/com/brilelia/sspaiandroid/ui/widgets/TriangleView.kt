/*
 * Draws a solid right triangle with corners at the top-left, top-right and bottom-left, filling
 * the view's upper-left half. The path is rebuilt on every draw from the current size.
 */
package com.brilelia.sspaiandroid.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout

class TriangleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    init {
        // A ViewGroup skips onDraw by default, so without this call the triangle would never be
        // painted.
        setWillNotDraw(false)
    }

    private val path: Path = Path()
    private val paint = Paint().apply {
        style = Paint.Style.FILL
        color = 0xffed4947L.toInt()
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(width.toFloat(), 0f)
        path.lineTo(0f, height.toFloat())
        path.close()
        canvas.drawPath(path, paint)
    }
}
