package app.calls;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelrelio.parent.calls.DataCall;

import java.util.ArrayList;
import java.util.Collections;

import app.common.SettingsStore;
import app.sync.PhoneList;
import menu.CallsListener;

/**
 * The selected child's call log (CallLogStore), newest first. filterType 0 shows every call,
 * another value only the calls of that type (1 received, 2 dialed, 3 missed, 5 blocked). While
 * resumed it is the listener of SettingsStore.forwardCalls and reloads when the log changes.
 */
public class CallHistoryFragment extends Fragment implements CallsListener {
	protected int filterType = 0;
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getContext());
		listView.setBackgroundColor(Color.WHITE);
		reloadList();
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		SettingsStore.setCallsListener(this);
		reloadList();
	}

	@Override
	public void onPause() {
		super.onPause();
		SettingsStore.setCallsListener(null);
	}

	@Override
	public void onCallsReceived(ArrayList<DataCall> calls) {
		reloadList();
	}

	public void reloadList() {
		if (listView == null || getContext() == null)
			return;
		ArrayList<DataCall> calls = new ArrayList<DataCall>();
		for (DataCall call : new CallLogStore(getContext(), PhoneList.SELECTED).getCalls()) {
			if (filterType == 0 || call.getTipoLlam() == filterType)
				calls.add(call);
		}
		Collections.sort(calls, Collections.<DataCall>reverseOrder());
		listView.setAdapter(new CallLogAdapter(getContext(), calls, 0));
	}
}
