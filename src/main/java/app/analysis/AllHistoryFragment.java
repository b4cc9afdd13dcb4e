package app.analysis;

/**
 * The blocked tab of the internet history: only the entries the filter stopped.
 */
public class AllHistoryFragment extends HistoryListFragment {
	public AllHistoryFragment() {
		filterType = 1;
	}
}
