package app.ui2;

import android.content.Context;

import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.calls.DataCall;

import java.util.ArrayList;
import java.util.Collections;

import app.common.AppUtils;
import app.common.SettingsStore;

/**
 * Keeps one AppItem list per settings key; it is loaded in the constructor and written back by
 * saveApps.
 */
public class AppListStore {

	private ArrayList<AppItem> apps=new ArrayList<AppItem>();
	private ArrayList<AppItem> pendingApps=new ArrayList<AppItem>();
	private Context context;


	/**
	 * Turns dots into underscores, so "a.b.c" becomes "a_b_c"; a null name throws.
	 */
	public static String normalizeName(String packageName) {
		return packageName.replace(".", "_");
	}

	/**
	 * True when the package matches any entry of AppUtils.cameraPackages, ignoring case.
	 */
	public static boolean isSpecialApp(AppItem app) {
			for (int j = 0; j < AppUtils.cameraPackages.length; j++) {
				if (app.getPackageName().equalsIgnoreCase(AppUtils.cameraPackages[j])) {
					return true;
				}
			}

			return false;
	}
	public AppListStore(Context context, String key) {
		

		try {
			 this.context=context;
			// Load the stored app list from its JSON form
			apps=new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(SettingsStore.getInstance(context).getArrayTodasApps(key), new com.google.gson.reflect.TypeToken<ArrayList<AppItem>>(){}.getType());
			// A missing or unreadable stored value leaves an empty list, so the other methods
			// never see a null list.
			if(apps==null){
				apps=new ArrayList<AppItem>();
			}

		}catch (Exception ex){
			apps=new ArrayList<AppItem>();
		}

				
	}


	
	/**
	 * Lookup ignores case and skips entries whose name cannot be read; returns null when none
	 * match.
	 */
	public AppItem findApp(String packageName) {

		
		for (int i = 0; i < apps.size(); i++) {
			try {
				if (apps.get(i).getPackageName().equalsIgnoreCase(packageName)) {
					return apps.get(i);
					
				}

			}catch (Exception ex){

			}
		}


		return null;
	}

	public int indexOfApp(String packageName) {


		try {
			for (int i = 0; i < apps.size(); i++) {
				try {
					if (apps.get(i).getPackageName().equalsIgnoreCase(packageName)) {
						return i;

					}
				}catch (Exception ex){

				}
			}
		}catch (Exception ex){

		}

		return -1;
	}
	

	/**
	 * An unknown package is appended and reported as true; otherwise the existing entry's update
	 * result is returned.
	 */
	public boolean addOrUpdateApp(String alias,String pck,String tipo,String extra,boolean visibleInico) {
		int pos=indexOfApp(pck);
		if(pos<0){
			
			apps.add(new AppItem(alias, pck, 0, 6, tipo, extra, true, visibleInico));
			return true;

		}else{
			
			return apps.get(pos).update(alias, pck, tipo, extra,  visibleInico);

			
		}
	
	
		
	}

	
	

	
	/**
	 * Sorts the in-memory list itself, so its order changes too; any exception is swallowed
	 * wherever it occurs.
	 */
	public void saveApps(Context context,String key) {

		try {
			SettingsStore prefs = SettingsStore.getInstance(context);

			// 1. Sort the list
			Collections.sort(apps);

			// 2. Serialize list
			String json = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(apps);

			// 3. Clear old data and save new
			prefs.setArrayTodasApps(key, "");
			prefs.setArrayTodasApps(key, json);

			prefs.setInicioTodasApps(7);

			ArrayList <DataCall> l=new ArrayList<DataCall>();


			l.add( new DataCall("", "", "", "", 0, "", 0, 2));
			prefs.forwardCalls(l);
			prefs.forwardCalls(l);
			prefs.forwardCalls(l);
			prefs.forwardCalls(l);
			prefs.forwardCalls(l);
			prefs.forwardCalls(l);
			prefs.forwardCalls(l);
			prefs.forwardCalls(l);
			prefs.forwardCalls(l);

		}catch (Exception ex){

		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns a new list without packages for which AppUtils.isTrustedPackage is true; the entries
	 * themselves are shared.
	 */
	public ArrayList<AppItem> getVisibleApps() {
		ArrayList<AppItem> apps2 = new ArrayList<AppItem>();
		try {
			for (AppItem app : apps) {
				if (!AppUtils.isTrustedPackage(app.getPackageName()))
					apps2.add(app);
			}
		}catch (Exception ex){

		}
		return apps2;
	}
	
	
	/**
	 * Builds "pkg=1;pkg=0" from camera packages only, with 1 when hasVersion is true; any failure
	 * gives "".
	 */
	public String serializeSelection() {

		String res="";
		try {
			for (AppItem app : apps) {
				if (isSpecialApp(app)) {
					if (!res.equals("")) {
						res=res+";";
					}
					res=res+app.getPackageName()+"="+(app.hasVersion()?"1":"0");
				}
			}
		}catch (Exception ex){
			res="";
		}
		
		return res;
	}
	
	
	public void clearApps() {
		apps.clear();
		pendingApps.clear();
		
	}



	

}
