/*
 * Shows the filter list tab for mode 2, the word list.
 */
package app.dialog;

public class WordListFragment extends FilterListFragment {

	public WordListFragment() {

		super(2);
	}
}
