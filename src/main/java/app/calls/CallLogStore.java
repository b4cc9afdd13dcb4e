package app.calls;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.calls.DataCall;

import java.util.ArrayList;

import app.analysis.FilterHistoryStore;
import app.common.SettingsStore;

/**
 * The child's call log as HistorySync rebuilds it from ch/<S>, kept as JSON in SettingsStore
 * (arrayllamadas + S).
 */
public class CallLogStore {
	private ArrayList<DataCall> calls;

	public CallLogStore(Context context, String sNumber) {
		try {
			calls = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
					SettingsStore.getInstance(context).getArrayLlamadas(sNumber), new TypeToken<ArrayList<DataCall>>() {}.getType());
		} catch (Exception ignored) {
		}
		if (calls == null)
			calls = new ArrayList<DataCall>();
	}

	/** The moment days days ago in the layout of the ch/<S> keys, the same as the ih/<S> keys. */
	public static String dateStringDaysAgo(int days) {
		return FilterHistoryStore.timestampDaysAgo(days);
	}

	/**
	 * date dd-MM-yyyy, time HH:mm:ss, duration in seconds; type 1 received, 2 dialed, 3 missed, 5
	 * blocked. A call without a name is kept with none, so the call log shows its number.
	 */
	public void addCall(String name, String number, String date, String time, int type, String duration) {
		calls.add(new DataCall(name.isEmpty() ? null : name, number, date, time, type, duration, 0, 0));
	}

	public void clear() {
		calls.clear();
	}

	public ArrayList<DataCall> getCalls() {
		return calls;
	}

	public void save(Context context, String sNumber) {
		SettingsStore.getInstance(context).setArrayLlamadas(sNumber,
				new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(calls));
	}
}
