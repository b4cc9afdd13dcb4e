/*
 * Shows four call options for the device PhoneList.SELECTED as a checkable list and returns the
 * chosen option to the caller. loadOptions fills items from SettingsStore values and the adapter
 * draws them. onItemClick turns one row on, turns the others off and stores a code in
 * pendingResult. finishRunnable then sends that code back as the "value" extra with RESULT_OK and
 * closes the screen.
 */
package com.pelrelio.parent.conf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

import app.sync.PhoneList;

import app.common.SettingsStore;

import app.calls.CheckableMenuAdapter;

import app.ui.UiHelper;

public class ConfLlamadasEnt extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private ListView listView = null;
	private ArrayList<Elementos> items;
	private CheckableMenuAdapter adapter;
	/**
	 * Row levels used by onItemClick: only a row at stateOff can be chosen, and choosing it moves
	 * that row to stateOn.
	 */
	private final int stateOff = 0;
	private final int stateOn = 1;

	private Handler handler = new Handler();
	/**
	 * Code waiting to be returned, with -1 meaning none. Nothing sets it back, so onItemClick
	 * ignores every later tap once a close is pending.
	 */
	private int pendingResult = -1;

	private Runnable finishRunnable = new Runnable() {
		public void run() {
			try {
				// Guard so the delayed run does nothing if no choice was recorded.
				if (pendingResult >= 0) {
					Intent result = new Intent();
					result.putExtra("value", pendingResult);
					setResult(Activity.RESULT_OK, result);
					finish();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Sets every row except selectedIndex to stateOff, so at most one row is on after a choice.
	 */
	private void resetOthers(int selectedIndex) {
		for (int i = 0; i < items.size(); i++) {
			if (selectedIndex != i) {
				items.get(i).setLevel(stateOff);
			}
		}
	}

	public void loadOptions() {
		try {
			// Clearing first lets a repeat call rebuild the four rows instead of adding a second
			// set.
			items.clear();

			// Each row's level comes from SettingsStore for the selected device, so the stored
			// setting decides which row starts checked.
			items.add(new Elementos(getString(R.string.permitirentrantes), R.drawable.received_call, SettingsStore.getInstance(this).getPermitirLlamadasEnt(PhoneList.SELECTED)));
			items.add(new Elementos(getString(R.string.permitirtodoent), R.drawable.black_list, SettingsStore.getInstance(this).getPermitirTodoEnt(PhoneList.SELECTED)));
			items.add(new Elementos(getString(R.string.bloqueoblacklistent), R.drawable.white_list, SettingsStore.getInstance(this).getBloqueoBlacklistEnt(PhoneList.SELECTED)));
			items.add(new Elementos(getString(R.string.bloquewhitelistent), R.drawable.no_call, SettingsStore.getInstance(this).getBloqueWhitelistEnt(PhoneList.SELECTED)));

			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf_llamadas_ent);

		try {
			UiHelper.setupToolbar(null, this, getString(R.string.permllamadasent), null);
		} catch (Exception e1) {
			Log.d("Genio", Log.getStackTraceString(e1));
		}
		this.listView = (ListView)findViewById(R.id.lista);
		items = new ArrayList<>();
		adapter = new CheckableMenuAdapter(this, items);
		// items and adapter must exist before loadOptions, which fills the list and notifies the
		// adapter.
		loadOptions();
		listView.setOnItemClickListener(this);
		this.listView.setAdapter(adapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// A choice is already pending, so the tap is ignored.
			if (pendingResult != -1) return;
			// Stays disabled while the choice is handled; it is enabled again below only when the
			// tap changes nothing.
			listView.setEnabled(false);
			int result = -1;
			// Rows are matched by label text, not position, and each label gives a fixed code:
			// permitirentrantes 0, permitirtodoent 1, bloquewhitelistent 2, bloqueoblacklistent 3.
			// For example, tapping the bloqueoblacklistent row while it is off turns it on, clears
			// the other three rows and sets result to 3.
			if (items.get(position).getName().equals(getString(R.string.permitirentrantes)) && items.get(position).getLevel() == stateOff) {
				items.get(position).setLevel(stateOn);
				resetOthers(position);
				result = 0;
			}
			if (items.get(position).getName().equals(getString(R.string.bloqueoblacklistent)) && items.get(position).getLevel() == stateOff) {
				items.get(position).setLevel(stateOn);
				resetOthers(position);
				result = 3;
			}
			if (items.get(position).getName().equals(getString(R.string.bloquewhitelistent)) && items.get(position).getLevel() == stateOff) {
				items.get(position).setLevel(stateOn);
				resetOthers(position);
				result = 2;
			}
			if (items.get(position).getName().equals(getString(R.string.permitirtodoent)) && items.get(position).getLevel() == stateOff) {
				items.get(position).setLevel(stateOn);
				resetOthers(position);
				result = 1;
			}
			adapter.notifyDataSetChanged();

			// Tapping a row that is already on leaves result at -1, so nothing is returned and the
			// list works again. The 200 ms delay lets the new check marks show before
			// finishRunnable closes the screen.
			if (result >= 0) {
				pendingResult = result;
				handler.postDelayed(finishRunnable, 200);
			} else {
				listView.setEnabled(true);
			}
		} catch (Exception e) {
			Log.d("Genio", Log.getStackTraceString(e));
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// This is called when the Home (Up) button is pressed
		// in the Action Bar.
		finish();
		return true;
	}

	protected void onResume() {
		super.onResume();
		try {
			UiHelper.onActivityResumed(this);
		} catch (Exception e) {
		}
	}
}
