/*
 * Fills the drawable's area in one color, with each corner cut by its own radius. onBoundsChange
 * rebuilds the cached path from the bounds' width and height, and draw only paints it, so bounds
 * must be set before the first draw. Alpha and the color filter are applied to the shared paint.
 */
package com.brilelia.sspaiandroid.ui.widgets

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * 构造一个可以自定义圆角的 Drawable
 *
 */
class ArcDrawable(

    /**
     * 左上角圆角半径
     */
    val topLeft: Float = 0f,

    /**
     * 右上角圆角半径
     */
    val topRight: Float = 0f,

    /**
     * 左下角角圆角半径
     */
    val bottomLeft: Float = 0f,

    /**
     * 右下角圆角半径
     */
    val bottomRight: Float = 0f,

    /**
     * 背景色
     */
    val backgroundColor: Int = Color.WHITE
) : Drawable() {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = backgroundColor
        style = Paint.Style.FILL
    }

    private val mPath = Path()

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val right = bounds.width().toFloat()
        val bottom = bounds.height().toFloat()
        // The path runs clockwise in local coordinates from (0,0) to (width,height), so
        // bounds.left and bounds.top are not added. A radius of 0 leaves a sharp corner, because
        // each lineTo then ends exactly on that corner.
        mPath.reset()
        // move to top-left point
        mPath.moveTo(topLeft, 0f)
        // top line
        mPath.lineTo(right - topRight, 0f)
        // top-right arc
        if (topRight > 0) {
            // The oval is centred on the corner point itself, so the arc curves inward. With width
            // 100 and topRight 20, it runs from (80,0) through about (85.9,14.1) to (100,20). With
            // forceMoveTo false, the arc joins the line that ends at its start.
            val rect = RectF(right - topRight, -topRight, right + topRight, topRight)
            mPath.arcTo(rect, 180f, -90f, false)
        }
        // right line
        mPath.lineTo(right, bottom - bottomRight)
        // bottom-right arc
        if (bottomRight > 0) {
            val rect = RectF(right - bottomRight, bottom - bottomRight, right + bottomRight, bottom + bottomRight)
            // The other three corners follow the same rule: a circle centred on the corner, swept
            // 90 degrees counter-clockwise.
            mPath.arcTo(rect, -90f, -90f, false)
        }
        // bottom line
        mPath.lineTo(bottomLeft, bottom)
        // bottom-left arc
        if (bottomLeft > 0) {
            val rect = RectF(-bottomLeft, bottom - bottomLeft, bottomLeft, bottom + bottomLeft)
            mPath.arcTo(rect, 0f, -90f, false)
        }
        // left line
        mPath.lineTo(0f, topLeft)
        // top-left arc
        if (topLeft > 0) {
            val rect = RectF(-topLeft, -topLeft, topLeft, topLeft)
            mPath.arcTo(rect, 90f, -90f, false)
        }
        // auto close path
        mPath.close()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(mPath, mPaint)
    }

    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
        invalidateSelf()
    }

    /**
     * The result is reported as translucent whatever the color or alpha.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        mPaint.colorFilter = colorFilter
    }
}
