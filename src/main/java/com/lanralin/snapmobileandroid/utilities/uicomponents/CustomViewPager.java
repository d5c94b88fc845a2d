/*
 * A ViewPager whose touch handling can be switched off. With paging disabled it neither takes nor
 * intercepts touches, so gestures go to the pages' own views, while setCurrentItem keeps working.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The main tabs' pager (tab_layout's viewpager). Swiping between pages can be turned off with
 * setPagingEnabled; the pages can still be changed through the tab strip.
 */
public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuit: when paging is disabled the pager's own handling never runs, so no drag
        // starts.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets the child views keep every gesture, including horizontal ones
        // inside a page.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
