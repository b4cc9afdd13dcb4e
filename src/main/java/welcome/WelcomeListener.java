/*
 * Callbacks a welcome page raises on reaching the scroll end, label clicks and terms toggling.
 */
package welcome;

public interface WelcomeListener {
    void onScrollAtEndChanged(boolean bottomOfScriptReached);
    void onPrivacyClicked();
    void onTermsClicked();
    void onTermsToggled();
}
