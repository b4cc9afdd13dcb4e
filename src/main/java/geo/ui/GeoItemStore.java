/*
 * Keeps a per-user list of GeoItem entries persisted as JSON through SettingsStore, serializing
 * only fields marked with Gson's Expose annotation. When asked to load, the constructor reads and
 * sorts the list, then prunes entries older than a seven-day UTC cutoff from formatDaysAgo. It
 * writes the list back only if something was removed. Callers add or clear entries and must call
 * save to persist them.
 */
package geo.ui;

import android.content.Context;

import com.pelrelio.parent.geo.GeoItem;

import com.google.gson.GsonBuilder;

import com.google.gson.reflect.TypeToken;

import app.common.SettingsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

public class GeoItemStore {

    /**
     * Every constructor path leaves a list here: an empty one when loading is off, when parsing
     * yields null, or when anything throws.
     */
    private ArrayList<GeoItem> items = new ArrayList<>();

    public GeoItemStore(Context context, String idUser, boolean loadChecked) {
        try {

            if (!loadChecked) {
                this.items = new ArrayList<>();
            } else {
                String json = SettingsStore.getInstance(context).getGeoArray(idUser);
                this.items = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, new TypeToken<ArrayList<GeoItem>>() {
                }.getType());
                if (this.items != null) {
                    Collections.sort(this.items);
                    // The cutoff is midnight UTC seven days back as a 14-digit string, compared as
                    // text with each title and description.
                    String cut = formatDaysAgo(7);

                    boolean modifiedItems = false;
                    for (int i = 0; i < this.items.size(); i++) {
                        boolean deleteItem = false;
                        GeoItem item = this.items.get(i);
                        // An item is dropped when its title sorts before the cutoff and, if its
                        // description is not empty, the description sorts before it as well; with
                        // an empty description the title alone decides.
                        deleteItem = item.getTitle().compareTo(cut) < 0;
                        String nextDate = item.getDescription();
                        if (deleteItem && !nextDate.equals("")) {
                            deleteItem &= nextDate.compareTo(cut) < 0;
                        }
                        if (deleteItem) {
                            this.items.remove(i);
                            // el siguiente elemento ocupa ahora la posición i
                            i--;
                            modifiedItems = true;
                        }
                    }
                    if (modifiedItems) {
                        // Saves only when pruning removed something; an exception inside the loop
                        // resets the list to empty and skips this save.
                        save(context, idUser);
                    }
                } else {
                    this.items = new ArrayList<>();
                }
            }
        } catch (Exception ex) {
            this.items = new ArrayList<>();
        }
    }

    /**
     * Returns UTC time daysAgo days back as year, month, day, hour, minute, second digits, with
     * the hour, minutes, seconds and milliseconds zeroed.
     */
    public static String formatDaysAgo(int daysAgo) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Restar los días requeridos
        cal.add(Calendar.DAY_OF_MONTH, -daysAgo);

        // Poner a cero la hora (HOUR_OF_DAY), los minutos, segundos y milisegundos
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Obtener los valores de fecha y hora
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; // Los meses en Java son 0-11
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Hour, minute and second were just zeroed, so the string ends in 000000; %02d leaves the
        // four-digit year whole, giving 14 characters in all.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        // Formatear la fecha y hora
        return String.format("%02d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
    }

    public void add(GeoItem item) {
        this.items.add(item);
    }

    public void clear() {
        try {
            this.items.clear();
        } catch (Exception ex) {
            this.items = new ArrayList<>();
        }
    }

    public ArrayList<GeoItem> getSortedItems() {
        // Sorts the stored list in place and returns that same list, so changes the caller makes
        // reach the store and a later save.
        Collections.sort(this.items);
        return this.items;
    }

    /**
     * Any failure while serializing or storing is swallowed, so callers get no sign that nothing
     * was written.
     */
    public void save(Context context, String idUser) {
        try {
            String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(items);
            SettingsStore.getInstance(context).setGeoArray(idUser, json);
        } catch (Exception ex) {

        }
    }


}
