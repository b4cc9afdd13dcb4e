/*
 * Shows the filter list tab for mode 0, the whitelist.
 */
package app.dialog;

public class WhitelistFragment extends FilterListFragment {

	public WhitelistFragment() {

		super(0);
	}

}
