/*
 * Builds one welcome page from the layout id given in its arguments. It wires the terms and
 * privacy labels and the terms box to a WelcomeListener, and reports when the page's scroll view
 * reaches or leaves its bottom. The scroll listener is registered in onResume and removed in
 * onPause. The listening flag gates it as well. A missing optional view leaves its field null, and
 * the click and scroll handlers swallow their own exceptions. The host reads the terms state
 * through isTermsChecked and sets it through setTermsChecked.
 */
package welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrelio.genio.R;

public class WelcomePageFragment extends Fragment {
    private ScrollView scrollView = null;
    /**
     * Last at-bottom state seen, so the listener hears only changes.
     */
    private boolean lastAtBottom = false;
    private WelcomeListener listener = null;
    private boolean listening = false;
    /**
     * Forces one report after each resume even when the state has not changed.
     */
    private boolean firstScrollPending = true;
    private ViewGroup rootView = null;
    private TextView mailSendText = null;
    private CheckedTextView termsCheckBox = null, privacyCheckBox = null;

    /**
     * privacyChecked becomes true as soon as the page has a layPrivacy row.
     */
    private boolean termsChecked = false, privacyChecked=false;
    public static WelcomePageFragment newInstance(int layoutid, int page) {

        WelcomePageFragment welcomePageFragment = new WelcomePageFragment();
// Layout and page number go in as arguments.
        Bundle args = new Bundle();
        args.putInt("layoutid", layoutid);
        args.putInt("tagid", page);
        welcomePageFragment.setArguments(args);
        return welcomePageFragment;
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Falls back to -1 if the layout id is absent, so pages should be built through
        // newInstance.
        rootView = (ViewGroup) inflater.inflate(getArguments().getInt("layoutid", -1), container, false);

        try {
            // A missing view yields null; the catch covers a view of another type.
            scrollView = rootView.findViewById(R.id.welcomeBase);
        } catch (Exception e) {
            scrollView = null;
        }

        try {
            mailSendText = rootView.findViewById(R.id.txtMailSend);
        } catch(Exception e) {
            mailSendText = null;
        }

        try{
            // The label is checked as a TextView but only used as a plain View for its click.
            View txtSpan = (TextView) rootView.findViewById(R.id.labelTerms);
            if (txtSpan != null )
                txtSpan.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) {
                    try {
                        if ( listener != null )
                            listener.onTermsClicked();
                    } catch(Exception e){}
                }});

        } catch(Exception e){}
        try{
            View txtSpan = (TextView) rootView.findViewById(R.id.labelPrivacy);
            if (txtSpan != null )
                txtSpan.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) {
                    try {
                        if ( listener != null )
                            listener.onPrivacyClicked();
                    } catch(Exception e){}
                }});
        } catch(Exception e){}

        try {
            termsCheckBox = rootView.findViewById(R.id.chTerms);
            if ( termsCheckBox != null ) {
                termsCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Stores the opposite of the box's state at click time; this handler
                            // never calls setChecked on the box.
                            if (!((CheckedTextView) view).isChecked()) {
                                termsChecked = true;
                            } else {
                                termsChecked = false;
                            }

                            if ( listener != null )
                                listener.onTermsToggled();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            termsCheckBox = null;
        }

        try {
            // If the layout has no layPrivacy, setVisibility throws and privacyChecked stays
            // false; otherwise the row is hidden and privacy counts as accepted.
            LinearLayout layPrivacy =  rootView.findViewById(R.id.layPrivacy);
            layPrivacy.setVisibility(View.GONE);
            privacyChecked = true;
        } catch (Exception e) {
          privacyCheckBox = null;
        }

        return rootView;
    }

    @Override public void onPause() {
        super.onPause();

        // Cleared before removal so a callback already queued does nothing.
        listening = false;

        try {
            if ( scrollView != null )
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        } catch(Exception e) {}
    }

    @Override public void onResume() {
        super.onResume();

        // Lets the first scroll event after a resume report its state.
        firstScrollPending = true;

        try {
            if ( scrollView != null )
                scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        } catch(Exception e) {}
        // Set only after registration, so events are handled once the page is resumed.
        listening = true;
    }

    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            try {
                if (listening) {
                    int scrollY = scrollView.getScrollY();
                    int sizeY = scrollView.getHeight();
                    // The first child's bottom edge is the full content height.
                    int maxScroll = scrollView.getChildAt(0).getBottom();

                    // A 10-pixel tolerance applies: with content 2000, height 800 and scrollY
                    // 1195, 1990 <= 1995, so the bottom counts as reached.
                    boolean bottomOfScriptReached = (maxScroll - 10 <= sizeY + scrollY);
                    // Reports only when a listener is set and this is either the first event since
                    // resume or a change of state.
                    if (listener != null && (firstScrollPending || bottomOfScriptReached != lastAtBottom)) {
                        listener.onScrollAtEndChanged(bottomOfScriptReached);
                    }
                    // Updated even with no listener, so a listener added later hears only later
                    // changes.
                    lastAtBottom = bottomOfScriptReached;
                    firstScrollPending = false;
                }
            } catch (Exception e) { }
        }
    };
    /**
     * Every page counts as valid.
     */
    public boolean isValid() {
        return true;
    }

    public void setListener(WelcomeListener listener) {
        this.listener = listener;
    }

    /**
     * Has no effect until onCreateView has found txtMailSend.
     */
    public void setMailSendVisible(boolean visible) {
        if ( mailSendText != null )
            mailSendText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * The flag is kept even before the view exists; the box is updated only once it has been
     * found.
     */
    public void setTermsChecked(boolean value) {
        try {
            this.termsChecked = value;
            if ( this.termsCheckBox != null )
                termsCheckBox.setChecked(value);
        } catch(Exception e) {}
    }
    public boolean isTermsChecked() {
        return this.termsChecked;
    }
    /**
     * Only the flag changes unless privacyCheckBox has been assigned.
     */
    public void setPrivacyChecked(boolean value) {
        try {
            this.privacyChecked = value;
            if ( this.privacyCheckBox != null )
                privacyCheckBox.setChecked(value);
        } catch(Exception e) {}
    }
}
