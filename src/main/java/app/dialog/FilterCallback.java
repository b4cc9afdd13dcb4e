/*
 * Callbacks for a saved filter, given the device number, dialog type, both FilterLists and a
 * string list; one also receives the Dialog.
 */
package app.dialog;

import android.app.Dialog;

import java.util.ArrayList;

public interface FilterCallback {
	public boolean onFilterSavedInDialog(Dialog parent, String deviceNumber, int dialogType, FilterList blist, FilterList whitelist, ArrayList<String> listas );
	public boolean onFilterSaved(String deviceNumber, int dialogType, FilterList blist, FilterList whitelist, ArrayList<String> listas );
}
