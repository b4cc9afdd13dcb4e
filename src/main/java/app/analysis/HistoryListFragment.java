package app.analysis;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelrelio.parent.audit.ActivityInternetHistory;
import com.pelrelio.parent.audit.DataFilterHistory;

import java.util.ArrayList;
import java.util.Collections;

import app.sync.PhoneList;

/**
 * One tab of the internet history: the selected child's entries (FilterHistoryStore), newest
 * first. filterType 0 shows every entry, 1 only the blocked ones (tipoFiltro above 0). While
 * resumed it is the tab ActivityInternetHistory refreshes when the history changes.
 */
public class HistoryListFragment extends Fragment {
	protected int filterType = 0;
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getContext());
		listView.setBackgroundColor(Color.WHITE);
		refreshIfVisible();
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((ActivityInternetHistory) getActivity()).setCurrentTabFragment(this);
		refreshIfVisible();
	}

	@Override
	public void onPause() {
		super.onPause();
		((ActivityInternetHistory) getActivity()).setCurrentTabFragment(null);
	}

	/** Reloads the rows from the store when the tab's view exists. */
	public void refreshIfVisible() {
		if (listView == null || getContext() == null)
			return;
		ArrayList<DataFilterHistory> entries = new ArrayList<DataFilterHistory>();
		for (DataFilterHistory entry : new FilterHistoryStore(getContext(), PhoneList.SELECTED).getEntries()) {
			if (filterType == 0 || entry.getTipoFiltro() > 0)
				entries.add(entry);
		}
		Collections.sort(entries, Collections.<DataFilterHistory>reverseOrder());
		listView.setAdapter(new ActivityInternetHistory.HistoryAdapter(getContext(), entries));
	}
}
