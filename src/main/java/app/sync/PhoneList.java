/*
 * Keeps the parent's list of child devices, stored as JSON in the settings, and tracks which
 * device is selected. The selection lives both in the settings and in the static SELECTED field,
 * and refreshSelected keeps it on a listed device after each load or change. removeDuplicates
 * keeps device numbers unique. Adding, replacing and selecting devices write the settings right
 * away.
 */
package app.sync;

import android.content.Context;

import com.pelrelio.sync.PhoneData;

import app.common.SettingsStore;

import java.util.ArrayList;

public class PhoneList {
	
	/**
	 * Shared by every instance; it mirrors the selected number in the settings and is "" when the
	 * list is empty.
	 */
	public static String SELECTED = "";
	
	private SettingsStore prefs = null;
	private Context context;
	private ArrayList<PhoneData> phones;
	
	public PhoneList(Context context) {
		this.context = context;		
		this.prefs = SettingsStore.getInstance(context);		
		this.phones = new ArrayList<PhoneData>();
		try {			
			String dataString = prefs.getArrayDispositivos();
		    // Duplicates and null numbers in the loaded list are removed in memory; the cleaned
		    // list is written back only on the next save.
		    phones = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(dataString, new com.google.gson.reflect.TypeToken<ArrayList<PhoneData>>(){}.getType());
		    if (phones == null) {
		    	phones = new ArrayList<PhoneData>();
		    }
		    else {
		    	removeDuplicates();
		    }
		}
	    catch (Exception e) {
	    	phones = new ArrayList<PhoneData>();
	    }
		this.refreshSelected();
	}
	
	public ArrayList<PhoneData> getList() {
		return (phones);
	}
	
	/**
	 * A new entry is created only when no entry has this number; for an existing entry the name is
	 * ignored. The list is then saved and the selection checked. Any exception skips the save
	 * silently.
	 */
	public void addDevice(String SNumber, String name) {
		// nos aseguramos de que no exista
		try {			
		  PhoneData device = null;
		  for (PhoneData p:phones) {
			  if (p.getSnumber().equals(SNumber)) {
				  device = p;
				  break;
			  }
		  }
		  if (device == null) {
			  device = new PhoneData(SNumber, name, 0, 2);
			  phones.add(device);
		  }
		  removeDuplicates();
		  
		  String dataString = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(phones);
		  prefs.setArrayDispositivos(dataString);
		  this.refreshSelected();
		}
		catch (Exception e) {				  
		}
	}
	
	/**
	 * Makes the list match ladatos: entries whose number is absent are removed, then each number
	 * is added if missing. Example: list [A, B] and ladatos [B, C] give [B, C], and if A was
	 * selected, the selection moves to B, the first entry. A number repeated in ladatos is added
	 * once.
	 */
	public void setDevices(ArrayList<String> ladatos) {
		this.removeDuplicates();
		int i = 0;
		while (i < phones.size()) {
			if (ladatos.indexOf(phones.get(i).getSnumber()) < 0) {
				phones.remove(i);
			}								
			else {
				i++;
			}
		}
		for (String numero:ladatos) {
			addDevice(numero, "");
		}
		String dataString = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(phones);
		prefs.setArrayDispositivos(dataString);
		this.refreshSelected();
	}
	
	public ArrayList<String> getDevices() {
		ArrayList<String> arreglo = new ArrayList<String>();
		for (PhoneData p:phones) {
			arreglo.add(p.getSnumber());
		}
		return arreglo;
	}
	
	/**
	 * Only a listed number can be selected. It is stored even when unchanged, but
	 * manager.checkAndNotify runs only when the selection actually changes. An unknown number
	 * returns false after the selection is checked again.
	 */
	public boolean selectDevice(String number) {
		try {
			ServiceManager manager = ServiceManager.getInstance(context);
			boolean cambio = false;
			for (PhoneData p:phones) {
				if (p.getSnumber().equals(number)) {
					cambio = !SELECTED.equals(number);
					prefs.setSNumberHijo(number);
					SELECTED = number;
					if ((manager != null) && (cambio)) {
						manager.checkAndNotify();
					}
					return (true);
				}
			}
			refreshSelected();
		}
		catch (Exception e) {			
		}
		return (false);
	}
	
	public boolean exists(String number) {
		for (PhoneData p:phones) {
			if (p.getSnumber().equals(number)) {
				return (true);
			}
		}
		return false;
	}
	
    /**
     * Returns the first device that has no child name in the settings of the given context, or ""
     * when every device has one.
     */
    public String requestInitDevice(Context context) {
		SettingsStore prefs2 = SettingsStore.getInstance(context);		
		for (PhoneData d:phones) {
			String number = d.getSnumber();
			if (prefs2.getHijoNombre(number).equals("")) {
				return number;
			}
		}
		return "";
    }
	public boolean isEmpty() {
		return (phones.size() == 0);
	}
	
	public boolean onlyOne() {
		return (phones.size() == 1);
	}

	public boolean moreThanOne() {
		return (phones.size() > 1);
	}

	public PhoneData getDevice(String SNumber) {
		for (PhoneData p:phones) {
			if (p.getSnumber().equals(SNumber)) {
				return (p);
			}
		}
		return null;
	}
	
	/**
	 * Keeps the stored selection while it is still listed; otherwise selects the first device, or
	 * clears to "" when the list is empty. The settings are written only in those last two cases.
	 */
	private void refreshSelected() {
		String selected = this.prefs.getSNumberHijo();
		if (phones.size() > 0) {
			boolean found = false;
			for (PhoneData p:phones) {
				if (p.getSnumber().equals(selected)) {
					found = true;
					SELECTED = selected;
					break;
				}
			}
			if (!found) {
				selected = phones.get(0).getSnumber();
				prefs.setSNumberHijo(selected);
				SELECTED = selected;
			}
		}
		else {
			prefs.setSNumberHijo("");
			SELECTED = "";
		}		
	}
	
	/**
	 * Keeps the first entry of each number and drops later copies and entries with a null number.
	 * Example: [A, B, A, null, B] becomes [A, B].
	 */
	private boolean removeDuplicates() {
		boolean cambio = false;
		try {
			int i = 0;
			while (i < phones.size()) {
				String numero = phones.get(i).getSnumber();
		    	if (numero == null) {
		    		phones.remove(i);
		    		continue;
		    	}
		    	i++;
				int k = i;
				while (k < phones.size()) {			
					String numero2 = phones.get(k).getSnumber();
					if ((numero2 == null) || (numero2.equals(numero))) {
						phones.remove(k);
						cambio = true;
					}
					else {
						k++;
					}
				}		
			}
		}
		catch (Exception e) {
		}
		return cambio;
	}

}
