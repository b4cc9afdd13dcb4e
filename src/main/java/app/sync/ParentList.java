/*
 * Keeps the list of parent accounts linked to one child key, stored as JSON in the settings, and
 * defines the role bit flags used to grant or deny actions. The constructor loads the list, and
 * each setter writes it back through saveParents. Lookups that miss call DeviceApi.listParents for
 * this key. Static helpers test, set and clear bits in an int role.
 */
package app.sync;

import android.content.Context;

import com.pelrelio.sync.ParentData;

import app.common.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;

public class ParentList {
	
	/**
	 * Roles are bit sets. ROL_ADMIN is bit value 1, each ROL_CHANGE_ or ROL_PAUSE_ flag is one
	 * further bit, and ROL_NORMAL has no bits.
	 */
	public static final int ROL_NORMAL = 0;
	public static final int ROL_ADMIN = 1;
	
	public static final int ROL_CHANGE_LISTENTOME = 2;
	public static final int ROL_PAUSE_PLANNER = 4;
	public static final int ROL_CHANGE_MODEOFUSE = 8;
	
	public static final int ROL_CHANGE_APP = 16;
	public static final int ROL_CHANGE_PLANNER = 32;
	public static final int ROL_CHANGE_PERMISSIONS = 64;
	public static final int ROL_CHANGE_GEO = 128;
	public static final int ROL_CHANGE_CALL = 256;
	public static final int ROL_CHANGE_INTERNET = 512;
	public static final int ROL_CHANGE_ADVANCED = 32768;
	/**
	 * The low sixteen bits; deniedRol clears flags against this mask.
	 */
	public static final int ROL_MASK = 65535;
	
	/**
	 * Every action bit except ROL_ADMIN, 33790 in total.
	 */
	public static final int ROL_OTHER = ROL_CHANGE_LISTENTOME | ROL_PAUSE_PLANNER | ROL_CHANGE_MODEOFUSE | ROL_CHANGE_APP | ROL_CHANGE_PLANNER | ROL_CHANGE_PERMISSIONS | ROL_CHANGE_GEO |
			ROL_CHANGE_CALL | ROL_CHANGE_INTERNET | ROL_CHANGE_ADVANCED;
	
	public static boolean isAllow(int rol, int flag) {
		return (rol & flag) != 0;
	}
	
	public static boolean allowAdmin(int rol) {
		return isAllow(rol, ROL_ADMIN);
	}
	
	/**
	 * Admin passes every check. Pausing is also granted by the change-planner bit, so canAllow(32,
	 * ROL_PAUSE_PLANNER) is true although bit value 4 is clear.
	 */
	public static boolean canAllow(int rol, int flag) {
		if (allowAdmin(rol)) {
			return true;
		}
		boolean ret = isAllow(rol, flag);
		if (!ret && flag == ROL_PAUSE_PLANNER) {
			ret = isAllow(rol, ROL_CHANGE_PLANNER);
		}
		return ret;
	}
	
	public static int allowRol(int rol, int flag) {
		return (rol | flag);
	}
	
	/**
	 * For flags inside the mask, ROL_MASK - flag is the mask with those bits cleared, so
	 * deniedRol(37, 4) gives 37 & 65531 = 33. Bits above the mask are dropped as well.
	 */
	public static int deniedRol(int rol, int flag) {
		return (rol & (ROL_MASK - flag));
	}

	private SettingsStore prefs = null;
	private Context context;
	private ArrayList<ParentData> parents;
	private String key;
	
	public ParentList(Context context, String key) {
		this.context = context;
		this.key = key;
		this.prefs = SettingsStore.getInstance(context);		
		this.parents = new ArrayList<ParentData>();
		try {			
			String dataString = prefs.getListaPadresHijo(key);
		    // Only fields marked with Gson's Expose annotation are read, and saveParents writes
		    // with the same settings, so the round trip keeps the same fields. A null result or a
		    // parse failure leaves an empty list.
		    parents = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(dataString, new com.google.gson.reflect.TypeToken<ArrayList<ParentData>>(){}.getType());
		    if (parents == null) {
		    	parents = new ArrayList<ParentData>();
		    }
		}
	    catch (Exception e) {
	    	parents = new ArrayList<ParentData>();
	    }
	}
	/**
	 * Returns the live list, not a copy; changes made through it are not saved until a setter
	 * runs.
	 */
	public ArrayList<ParentData> getList() {
		return parents;
	}
	
	public ParentData getParent() {
		return this.getParentByUid(AuthManager.getUserEmail());
	}
	
	/**
	 * Looks a parent up by uid. A miss for the signed-in user returns a placeholder with admin 0,
	 * filled from the auth data and settings and not added to the list. A miss for any other uid
	 * returns null. Every miss also calls DeviceApi.listParents for this key.
	 */
	public ParentData getParentByUid(String uid) {
		for (ParentData p:parents) {
			if (p.uid.equals(uid)) {
				return p;
			}
		}		
		if (uid.equals(AuthManager.getUserEmail())) {
			ParentData p = new ParentData();
			p.uid		= AuthManager.getUserEmail();
			p.email 	= AuthManager.getUserId();
			p.name		= prefs.getPadreNombre();
			p.admin 	= 0;
			DeviceApi.listParents(this.context, this.key, null);
			return p;
		}
		DeviceApi.listParents(this.context, this.key, null);
		return null;
	}
	
	/**
	 * True when getParent returns a result and the list holds exactly one entry. Because getParent
	 * can return a placeholder that is not in the list, the count alone decides.
	 */
	public boolean isLastParent() {
		if (this.getParent() != null) {			
			return (parents.size() == 1);
		}
		return false;
	}
	
	public void setList(ArrayList<ParentData> ladatos) {
		parents.clear();
		for (ParentData p:ladatos) {
			parents.add(p);
		}
		this.saveParents();
	}
	
	/**
	 * Entries missing uid or email are skipped. A missing name becomes "" and a missing admin
	 * becomes 0.
	 */
	public void setListFromHasMap(ArrayList<HashMap<String,Object>> ladatos) {
		parents.clear();
		for (HashMap<String,Object> h:ladatos) {
			ParentData p = new ParentData();
			if ((h.get("uid") == null) || (h.get("email") == null)) {
				continue;
			}
			p.uid 	 = h.get("uid").toString();
			p.name	 = (h.get("name") != null) ? h.get("name").toString() : "";
			p.email  = h.get("email").toString();
			p.admin  = (h.get("admin") != null) ? ((Integer)h.get("admin")) : 0;
			
			parents.add(p);
		}
		this.saveParents();
	}
	
	/**
	 * Demo mode keeps a single admin entry that has only an email.
	 */
	public void setListDemo(String email) {
		parents.clear();
		ParentData p = new ParentData();
		p.uid = "";
		p.name = "";
		p.email = email;
		p.admin = 1;
		parents.add(p);
		this.saveParents();
	}
	
    private void saveParents() {
		String dataString = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(parents);
		prefs.setListaPadresHijo(key, dataString);
    }
    
}
