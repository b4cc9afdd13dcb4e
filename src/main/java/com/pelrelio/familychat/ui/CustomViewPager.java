/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, both touch hooks return
 * false without calling the ViewPager logic, so swipes are neither taken from child views nor used
 * to move pages. Exceptions thrown by the base handlers are swallowed and reported as not handled.
 */
package com.pelrelio.familychat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true, so the pager behaves like a plain ViewPager until setPagingEnabled(false) is
     * called.
     */
    private boolean pagingEnabled=true;
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (pagingEnabled) {
                return super.onInterceptTouchEvent(event);
            }
        }
        catch (Exception ex){

        }
        // Reached when paging is off or the super call threw; returning false leaves the gesture
        // with the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (this.pagingEnabled) {
                return super.onTouchEvent(event);
            }
        }
        catch (Exception ex){

        }
        return false;
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();
        // Reports the click as handled whatever the listener did.
        return true;
    }

    public void setPagingEnabled(boolean enabled) {
        try {
            this.pagingEnabled = enabled;

        }
        catch (Exception ex){

        }

    }

}
