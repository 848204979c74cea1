/*
 * Fills a rectangle with a solid colour and cuts a concave quarter-circle notch into each corner
 * whose radius is above zero, like a ticket edge. onBoundsChange rebuilds one shared Path
 * clockwise from the top edge whenever the size changes, and draw only fills that cached path with
 * the anti-aliased paint, so nothing shows until bounds have been set.
 */
package com.brilelia.sspaiandroid.ui.drawables

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt

class ArcDrawable(
    private val topLeft: Float = 0f,
    private val topRight: Float = 0f,
    private val bottomLeft: Float = 0f,
    private val bottomRight: Float = 0f,
    @ColorInt backgroundColor: Int = Color.WHITE
) : Drawable() {

    private val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = backgroundColor
        style = Paint.Style.FILL
    }

    private val mPath: Path = Path()

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()

        mPath.reset()
        // Each arc's oval is centred on the corner itself, so only the quarter inside the bounds
        // is traced and it bows inward; for example, width 200 and topRight 10 give the oval
        // (190,-10,210,10) and a curve from (190,0) to (200,10).
        mPath.moveTo(topLeft, 0f)
        mPath.lineTo(width - topRight, 0f)
        // A zero radius skips the arc and leaves a square corner.
        if (topRight > 0) {
            val arcRectF = RectF(width - topRight, -topRight, width + topRight, topRight)
            mPath.arcTo(arcRectF, 180f, -90f, false)
        }
        mPath.lineTo(width, height - bottomRight)
        if (bottomRight > 0) {
            val arcRectF = RectF(width - bottomRight, height - bottomRight, width + bottomRight, height + bottomRight)
            mPath.arcTo(arcRectF, -90f, -90f, false)
        }
        mPath.lineTo(bottomLeft, height)
        if (bottomLeft > 0) {
            val arcRectF = RectF(-bottomLeft, height - bottomLeft, bottomLeft, height + bottomLeft)
            mPath.arcTo(arcRectF, 0f, -90f, false)
        }
        mPath.lineTo(0f, topLeft)
        if (topLeft > 0) {
            val arcRectF = RectF(-topLeft, -topLeft, topLeft, topLeft)
            mPath.arcTo(arcRectF, 90f, -90f, false)
        }
        mPath.close()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(mPath, mPaint)
    }

    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
        invalidateSelf()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        mPaint.colorFilter = colorFilter
    }

}
