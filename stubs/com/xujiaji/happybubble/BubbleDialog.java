// A small stand-in written for this project: replaces BubbleDialog of HappyBubble
// (com.xujiaji.happybubble), which no registry serves.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog that shows its content in a BubbleLayout next to the clicked view: below it with the
 * arrow on top when it fits, above it otherwise, centred on the view as far as the screen allows.
 * A touch outside closes it.
 */
public class BubbleDialog extends Dialog {
    private BubbleLayout mBubbleLayout;
    private View mAddView;
    private View mClickedView;
    private boolean mCalBar;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    public BubbleDialog addContentView(View view) {
        mAddView = view;
        return this;
    }

    /** With true, the status bar height is taken off, for windows laid out below the status bar. */
    public BubbleDialog calBar(boolean cal) {
        mCalBar = cal;
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        mClickedView = view;
        return this;
    }

    public BubbleDialog setBubbleLayout(BubbleLayout bubbleLayout) {
        mBubbleLayout = bubbleLayout;
        return this;
    }

    @Override
    public void show() {
        if (mBubbleLayout == null) {
            mBubbleLayout = new BubbleLayout(getContext());
        }
        if (mAddView != null && mAddView.getParent() == null) {
            mBubbleLayout.addView(mAddView);
        }
        setContentView(mBubbleLayout);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            if (mClickedView != null) {
                placeNearClickedView(window);
            }
        }
        super.show();
    }

    private void placeNearClickedView(Window window) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int statusBar = mCalBar ? statusBarHeight() : 0;

        int[] location = new int[2];
        mClickedView.getLocationOnScreen(location);
        int anchorCenterX = location[0] + mClickedView.getWidth() / 2;
        int anchorTop = location[1];
        int anchorBottom = location[1] + mClickedView.getHeight();

        mBubbleLayout.setLook(BubbleLayout.Look.TOP);
        mBubbleLayout.measure(
                View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int width = mBubbleLayout.getMeasuredWidth();
        int height = mBubbleLayout.getMeasuredHeight();

        int x = Math.max(0, Math.min(anchorCenterX - width / 2, screenWidth - width));
        int y;
        if (anchorBottom + height <= screenHeight) {
            y = anchorBottom - statusBar;
        } else {
            mBubbleLayout.setLook(BubbleLayout.Look.BOTTOM);
            y = anchorTop - height - statusBar;
        }
        mBubbleLayout.setLookPosition(anchorCenterX - x - mBubbleLayout.getLookWidth() / 2);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = Math.max(0, y);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private int statusBarHeight() {
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getContext().getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
