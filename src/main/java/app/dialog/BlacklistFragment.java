/*
 * Shows the filter list tab for mode 1, the blacklist, through FilterListFragment.
 */
package app.dialog;

public class BlacklistFragment extends FilterListFragment {

	public BlacklistFragment() {
		super(1);
	}
}
