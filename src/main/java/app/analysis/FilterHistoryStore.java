package app.analysis;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.audit.DataFilterHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import app.common.SettingsStore;

/**
 * The child's internet history as HistorySync2 rebuilds it from ih/<S>, kept as JSON in
 * SettingsStore (arraytodohist + S).
 */
public class FilterHistoryStore {
	private ArrayList<DataFilterHistory> entries;

	public FilterHistoryStore(Context context, String sNumber) {
		try {
			entries = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
					SettingsStore.getInstance(context).getArrayTodoHist(sNumber), new TypeToken<ArrayList<DataFilterHistory>>() {}.getType());
		} catch (Exception ignored) {
		}
		if (entries == null)
			entries = new ArrayList<DataFilterHistory>();
	}

	/** The moment days days ago in the layout of the ih/<S> keys (yyyyMMddHHmmss, UTC). */
	public static String timestampDaysAgo(int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() - days * 24L * 3600L * 1000L));
	}

	public void add(DataFilterHistory entry) {
		entries.add(entry);
	}

	public void clear() {
		entries.clear();
	}

	public ArrayList<DataFilterHistory> getEntries() {
		return entries;
	}

	public void save(Context context, String sNumber) {
		SettingsStore.getInstance(context).setArrayTodoHist(sNumber,
				new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(entries));
	}
}
