/*
 * A callback with two outcomes: a cancellation, or a finished action carrying a boolean result.
 */
package app.planner;

public interface CancelListener {
    public void onCanceled();
    public void onResult(boolean result);
}
