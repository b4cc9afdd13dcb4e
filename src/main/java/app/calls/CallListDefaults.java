/*
 * Subclass that only sets the inherited filterType to 0 when constructed.
 */
package app.calls;

public class CallListDefaults extends CallHistoryFragment {

	public CallListDefaults() {
		filterType = 0;
	}
	
}
