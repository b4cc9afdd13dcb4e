package com.pelrelio.parent.register;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import welcome.PagerNavListener;

/**
 * A ViewPager that handles each swipe direction one of two ways, chosen by the pagingMode bits: it
 * either pages normally or is reported to the listener.
 */
public class CustomViewPager extends ViewPager {
    //swipe listener
    private PagerNavListener listener = null;
    //motion support
    private float touchStartX;
    //set once the listener has been told about the current gesture
    private boolean swipeReported = false;
    //paging modes
    private int pagingMode = 0;
    /**
     * Constructor.
     *
     * @param context A {@link Context} instance.
     * @param attrs   A set of attributes.
     */
    public CustomViewPager(final Context context,
                           final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Check action down.
     *
     * @param e The m event.
     *
     * @return {@code true} if action down. Otherwise, {@code false}.
     */
    private boolean isActionDown(final MotionEvent e) {
        // Records the start X on every down event. The swipe checks measure their distance from
        // this value, so it must run before them.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = e.getX();
            swipeReported = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check swipe left.
     *
     * @param e The m event.
     *
     * @return {@code true} if swipe left. Otherwise, {@code false}.
     */
    private boolean isSwipeLeft(final MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP
                || e.getAction() == MotionEvent.ACTION_MOVE) {
            final float touchEndX = e.getX();
            final float deltaX = Math.abs(touchStartX - touchEndX);
            // True when the finger moved toward larger X by more than 100 px. For example, a start
            // of 200 and an end of 350 give a delta of 150.
            return touchStartX - e.getX() < 0 && deltaX > 100;
        } else {
            return false;
        }
    }
    /**
     * Check swipe right.
     *
     * @param e The m event.
     *
     * @return {@code true} if swipe right. Otherwise, {@code false}.
     */
    private boolean isSwipeRight(final MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Also records the start X. In the touch handlers, though, a down event has
                // already returned through isActionDown before this runs.
                touchStartX = e.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                final float touchEndX = e.getX();
                final float deltaX = Math.abs(touchStartX - touchEndX);
                // True when the finger moved toward smaller X by more than 100 px. For example, a
                // start of 350 and an end of 200 give a delta of 150.
                return touchStartX - e.getX() > 0 && deltaX > 100;
            default:
                return false;
        }
    }

    @Override
    public void setCurrentItem(final int item,
                                    final boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent e) {
        try {
            // Down events always reach ViewPager, so it sees the start of every gesture.
            if (isActionDown(e)) {
                return super.onInterceptTouchEvent(e);
            }
            // Move events count as well, but the listener fires only once per gesture.
            if (isSwipeRight(e)) {
                // bit 1 lets right swipes page normally
                if ((pagingMode & 1) != 0) {
                    return super.onInterceptTouchEvent(e);
                } else if (null != listener && !swipeReported) {
                    swipeReported = true;
                    listener.onSwipeRight();
                }

            }
            if (isSwipeLeft(e)) {
                // bit 2 lets left swipes page normally
                if ((pagingMode & 2) != 0) {
                    return super.onInterceptTouchEvent(e);
                } else if (null != listener && !swipeReported) {
                    swipeReported = true;
                    listener.onSwipeLeft();
                }
            }
        } catch (final Exception ignored) {
        }
        // Unhandled events and swallowed exceptions both return false, so the event is not
        // intercepted.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        try {
            if (isActionDown(e)) {
                return super.onTouchEvent(e);
            }
            if (isSwipeRight(e)) {
                if ((pagingMode & 1) != 0) {
                    return super.onTouchEvent(e);
                } else if (null != listener && !swipeReported) {
                    swipeReported = true;
                    listener.onSwipeRight();
                }
            }
            if (isSwipeLeft(e)) {
                if ((pagingMode & 2) != 0) {
                    return super.onTouchEvent(e);
                } else if (null != listener && !swipeReported) {
                    swipeReported = true;
                    listener.onSwipeLeft();
                }
            }
        } catch (final Exception ex) {
        }
        // Any event not passed to ViewPager is reported as not consumed.
        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Always reports the click as handled, whatever the superclass returns.
        return true;
    }

    /**
     * Sets the paging enabled.
     *
     * @param paging The paging bits. Bit 1 lets right swipes page normally and bit 2 lets left swipes page normally; a swipe whose bit is not set is reported to the listener instead.
     */
    public void setPagingEnabled(final int paging) {
        // A value of 0 sends both directions to the listener; 3 lets both directions page
        // normally.
        pagingMode = paging;
    }
    /**
     * Sets the listener.
     *
     * @param l The listener.
     */
    public void setListener(final PagerNavListener l) {
        listener = l;
    }
}
