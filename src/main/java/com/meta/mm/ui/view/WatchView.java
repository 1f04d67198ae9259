/*
 * A square view group whose side length starts as the display width and is then replaced by the
 * width of its layout bounds. Helper methods derive an inner square from that side length.
 * onLayout does not position any children.
 */
package com.meta.mm.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.meta.mm.utils.LogUtils;

public class WatchView extends ViewGroup {
    private static final String TAG = LogUtils.makeLogTag(WatchView.class);
    /**
     * The side length in pixels. It is set from the display metrics in the constructor and
     * recomputed as r - |l| on every layout pass.
     */
    int mSize;
    private boolean mIsConnected = false;
    private Context mContext;
    private LinearLayout mPageIndicator;
    private DisplayMetrics mDisplayMetrics;

    public WatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(mDisplayMetrics);
        mSize = mDisplayMetrics.widthPixels;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, final int b) {
        mSize = r - Math.abs(l);
        getTopLeft();
    }

    private Point getTopLeft() {
        // Example: with mSize 1000, the top-left is (170, 180), the bottom-right is (830, 840),
        // and getChildSize returns 830 - 170 = 660.
        return new Point((int) (mSize / 100d * 17), (int) (mSize / 100d * 18));
    }

    private Point getBottomRight() {
        return new Point((int) (float) (mSize / 100d * 83), (int) (float) (mSize / 100d * 84));
    }

    private int getChildSize() {
        return getBottomRight().x - getTopLeft().x;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is always square. Before the first layout,
        // the side is the display width.
        setMeasuredDimension(mSize, mSize);
    }

    public void setConnected(boolean connected) {
        if (mIsConnected != connected) {
            mIsConnected = connected;
        }
    }

}
