/*
 * Shows the filter list tab for mode 3, the URL list.
 */
package app.dialog;

public class UrlFragment extends FilterListFragment {

	public UrlFragment() {
		super(3);
	}

}
