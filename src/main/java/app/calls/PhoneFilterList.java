package app.calls;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.calls.DataCall;

import java.util.ArrayList;

import app.common.SettingsStore;

/**
 * One stored list of phone numbers of a child, picked by type: 0 allowed incoming, 1 blocked
 * incoming, 2 allowed outgoing, 3 blocked outgoing. It is kept as JSON in SettingsStore and
 * mirrors in/<S>/<listKey> (types 0, 1) or ou/<S>/<listKey> (types 2, 3), an array of numbers.
 */
public class PhoneFilterList {
	private final Context context;
	private final String sNumber;
	private final int type;
	private ArrayList<String> numbers;

	public PhoneFilterList(Context context, String sNumber, int type) {
		this.context = context;
		this.sNumber = sNumber;
		this.type = type;
		String json = "";
		try {
			SettingsStore store = SettingsStore.getInstance(context);
			switch (type) {
				case 0: json = store.getArrayLlamadasBlancasEnt(sNumber); break;
				case 1: json = store.getArrayLlamadasNegrasEnt(sNumber); break;
				case 2: json = store.getArrayLlamadasBlancasSal(sNumber); break;
				case 3: json = store.getArrayLlamadasNegrasSal(sNumber); break;
			}
			numbers = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
		} catch (Exception ignored) {
		}
		if (numbers == null)
			numbers = new ArrayList<String>();
	}

	public void add(String number) {
		numbers.add(number);
	}

	public void remove(String number) {
		numbers.remove(number);
	}

	public boolean contains(String number) {
		return numbers.contains(number);
	}

	public void clear() {
		numbers.clear();
	}

	public ArrayList<String> getNumbers() {
		return numbers;
	}

	/** Same codes as the internet filter lists (FilterList.typeCode): sh allowed, lo blocked. */
	public String getListKey() {
		return (type == 0 || type == 2) ? "sh" : "lo";
	}

	/** The remote list is an array, so a new number goes at index size. */
	public String nextEntryKey() {
		return String.valueOf(numbers.size());
	}

	public void save() {
		String json = new Gson().toJson(numbers);
		SettingsStore store = SettingsStore.getInstance(context);
		switch (type) {
			case 0: store.setArrayLlamadasBlancasEnt(sNumber, json); break;
			case 1: store.setArrayLlamadasNegrasEnt(sNumber, json); break;
			case 2: store.setArrayLlamadasBlancasSal(sNumber, json); break;
			case 3: store.setArrayLlamadasNegrasSal(sNumber, json); break;
		}
	}

	/** One unselected row (action 6) per number, drawn with this list's type. */
	public ArrayList<DataCall> toCallList() {
		ArrayList<DataCall> calls = new ArrayList<DataCall>();
		for (String number : numbers)
			calls.add(new DataCall("", number, "", "", type, "", 0, 6));
		return calls;
	}
}
