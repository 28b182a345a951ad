/*
 * A ViewPager whose swiping can be switched off: while swipeEnabled is false,
 * onInterceptTouchEvent returns false without asking ViewPager, so the pager never takes touches
 * from its children.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeDisabledViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public SwipeDisabledViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    public void setSwipeEnabled(boolean enable) {
        swipeEnabled = enable;
    }
}
