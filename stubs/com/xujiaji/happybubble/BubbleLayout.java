// A small stand-in written for this project: replaces BubbleLayout of HappyBubble
// (com.xujiaji.happybubble), which no registry serves.
package com.xujiaji.happybubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame drawn as a rounded bubble with a small arrow on its top or bottom edge; the content sits
 * inside the bubble. BubbleDialog points the arrow at the clicked view.
 */
public class BubbleLayout extends FrameLayout {

    /** The edge the arrow sits on. */
    public enum Look {
        /**
         * This stub has only the TOP and BOTTOM arrow edges, so the arrow can sit only above or
         * below the content; HappyBubble's BubbleLayout.Look also has LEFT and RIGHT, for bubbles
         * beside a view.
         */
        TOP, BOTTOM
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private Look mLook = Look.TOP;
    private int mLookPosition = -1;
    private final int mLookWidth;
    private final int mLookLength;
    private int mBubbleRadius;
    private int mBubblePadding;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        mLookWidth = (int) (13 * density);
        mLookLength = (int) (12 * density);
        mBubbleRadius = (int) (8 * density);
        mBubblePadding = (int) (8 * density);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        updatePadding();
    }

    public void setBubbleColor(int bubbleColor) {
        mPaint.setColor(bubbleColor);
        invalidate();
    }

    public void setBubbleRadius(int bubbleRadius) {
        mBubbleRadius = bubbleRadius;
        invalidate();
    }

    void setLook(Look look) {
        mLook = look;
        updatePadding();
    }

    /** The distance from the left edge to the arrow's left side; -1 centres it. */
    void setLookPosition(int lookPosition) {
        mLookPosition = lookPosition;
        invalidate();
    }

    int getLookWidth() {
        return mLookWidth;
    }

    private void updatePadding() {
        int top = mBubblePadding + (mLook == Look.TOP ? mLookLength : 0);
        int bottom = mBubblePadding + (mLook == Look.BOTTOM ? mLookLength : 0);
        setPadding(mBubblePadding, top, mBubblePadding, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float top = mLook == Look.TOP ? mLookLength : 0;
        float bottom = mLook == Look.BOTTOM ? height - mLookLength : height;
        mRect.set(0, top, width, bottom);

        float minLeft = mBubbleRadius;
        float maxLeft = Math.max(minLeft, width - mBubbleRadius - mLookWidth);
        float lookLeft = mLookPosition < 0 ? (width - mLookWidth) / 2f : mLookPosition;
        lookLeft = Math.max(minLeft, Math.min(lookLeft, maxLeft));

        mPath.reset();
        mPath.addRoundRect(mRect, mBubbleRadius, mBubbleRadius, Path.Direction.CW);
        if (mLook == Look.TOP) {
            mPath.moveTo(lookLeft, top);
            mPath.lineTo(lookLeft + mLookWidth / 2f, 0);
            mPath.lineTo(lookLeft + mLookWidth, top);
        } else {
            mPath.moveTo(lookLeft, bottom);
            mPath.lineTo(lookLeft + mLookWidth / 2f, height);
            mPath.lineTo(lookLeft + mLookWidth, bottom);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        super.onDraw(canvas);
    }
}
