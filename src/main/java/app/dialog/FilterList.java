/*
 * Holds one list of strings that is stored as JSON in SettingsStore and chosen by key and mode: 0
 * whitelist, 1 blacklist, 2 words, 3 URLs, 4 categories. The constructor loads the list once.
 * Edits change only memory until save() writes the JSON back under the same key and mode. A failed
 * load falls back to an empty list, and the editing methods swallow exceptions, returning false or
 * doing nothing.
 */
package app.dialog;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.common.SettingsStore;

public class FilterList {
	private String key;
	private int mode;
	private ArrayList<String> items = new ArrayList<String>();
	private Context context;

	public FilterList(Context context, String key, int mode) {
		final String EMPTY = "";
		String json;

		this.context = context;
		this.key = key;
		this.mode = mode;

		try {
			SettingsStore store = SettingsStore.getInstance(context);

			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			switch(mode) {
				case 0: // lista blanca
					json = store.getArrayWhitelist(key);
					break;
				case 1: // lista negra
					json = store.getArrayBlacklist(key);
					break;
				case 2: // palabras
					json = store.getArrayWordList(key);
					break;
				case 3: // urls
					json = store.getArrayUrlList(key);
					break;
				case 4: // categorias
					json = store.getArrayCategories(key);
					break;
				default:
					json = EMPTY;
			}
			items = gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());

			// Gson's fromJson returns null for null input, so an empty list is used in that case.
			if (items == null)
				items = new ArrayList<String>();

		}
		catch(Exception ignored) {
			items = new ArrayList<String>();
		}
	}

	public boolean add(String item) {

		try {
			// Duplicates are rejected through equals, so "|x" and "x" count as different items.
			// The method returns true only when the item was added.
			if (items.indexOf(item) < 0) {
				items.add(item);
				return true;
			}
		} catch(Exception ignored) { }

		return false;
	}

	public void clear() {

		try {
			items.clear();
		} catch(Exception ignored) {
			items = new ArrayList<>();
		}
	}

	public boolean contains(String item) {
		boolean rc = false;
		try {
			if (items.indexOf(item) >= 0)
				rc = true;
		}
		catch(Exception ignored) {}

		return rc;
	}

	/**
	 * Returns a two-letter code for the mode. Modes 1 and 4 share one code, and mode 3 shares the
	 * code used for any other mode.
	 */
	public String typeCode() {
		switch(mode) {
			case 0:	return "sh";
			case 1:	return "lo";
			case 4: return "lo";
			case 2:    return "wo";
			case 3: 	return "wp";
			default:								return "wp";
		}
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes are what save() later
	 * writes.
	 */
	public ArrayList<String> getItems() {
			return items;
	}

	public ArrayList<String> mergeWith(ArrayList<String> otherList) {
			ArrayList<String> temp = new ArrayList<String>();

			for (String one: items)
				temp.add(one);

			if (otherList != null)
				for (String other: otherList)
					temp.add(other);

			return temp;
	}
	/**
	 * A marked entry is stored with a leading "|". For example, with items ["a"], setMarked("a",
	 * true) gives ["|a"], and then setMarked("a", false) gives ["a"] again. The method does
	 * nothing if neither form is present.
	 */
	public void setMarked(String item, boolean marked) {

		try {
			String newItem = (marked) ? "|" + item : item;
			int pos = items.indexOf(item);
			if (pos >= 0) {
				items.set(pos, newItem);
			}
			else {
				int p = items.indexOf("|" + item);
				if (p >= 0)
					items.set(p, newItem);
			}
		} catch(Exception ignored) {
		}
	}

	public boolean remove(String item) {

		try {
			int i = items.indexOf(item);
			if (i >= 0) {
				items.remove(i);
				return true;
			}
		} catch(Exception ignored) { }

		return false;
	}

	/**
	 * Writes items for modes 0 to 4 only. Errors are swallowed, so a failed save gives no signal.
	 */
	public void save() {
		try {
			SettingsStore store = SettingsStore.getInstance(context);

			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			String json = gson.toJson(items);

			switch(mode) {
				case 1:	store.setArrayBlacklist(key, json); break;
				case 0:	store.setArrayWhitelist(key, json); break;
				case 3:     store.setArrayUrlList(key, json);	  break;
				case 2:	store.setArrayWordList(key, json);	  break;
				case 4:     store.setArrayCategories(key, json); break;
			}
		}
		catch(Exception ignored) {}
	}

}
