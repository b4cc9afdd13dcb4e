package welcome;

/**
 * Told by CustomViewPager of a swipe that its paging bits do not let through: right = the finger
 * moved toward smaller X (next page), left = toward larger X (back).
 */
public interface PagerNavListener {
    void onSwipeRight();
    void onSwipeLeft();
}
