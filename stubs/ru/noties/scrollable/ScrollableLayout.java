// A small stand-in written for this project: replaces ScrollableLayout of Scrollable
// (ru.noties.scrollable), which no registry serves.
package ru.noties.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame whose content scrolls up by at most maxY, the top of the draggable view (e.g. tabs under
 * a header), so that view ends at the top. Children are measured maxY taller, so content below the
 * draggable view fills the frame once scrolled. Vertical drags move this frame while it can still
 * scroll that way (downwards only once the inner content, asked through the delegate, is at its
 * top); the rest of an upward fling past maxY goes to the OnFlingOverListener.
 */
public class ScrollableLayout extends FrameLayout {
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final List<OnScrollChangedListener> mOnScrollChangedListeners = new ArrayList<>();
    private View mDraggableView;
    private CanScrollVerticallyDelegate mCanScrollVerticallyDelegate;
    private OnFlingOverListener mOnFlingOverListener;
    private VelocityTracker mVelocityTracker;
    private int mMaxScrollY;
    private float mDownY;
    private float mLastY;
    private boolean mIsDragging;
    private boolean mFlingOverNotified;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * No attributes are read from attrs in this stub, so maxY comes only from where the draggable
     * view sits; the Scrollable library's ScrollableLayout reads its own XML attributes, such as
     * scrollable_maxScroll, which can set the greatest scroll directly.
     */
    public ScrollableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setDraggableView(View view) {
        mDraggableView = view;
        requestLayout();
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        mCanScrollVerticallyDelegate = delegate;
    }

    public void setOnFlingOverListener(OnFlingOverListener listener) {
        mOnFlingOverListener = listener;
    }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        if (listener != null) {
            mOnScrollChangedListeners.add(listener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMaxScrollY > 0) {
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() + mMaxScrollY;
            int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    measureChildWithMargins(child, widthMeasureSpec, 0, childHeightSpec, 0);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int maxScrollY = mDraggableView != null ? topInThisLayout(mDraggableView) : 0;
        if (maxScrollY != mMaxScrollY) {
            mMaxScrollY = maxScrollY;
            if (getScrollY() > mMaxScrollY) {
                scrollTo(0, mMaxScrollY);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private int topInThisLayout(View view) {
        int top = 0;
        View current = view;
        while (current != null && current != this) {
            top += current.getTop();
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return current == this ? top : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mLastY = mDownY;
                mIsDragging = false;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                trackVelocity(event, true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                trackVelocity(event, false);
                if (Math.abs(dy) > mTouchSlop && shouldDrag(dy)) {
                    mIsDragging = true;
                    mLastY = event.getY();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return mIsDragging;
    }

    /** dy < 0 moves the finger up, which scrolls this layout towards maxY. */
    private boolean shouldDrag(float dy) {
        if (dy < 0) {
            return getScrollY() < mMaxScrollY;
        }
        return getScrollY() > 0 && !innerCanScrollVertically(-1);
    }

    private boolean innerCanScrollVertically(int direction) {
        return mCanScrollVerticallyDelegate != null && mCanScrollVerticallyDelegate.canScrollVertically(direction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mLastY = mDownY;
                trackVelocity(event, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event, false);
                if (!mIsDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                    mLastY = event.getY();
                }
                if (mIsDragging) {
                    int delta = (int) (mLastY - event.getY());
                    scrollTo(0, getScrollY() + delta);
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(event, false);
                if (mIsDragging && mVelocityTracker != null) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocityY = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > mMinFlingVelocity) {
                        fling(-velocityY);
                    }
                }
                mIsDragging = false;
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                recycleVelocityTracker();
                return true;
            default:
                return true;
        }
    }

    private void fling(int velocityY) {
        mFlingOverNotified = false;
        mScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            if (y >= mMaxScrollY && !mFlingOverNotified && mScroller.getFinalY() > mMaxScrollY) {
                mFlingOverNotified = true;
                int restY = mScroller.getFinalY() - mMaxScrollY;
                long restDuration = Math.max(0, mScroller.getDuration() - mScroller.timePassed());
                mScroller.abortAnimation();
                scrollTo(0, mMaxScrollY);
                if (mOnFlingOverListener != null) {
                    mOnFlingOverListener.onFlingOver(restY, restDuration);
                }
                return;
            }
            if (y <= 0 && mScroller.getFinalY() < 0) {
                mScroller.abortAnimation();
                scrollTo(0, 0);
                return;
            }
            scrollTo(0, y);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, mMaxScrollY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollChangedListener listener : mOnScrollChangedListeners) {
            listener.onScrollChanged(t, oldt, mMaxScrollY);
        }
    }

    private void trackVelocity(MotionEvent event, boolean reset) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (reset) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
