/*
 * A single no-argument callback that WaitDialog calls when the back key reaches its dialog.
 */
package app.ui;

public interface BackListener {
    public abstract void onBackPressed2();
}
