/*
 * Supplies ten welcome pages to a FragmentPagerAdapter. Each page is built from its own layout,
 * given the shared listener, and cached by position so a later request returns the same fragment.
 * Behavior flag 1 resumes only the current page. Because each page registers its scroll listener
 * in onResume, only the page in view reports scrolling.
 */
package welcome;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelrelio.genio.R;

import java.util.HashMap;
import java.util.Map;

public class WelcomePagerAdapter extends FragmentPagerAdapter {
    private WelcomeListener listener;
    /**
     * Created pages by position; entries are never removed.
     */
    private Map<Integer, WelcomePageFragment> fragments = new HashMap<Integer, WelcomePageFragment>();
    /**
     * Behavior 1 lets only the visible fragment reach the resumed state; the others stop at
     * started.
     */
    public WelcomePagerAdapter(FragmentManager fm, WelcomeListener listener) { super(fm, 1);
        this.listener = listener;
    }
    @Override public int getCount() {
        // Must match the cases in getItem; a larger count would reach positions with no page.
        return 10;
    }
    @Override public Fragment getItem(int position) {
        try {
            WelcomePageFragment welcomePageFragment = null;
            // A cached position returns its stored fragment without building a new one.
            if (fragments.containsKey(position))
                welcomePageFragment = fragments.get(position);
            else {
                // Page order follows this case list, not the layout names: position 1 shows
                // welcome_fragment02a and position 7 shows welcome_fragment00_carga.
                switch (position) {
                    case 0:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment00,position);
                        // Every page gets the same listener, so the callbacks do not say which
                        // page raised them.
                        welcomePageFragment.setListener(listener);
                        break;
                    case 1:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment02a,position);
                        welcomePageFragment.setListener(listener);
                        break;
                    case 2:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment01,position);
                        welcomePageFragment.setListener(listener);
                        break;
                    case 3:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment02,position);
                        welcomePageFragment.setListener(listener);
                        break;
                    case 4:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment03,position);
                        welcomePageFragment.setListener(listener);
                        break;
                    case 5:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment05,position);
                        welcomePageFragment.setListener(listener);
                        break;
                    case 6:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment06,position);
                        welcomePageFragment.setListener(listener);
                        break;
                    case 7:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment00_carga,position);
                        welcomePageFragment.setListener(listener);
                        break;
                    case 8:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment07,position);
                        welcomePageFragment.setListener(listener);
                        break;
                    case 9:
                        welcomePageFragment = WelcomePageFragment.newInstance(R.layout.welcome_fragment08,position);
                        welcomePageFragment.setListener(listener);
                        break;
                }
                // A position outside 0..9 matches no case, so null is stored and returned.
                fragments.put(position, welcomePageFragment) ;
            }
            return welcomePageFragment;
        } catch(Exception e) {
            // Wraps any failure with the position so a crash names the page.
            throw new RuntimeException("Failed to create welcome page " + position, e);
        }
    }
}
