// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), written
// from how this app calls it (MainActivity): wraps the activity's content and lays the menu layout over
// it on one side; toggle shows/hides it (no animation) and calls the listeners; while open the content
// is dimmed and the shadow drawn; a swipe in from the edge opens it, a touch beside it closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;

    public interface OnOpenListener { void onOpen(); }
    public interface OnOpenedListener { void onOpened(); }
    public interface OnCloseListener { void onClose(); }

    private final FrameLayout mMenu;
    private int mMode = LEFT, mTouchMode = -1, mBehindOffset;
    private Drawable mShadow;
    private float mFadeDegree;
    private boolean mFadeEnabled, mShowing;
    private float mDownX = -1;
    private OnOpenListener mOpenListener;
    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        mMenu = new FrameLayout(activity);
        mMenu.setClickable(true);
        mMenu.setVisibility(View.GONE);
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public void setMode(int mode) {
        mMode = mode;
        ((LayoutParams) mMenu.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        requestLayout();
    }

    public void setTouchModeAbove(int touchMode) { mTouchMode = touchMode; }

    public void setShadowDrawable(int resId) {
        mShadow = getContext().getDrawable(resId);
        invalidate();
    }

    public void setFadeDegree(float degree) { mFadeDegree = degree; invalidate(); }
    public void setFadeEnabled(boolean enabled) { mFadeEnabled = enabled; invalidate(); }

    /**
     * Both slideStyle and actionbarOverlay are ignored here, and the whole content view is always
     * wrapped. In the library, the SLIDING_WINDOW style wraps the window's decor view instead.
     */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child, getChildCount() - 1);
        }
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mMenu, true);
    }

    public void setBehindOffset(int offset) { mBehindOffset = offset; requestLayout(); }

    public void setOnOpenListener(OnOpenListener l) { mOpenListener = l; }
    public void setOnOpenedListener(OnOpenedListener l) { mOpenedListener = l; }
    public void setOnCloseListener(OnCloseListener l) { mCloseListener = l; }

    public boolean isMenuShowing() { return mShowing; }
    public void toggle() { toggle(true); }

    /**
     * The animate argument is ignored: the menu shows or hides at once, and onOpened fires right
     * after onOpen. The library instead slides the menu when animate is true and calls onOpened
     * once the slide has finished.
     */
    public void toggle(boolean animate) {
        mShowing = !mShowing;
        if (mShowing && mOpenListener != null) mOpenListener.onOpen();
        if (!mShowing && mCloseListener != null) mCloseListener.onClose();
        mMenu.setVisibility(mShowing ? View.VISIBLE : View.GONE);
        invalidate();
        if (mShowing && mOpenedListener != null) mOpenedListener.onOpened();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMenu.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == mMenu && mShowing) {
            if (mFadeEnabled) canvas.drawColor(Color.argb((int) (255 * mFadeDegree), 0, 0, 0));
            if (mShadow != null) {
                int w = mShadow.getIntrinsicWidth() > 0 ? mShadow.getIntrinsicWidth() : 10;
                int edge = mMode == RIGHT ? mMenu.getLeft() - w : mMenu.getRight();
                mShadow.setBounds(edge, 0, edge + w, getHeight());
                mShadow.draw(canvas);
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { return slide(ev); }
    @Override
    public boolean onTouchEvent(MotionEvent ev) { return slide(ev) || mDownX >= 0; }

    private boolean slide(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = -1;
                if (mShowing && (x < mMenu.getLeft() || x > mMenu.getRight())) { toggle(); return true; }
                int margin = (int) (48 * getResources().getDisplayMetrics().density);
                if (!mShowing && mTouchMode == TOUCHMODE_MARGIN
                        && (mMode == RIGHT ? x > getWidth() - margin : x < margin)) mDownX = x;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = mMode == RIGHT ? mDownX - x : x - mDownX;
                if (mDownX >= 0 && dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDownX = -1;
                    toggle();
                    return true;
                }
                return false;
            default:
                mDownX = -1;
                return false;
        }
    }
}
