/*
 * Keeps a per-user list of PlaceItem entries stored as JSON through SettingsStore, serializing
 * only Expose-annotated fields. Loading sorts the list, and any load failure or null result leaves
 * an empty one. addIfAbsent refuses empty or duplicate names, and nothing is persisted until save
 * is called.
 */
package geo.ui;

import android.content.Context;

import com.pelrelio.parent.geo.PlaceItem;

import com.google.gson.GsonBuilder;

import com.google.gson.reflect.TypeToken;

import app.common.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;

public class PlaceItemStore {

    private ArrayList<PlaceItem> items = new ArrayList<>();

    public PlaceItemStore(Context context, String idUser) {
        try {
            String json = SettingsStore.getInstance(context).getArrayGestSitios(idUser);
            this.items = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, new TypeToken<ArrayList<PlaceItem>>() {}.getType());
            if (this.items!=null) {
                Collections.sort(this.items);
            }else {
                this.items = new ArrayList<>();
            }
        }catch (Exception ex) {
            this.items = new ArrayList<>();
        }
    }
    /**
     * Returns true only when the item was appended. An empty name returns false, and so does a
     * name that matches a stored one ignoring case, e.g. "Casa" when "casa" is stored. The list is
     * not re-sorted here.
     */
    public boolean addIfAbsent(PlaceItem item) {
        boolean itemAdded = false;
        if (!item.getName().equals("")) {
            itemAdded = true;
            for (PlaceItem placeItem : this.items) {
                String boNombre = placeItem.getName();
                if (boNombre.equalsIgnoreCase(item.getName())) {
                    itemAdded = false;
                    break;
                }
            }
            if (itemAdded) {
                this.items.add(item);
            }
        }
        return itemAdded;
    }

    public void clear() {
        try {
            this.items.clear();
        }catch (Exception ex){
            this.items = new ArrayList<>();
        }
    }

    /**
     * Sorts in place and hands back the store's own list.
     */
    public ArrayList<PlaceItem> getSortedItems() {
        Collections.sort(this.items);
        return this.items;
    }

    /**
     * Errors are swallowed, so a failed write goes unnoticed by the caller.
     */
    public void save(Context context, String idUser) {
        try {
            String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(items);
            SettingsStore.getInstance(context).setArrayGestSitios(idUser, json);
        }catch (Exception ex){

        }
    }


}
