/*
 * Persists the app's settings and per-child state in one private SharedPreferences file named
 * "interface", behind a single shared instance obtained through getInstance. Nearly every method
 * is a one-line getter or setter on a fixed key; keys tied to a child or device are built by
 * appending the caller's user string to a fixed prefix, so each user gets its own value under the
 * same prefix. Lists are kept either as caller-built strings or, for settings categories and the
 * planner list, as ObjectCodec text that is written only when it changes. clearSession wipes every
 * key plus the chat database and photo cache, and forwardCalls relays call lists to one static
 * CallsListener.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrelio.parent.calls.DataCall;

import app.chat.PhotoCache;
import app.data.ChatDatabase;
import app.sync.LocalizedName;
import app.ui.ObjectCodec;
import menu.CallsListener;

import java.util.ArrayList;

/**
 * Obtain instances only through getInstance; the private constructor leaves mPrefs null, and only
 * initPreferences fills it, so every accessor depends on that call having run first.
 */
public class SettingsStore {

	/**
	 * Created lazily by the first getInstance call and then reused by every later call for the
	 * life of the process.
	 */
	private static SettingsStore instance = null;
	/**
	 * Static, so it is shared by every caller and replaced by whichever context was last passed to
	 * initPreferences; clearSession uses it to reach the chat database.
	 */
	private static Context context = null;
	/**
	 * Handle to the "interface" preferences file; null until initPreferences runs, so any accessor
	 * reached before that would throw NullPointerException.
	 */
	private SharedPreferences mPrefs = null;

	/**
	 * Every call, not only the first, reruns initPreferences with the given context, so the static
	 * context and mPrefs always reflect the most recent caller; for contexts of the same app the
	 * file opened is the same, so stored values read the same either way.
	 */
	public static SettingsStore getInstance(Context aCtx) {
		if (instance == null)
			instance = new SettingsStore();
        instance.initPreferences(aCtx);
		return instance;
	}

	private SettingsStore() {
	}

	/**
	 * Returns the static context last given to initPreferences, or null if it has never run.
	 */
	public Context getContext() {
		return context;
	}

    /**
     * Public so an existing instance can be rebound to a new context; it stores the context before
     * opening the file because the next line reads it back through getContext. MODE_PRIVATE keeps
     * the file readable only by this app.
     */
    public void initPreferences(Context aCtx) {
        context = aCtx;
        mPrefs = getContext().getSharedPreferences("interface", Context.MODE_PRIVATE);
    }

	// POST LOGIN
	//===========================================================================
	public String getHijoUid(String aUser) {
		// Keys are the prefix plus the user string as given, so user "abc" reads key "hijouidabc";
		// a null user becomes the text "null" by Java string concatenation. An unset key returns
		// the empty string.
		return mPrefs.getString("hijouid" + aUser, "");
	}

	public void setHijoUid(String aUser, String aUid) {
		// apply() updates the in-memory values at once and writes the file in the background, so a
		// getter called right after sees the new value; each setter is its own edit, so several
		// setters in a row are not written as one unit.
		mPrefs.edit().putString("hijouid" + aUser, aUid).apply();
	}

	public void setHijoUidReverse(String aUser, String aUid) {
		// Uses its own prefix, distinct from setHijoUid, so the two values stored for the same
		// user never overwrite each other.
		mPrefs.edit().putString("hijouidreverse" + aUser, aUid).apply();
	}

	public String getHijoUidReverse(String aUser) {
		return mPrefs.getString("hijouidreverse" + aUser, "");
	}

	public void setSNumberHijo(String aSNumber) {
		mPrefs.edit().putString("snumberhijo", aSNumber).apply();
	}

	public String getSNumberHijo() {
		// Falls back to this fixed literal, not an empty string, when nothing has been stored;
		// callers cannot tell that fallback apart from a stored value with the same text.
		return mPrefs.getString("snumberhijo", "x00000000000000000000000000000001");
	}

	public String getTlfno(String aUser) {
		return mPrefs.getString("tlfno" + aUser, "");
	}

	public void setTlfno(String aUser, String aTlfNo) {
		mPrefs.edit().putString("tlfno" + aUser, aTlfNo).apply();
	}

	public void setCorreo1(String aUser, String aPutCorreo1) {
		mPrefs.edit().putString("correo1" + aUser, aPutCorreo1).apply();
	}

	public String getCorreo1(String aUser) {
		return mPrefs.getString("correo1" + aUser, "");
	}

	public void setCorreo2(String aUser, String aPutCorreo2) {
		mPrefs.edit().putString("correo2" + aUser, aPutCorreo2).apply();
	}

	public String getCorreo2(String aUser) {
		return mPrefs.getString("correo2" + aUser, "");
	}

	public void setCorreo3(String aUser, String aPutCorreo3) {
		mPrefs.edit().putString("correo3" + aUser, aPutCorreo3).apply();
	}

	public String getCorreo3(String aUser) {
		return mPrefs.getString("correo3" + aUser, "");
	}

	public int getLauncherVersionVv(String aUser) {
		// Reads 0 when unset. Each prefix must keep one value type, because reading a key with a
		// getter of another type than the one it was written with makes SharedPreferences throw
		// ClassCastException.
		return mPrefs.getInt("launcherversionvv" + aUser, 0);
	}

	public void setLauncherVersionVv(String aUser, int aLauncherVersionVv) {
		mPrefs.edit().putInt("launcherversionvv" + aUser, aLauncherVersionVv).apply();
	}

	public String getPin() {
		// Not keyed by user: one PIN serves the whole app, and "0000" comes back until setPin
		// stores another.
		return mPrefs.getString("pin", "0000");
	}

	/**
	 * The argument is the PIN as typed; it is trimmed so surrounding spaces do not matter, e.g.
	 * with stored PIN "1234" the input " 1234 " becomes "1234" and matches. A null argument throws
	 * at trim.
	 */
	public boolean checkPin(String aUser) {
		aUser = aUser.trim();
		boolean sameit = false;
		// In demo mode the comparison uses the "demopin" key instead of "pin", so the regular PIN
		// then matches only if it equals the demo PIN.
		if((isDemo() ? getDemoPin() : getPin()).equals(aUser))
			sameit = true;
		return sameit;
	}

	public void setPin(String aPin) {
		mPrefs.edit().putString("pin", aPin).apply();
	}

    public String getAvatarPadre() {
        // Parent values such as this avatar and name use fixed keys with no user suffix, so a
        // single copy is shared across all users.
        return mPrefs.getString("avatarpadre", "");
    }

    public void setAvatarPadre(String aAvatarPadre) {
        mPrefs.edit().putString("avatarpadre", aAvatarPadre).apply();
    }

	public String getAvatarHijo() {
		return mPrefs.getString("avatarhijo", "");
	}

	public void setAvatarHijo(String aAvatarHijo) {
		mPrefs.edit().putString("avatarhijo", aAvatarHijo).apply();
	}

	public String getPadreNombre() {
		return mPrefs.getString("padrenombre", "");
	}

	public void setPadreNombre(String aPadreNombre) {
		mPrefs.edit().putString("padrenombre", aPadreNombre).apply();
	}

	public String getHijoNombre(String aUser) {
		// Child name is per user; the same user string must be passed to the setter and getter to
		// reach one key.
		return mPrefs.getString("hijonombre" + aUser, "");
	}

	public void setHijoNombre(String aUser, String aHijoNombre) {
		mPrefs.edit().putString("hijonombre" + aUser, aHijoNombre).apply();
	}

	public String getHijoNotif(String aUser) {
		return mPrefs.getString("hijonotif" + aUser, "");
	}

	public void setHijoNotif(String aUser, String aHijoNotif) {
		mPrefs.edit().putString("hijonotif" + aUser, aHijoNotif).apply();
	}

	public String getListaPadresHijo(String aUser) {
		return mPrefs.getString("listapadreshijo" + aUser, "");
	}

	public void setListaPadresHijo(String aUser, String aListaPadreHijo) {
		mPrefs.edit().putString("listapadreshijo" + aUser, aListaPadreHijo).apply();
	}

	public void setTlfnoParentNew(String aUser, String aTlfno) {
		mPrefs.edit().putString("tlfnoparentnew" + aUser, aTlfno).apply();
	}

	public String getTlfnoParentNew(String aUser) {
		return mPrefs.getString("tlfnoparentnew" + aUser, "");
	}

    public long getHijoNotifUltima(String aUser) {
        // Stored with putLong and read with getLong, reading 0 when nothing has been recorded;
        // switching either side to int would break reads of existing values.
        return mPrefs.getLong("hijonotifultima" + aUser, 0);
    }

    public void setHijoNotifUltima(String aUser, long aHijoNotifUltima) {
        mPrefs.edit().putLong("hijonotifultima" + aUser, aHijoNotifUltima).apply();
    }

    /**
     * Serializes the list and compares the text with what is stored, writing and returning true
     * only when they differ. When nothing is stored the comparison runs against the serialized
     * empty list, so passing an empty list the first time returns false and writes nothing. Any
     * exception from serializing or reading is swallowed and reported as false, the same as no
     * change.
     */
    public boolean updateSettingsCategories(ArrayList<LocalizedName> aSettingsCategories) {
        try {
            String currentCategories = ObjectCodec.serialize(aSettingsCategories);
            // Equality is by serialized text, so two lists count as unchanged only if ObjectCodec
            // renders them identically.
            if (!currentCategories.equals(mPrefs.getString("arraysettingscategories", ObjectCodec.serialize(this.emptySettingsCategories())))) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("arraysettingscategories", currentCategories);
                editor.apply();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Reads the stored text, or the serialized empty list when unset, and passes an empty list as
     * ObjectCodec's second argument. A null result, a result that is not an ArrayList, or any
     * thrown exception all end in a fresh empty list, so callers always get a non-null list.
     */
    public ArrayList<LocalizedName> getSettingsCategories() {
        try {
            ArrayList<LocalizedName> ret = (ArrayList<LocalizedName>) ObjectCodec.deserialize(mPrefs.getString("arraysettingscategories", ObjectCodec.serialize(this.emptySettingsCategories())), this.emptySettingsCategories());
            if (ret != null)
                return ret;
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }

    /**
     * Returns a new list on every call, so no caller can alter a default that another call relies
     * on.
     */
    public ArrayList<LocalizedName> emptySettingsCategories() {
        return new ArrayList<>();
    }

    public void setGeoArray(String aUser, String aArray) {
		mPrefs.edit().putString("geoarray" + aUser, aArray).apply();
	}

	public String getGeoArray(String aUser) {
		// Geo data is kept as one opaque string per user; this class does not parse it.
		return mPrefs.getString("geoarray" + aUser, "");
	}

	public void setGeoCheck(String aUser, int aCheck) {
		mPrefs.edit().putInt("geocheck" + aUser, aCheck).apply();
	}

	public int getGeoCheck(String aUser) {
		// Reads 0 when unset for the user.
		return mPrefs.getInt("geocheck" + aUser, 0);
	}

	public void setConectado(String aUser, boolean aConect) {
		mPrefs.edit().putBoolean("conectado" + aUser, aConect).apply();
	}

	public boolean isConectado(String aUser) {
		// Booleans in this group read false when unset, so a user counts as not connected until
		// true is stored.
		return mPrefs.getBoolean("conectado" + aUser, false);
	}

	public void setExisteChat(String aUserId, boolean aExisteChat) {
		// Keyed by user id; absent keys read as false, so a chat, compass or nav entry counts as
		// absent until set true.
		mPrefs.edit().putBoolean("existechat" + aUserId, aExisteChat).apply();
	}

	public boolean isExisteChat(String aUserId) {
		return mPrefs.getBoolean("existechat" + aUserId, false);
	}

	public void setExisteCompass(String aUserId, boolean aExisteCompass) {
		mPrefs.edit().putBoolean("existecompass" + aUserId, aExisteCompass).apply();
	}

	public boolean isExisteCompass(String aUserId) {
		return mPrefs.getBoolean("existecompass" + aUserId, false);
	}

	public void setExisteNav(String aUserId, boolean aExisteNav) {
		mPrefs.edit().putBoolean("existenav" + aUserId, aExisteNav).apply();
	}

	public boolean isExisteNav(String aUserId) {
		return mPrefs.getBoolean("existenav" + aUserId, false);
	}
    //===========================================================================

    // GENFRAG
    //===========================================================================
    public String getDiffHorano(String aUser) {
        // Defaults to "@@" rather than the empty string when unset, so a caller that checks only
        // for empty will not detect an unset value.
        return mPrefs.getString("diffhorano" + aUser, "@@");
    }

    public void setDiffHorano(String aUser, String aDiffHorano) {
        mPrefs.edit().putString("diffhorano" + aUser, aDiffHorano).apply();
    }

    public void setAccountName(String aAccountName) {
        // Global key: one account name, not per user.
        mPrefs.edit().putString("accountname", aAccountName).apply();
    }

    public String getAccountName() {
        return mPrefs.getString("accountname", "");
    }

    public void setBt(String aUser, int aBt) {
        mPrefs.edit().putInt("bt" + aUser, aBt).apply();
    }

    public int getBt(String aUser) {
        // These per-user int switches (bt, webcam, ajustes, sininternet and the call and USB ones
        // below) read 1 when never set, while the blacklist and whitelist ones further down read
        // 0.
        return mPrefs.getInt("bt" + aUser, 1);
    }

    public void setWebcam(String aUser, int aWebcam) {
        mPrefs.edit().putInt("webcam" + aUser, aWebcam).apply();
    }

    public int getWebcam(String aUser) {
        return mPrefs.getInt("webcam" + aUser, 1);
    }

    public void setAjustes(String aUser, int aAjustes) {
        mPrefs.edit().putInt("ajustes" + aUser, aAjustes).apply();
    }

    public int getAjustes(String aUser) {
        return mPrefs.getInt("ajustes" + aUser, 1);
    }

    public void setSinInternet(String aUser, int aInternet) {
        mPrefs.edit().putInt("sininternet" + aUser, aInternet).apply();
    }

    public int getSinInternet(String aUser) {
        return mPrefs.getInt("sininternet" + aUser, 1);
    }

    public void setApagar(int aApagar) {
        // apagar, reiniciar and contestame are global ints shared by every user.
        mPrefs.edit().putInt("apagar", aApagar).apply();
    }

    public void setReiniciar(int aReiniciar) {
        mPrefs.edit().putInt("reiniciar", aReiniciar).apply();
    }

    public void setContestame(int aReiniciar) {
        // Stores its argument under "contestame"; the parameter name has no effect on which key is
        // written.
        mPrefs.edit().putInt("contestame", aReiniciar).apply();
    }

    public void setPermitirLlamadasEnt(String aUser, int aInternet) {
        mPrefs.edit().putInt("permitirllamadasent" + aUser, aInternet).apply();
    }

    public int getPermitirLlamadasEnt(String aUser) {
        return mPrefs.getInt("permitirllamadasent" + aUser, 1);
    }

    public void setPermitirLlamadasSal(String aUser, int aInternet) {
        mPrefs.edit().putInt("permitirllamadassal" + aUser, aInternet).apply();
    }

    public int getPermitirLlamadasSal(String aUser) {
        return mPrefs.getInt("permitirllamadassal" + aUser, 1);
    }

    public void setUsbPc(String aUser, int aInternet) {
        mPrefs.edit().putInt("usbpc" + aUser, aInternet).apply();
    }

    public int getUsbPc(String aUser) {
        return mPrefs.getInt("usbpc" + aUser, 1);
    }

    public void setBloqueoBlacklistEnt(String aUser, int aBloqueoBlacklist) {
        // Blacklist and whitelist switches read 0 when unset, unlike the neighbouring switches
        // that read 1.
        mPrefs.edit().putInt("bloqueoblacklistent" + aUser, aBloqueoBlacklist).apply();
    }

    public int getBloqueoBlacklistEnt(String aUser) {
        return mPrefs.getInt("bloqueoblacklistent" + aUser, 0);
    }

    public void setBloqueoBlacklistSal(String aUser, int aBloqueoBlacklist) {
        mPrefs.edit().putInt("bloqueoblacklistsal" + aUser, aBloqueoBlacklist).apply();
    }

    public int getBloqueoBlacklistSal(String aUser) {
        return mPrefs.getInt("bloqueoblacklistsal" + aUser, 0);
    }

    public void setBloqueWhitelistEnt(String aUser, int aBloquewhitelist) {
        mPrefs.edit().putInt("bloquewhitelistent" + aUser, aBloquewhitelist).apply();
    }

    public int getBloqueWhitelistEnt(String aUser) {
        return mPrefs.getInt("bloquewhitelistent" + aUser, 0);
    }

    public void setBloqueWhitelistSal(String aUser, int aBloquewhitelist) {
        mPrefs.edit().putInt("bloquewhitelistsal" + aUser, aBloquewhitelist).apply();
    }

    public int getBloqueWhitelistSal(String aUser) {
        return mPrefs.getInt("bloquewhitelistsal" + aUser, 0);
    }

    public ArrayList<String> emptyStringList() {
        // New list per call; serves as both the serialized default and the second ObjectCodec
        // argument for the planner list.
        return new ArrayList<String>();
    }

    public void setGestionarZonas(int aGest) {
        // Global int, reading 0 when unset.
        mPrefs.edit().putInt("gestionarzonas", aGest).apply();
    }

    public int getGestionarZonas() {
        return mPrefs.getInt("gestionarzonas", 0);
    }

    public void setPorHorario(String aUser, int aHorario) {
        mPrefs.edit().putInt("porhorario" + aUser, aHorario).apply();
    }

    public void setArrayDispositivos(String aArrayDisp) {
        // Device list is stored as one caller-formatted string under a global key rather than per
        // user; this class does not parse it.
        mPrefs.edit().putString("arraydispositivos", aArrayDisp).apply();
    }

    public String getArrayDispositivos() {
        return mPrefs.getString("arraydispositivos", "");
    }

    public void setArrayBlacklist(String aUser, String aArrayBlacklist) {
        // The block and allow lists below are opaque strings per user; their format is set
        // entirely by the code that writes and reads them.
        mPrefs.edit().putString("arrayblacklist" + aUser, aArrayBlacklist).apply();
    }

    public String getArrayBlacklist(String aUser) {
        return mPrefs.getString("arrayblacklist" + aUser, "");
    }


    public void setArrayWhitelist(String aUser, String aArrayWhitelist) {
        mPrefs.edit().putString("arraywhitelist" + aUser, aArrayWhitelist).apply();
    }

    public String getArrayWhitelist(String aUser) {
        return mPrefs.getString("arraywhitelist" + aUser, "");
    }

    public void setArrayUrlList(String aUser, String aArrayUrlList) {
        mPrefs.edit().putString("arrayurllist" + aUser, aArrayUrlList).apply();
    }

    public String getArrayUrlList(String aUser) {
        return mPrefs.getString("arrayurllist" + aUser, "");
    }

    public void setArrayWordList(String aUser, String aArrayWordList) {
        mPrefs.edit().putString("arraywordlist" + aUser, aArrayWordList).apply();
    }

    public String getArrayWordList(String aUser) {
        return mPrefs.getString("arraywordlist" + aUser, "");
    }

    public void setArrayLlamadas(String aUser, String aArrayLlamadas) {
        // Reads the empty string when no list has been stored for the user.
        mPrefs.edit().putString("arrayllamadas" + aUser, aArrayLlamadas).apply();
    }

    public String getArrayLlamadas(String aUser) {
        return mPrefs.getString("arrayllamadas" + aUser, "");
    }

    public void setArrayLlamadasBlancasEnt(String aUser, String aArrayLlamadas) {
        // The Ent and Sal variants of the Blancas and Negras call lists live under four separate
        // prefixes per user, so writing one never changes another.
        mPrefs.edit().putString("arrayllamadasblancasent" + aUser, aArrayLlamadas).apply();
    }

    public String getArrayLlamadasBlancasEnt(String aUser) {
        return mPrefs.getString("arrayllamadasblancasent" + aUser, "");
    }

    public void setArrayLlamadasBlancasSal(String aUser, String aArrayLlamadas) {
        mPrefs.edit().putString("arrayllamadasblancassal" + aUser, aArrayLlamadas).apply();
    }

    public String getArrayLlamadasBlancasSal(String aUser) {
        return mPrefs.getString("arrayllamadasblancassal" + aUser, "");
    }

    public void setArrayLlamadasNegrasEnt(String aUser, String aArrayLlamadas) {
        mPrefs.edit().putString("arrayllamadasnegrasent" + aUser, aArrayLlamadas).apply();
    }

    public String getArrayLlamadasNegrasEnt(String aUser) {
        return mPrefs.getString("arrayllamadasnegrasent" + aUser, "");
    }

    public void setArrayLlamadasNegrasSal(String aUser, String aArrayLlamadas) {
        mPrefs.edit().putString("arrayllamadasnegrassal" + aUser, aArrayLlamadas).apply();
    }

    public String getArrayLlamadasNegrasSal(String aUser) {
        return mPrefs.getString("arrayllamadasnegrassal" + aUser, "");
    }

    public void setArrayTodasApps(String aUser, String aArrayTodasApps) {
        mPrefs.edit().putString("arraytodasapps" + aUser, aArrayTodasApps).apply();
    }

    public String getArrayTodasApps(String aUser) {
        return mPrefs.getString("arraytodasapps" + aUser, "");
    }

    public void setArrayCategories(String aUser, String aArrayCategories) {
        mPrefs.edit().putString("arraycategories" + aUser, aArrayCategories).apply();
    }

    public String getArrayCategories(String aUser) {
        return mPrefs.getString("arraycategories" + aUser, "");
    }

    public void setConfSaveApps(String aUser, String aArrayTodoHist) {
        // Stored under "confsaveapps" regardless of the parameter's name; reads the empty string
        // when unset.
        mPrefs.edit().putString("confsaveapps" + aUser, aArrayTodoHist).apply();
    }

    public String getConfSaveApps(String aUser) {
        return mPrefs.getString("confsaveapps" + aUser, "");
    }

    public void setArrayTodoHist(String aUser, String aArrayTodoHist) {
        mPrefs.edit().putString("arraytodohist" + aUser, aArrayTodoHist).apply();
    }

    public String getArrayTodoHist(String aUser) {
        return mPrefs.getString("arraytodohist" + aUser, "");
    }

    public void setVolumen(String aUser, int aVolumen) {
        mPrefs.edit().putInt("volumen" + aUser, aVolumen).apply();
    }

    public int getVolumen(String aUser) {
        // Returns -1 until a volume is stored for the user, a different fallback from the 0 or 1
        // used by most int getters here.
        return mPrefs.getInt("volumen" + aUser, -1);
    }

    public void setModoRecentlyInstalled(String aUser, int index, int aModoTodo) {
        // The key joins prefix, user, an underscore and the index, e.g. user "abc" with index 2
        // gives "modorecentylyinstalledabc_2"; the underscore keeps user "a1" index 2 ("a1_2")
        // apart from user "a" index 12 ("a_12"). The key text must stay exactly as written, since
        // stored values are found only by it.
        mPrefs.edit().putInt("modorecentylyinstalled" + aUser + "_" + index, aModoTodo).apply();
    }

    public int getModoRecentlyInstalled(String aUser, int index) {
        // Reads 1 for any user and index pair never written.
        return mPrefs.getInt("modorecentylyinstalled" + aUser + "_" + index, 1);
    }

    public void setActiModoAvion(String aUser, int aModoTodo) {
        mPrefs.edit().putInt("actimodoavion" + aUser, aModoTodo).apply();
    }

    public int getActiModoAvion(String aUser) {
        return mPrefs.getInt("actimodoavion" + aUser, 0);
    }

    public void setModoTodo(String aUser, int aModoTodo) {
        mPrefs.edit().putInt("modotodo" + aUser, aModoTodo).apply();
    }

    public int getModoTodo(String aUser) {
        // Reads 1 when unset for the user.
        return mPrefs.getInt("modotodo" + aUser, 1);
    }

    public void setPermitirTodoSal(String aUser, int aPermitirTodo) {
        mPrefs.edit().putInt("permitirtodosal" + aUser, aPermitirTodo).apply();
    }

    public void setPermitirTodoInt(String aUser, int aPermitirTodo) {
        mPrefs.edit().putInt("permitirtodoint" + aUser, aPermitirTodo).apply();
    }

    /**
     * PermitirTodo defaults differ by suffix: Int reads 1 when unset, while Sal and Ent read 0.
     */
    public int getPermitirTodoInt(String aUser) {
        return mPrefs.getInt("permitirtodoint" + aUser, 1);
    }

    public int getPermitirTodoSal(String aUser) {
        return mPrefs.getInt("permitirtodosal" + aUser, 0);
    }

    public void setPermitirTodoEnt(String aUser, int aPermitirTodo) {
        mPrefs.edit().putInt("permitirtodoent" + aUser, aPermitirTodo).apply();
    }

    public int getPermitirTodoEnt(String aUser) {
        return mPrefs.getInt("permitirtodoent" + aUser, 0);
    }

    public void setNuncaPermitido(String aUser, int aNuncaPermitido) {
        // Per-user int, written under its own prefix so it never overlaps the "siemprepermitido"
        // key.
        mPrefs.edit().putInt("nuncapermitido" + aUser, aNuncaPermitido).apply();
    }


    public void setSiemprePermitido(String aUser, int aSiemprePermitido) {
        mPrefs.edit().putInt("siemprepermitido" + aUser, aSiemprePermitido).apply();
    }


    public void setLlamadasCheckServer(int aCheck) {
        mPrefs.edit().putInt("llamadascheckserver", aCheck).apply();
    }

    public int getLlamadasCheckServer() {
        // Returns 7 until setLlamadasCheckServer stores a value; the number is passed back as
        // stored, without interpretation here.
        return mPrefs.getInt("llamadascheckserver", 7);
    }

    /** Base URL of the calls-configuration server (get_calls_config.php, set_calls_config.php). */
    public void setCallsServerUrl(String aUrl) {
        mPrefs.edit().putString("callsserverurl", aUrl).apply();
    }

    /**
     * Returns the stored base URL exactly as set, with no trailing slash added; until
     * setCallsServerUrl runs the built-in default is returned, and clearSession removes any stored
     * URL so the default comes back.
     */
    public String getCallsServerUrl() {
        return mPrefs.getString("callsserverurl", "http://127.0.0.1:8080/parentalcontrol/");
    }

    public int getConfigCheckServer() {
        // Returns 7 whenever the key is unset, including right after clearSession.
        return mPrefs.getInt("configcheckserver", 7);
    }
    //===========================================================================

	// GENFRAG - KISA
	//===========================================================================
	public void setEscuchaFin(String aUser, String aEscuchaFin) {
		// Listening end and start are stored as strings per user, as given; reads the empty string
		// when unset.
		mPrefs.edit().putString("escuchafin" + aUser, aEscuchaFin).apply();
	}

	public String getEscuchaFin(String aUser) {
		return mPrefs.getString("escuchafin" + aUser, "");
	}

	public void setEscuchaInicio(String aUser, String aEscuchaInicio) {
		mPrefs.edit().putString("escuchainicio" + aUser, aEscuchaInicio).apply();
	}

	public String getEscuchaInicio(String aUser) {
		return mPrefs.getString("escuchainicio" + aUser, "");
	}

	public void setEscuchaVal(String aUser, int aEscuchaVal) {
		mPrefs.edit().putInt("escuchaval" + aUser, aEscuchaVal).apply();
	}

	public int getEscuchaVal(String aUser) {
		// Reads 0 when unset for the user.
		return mPrefs.getInt("escuchaval" + aUser, 0);
	}

	public int getTiempoEscuch() {
		// Global value that reads 30 when unset.
		return mPrefs.getInt("tiempoescuch", 30);
	}

	public void setDemo(boolean aDemo) {
		// Demo flag read by checkPin; changing it switches which PIN key is compared without
		// touching either stored PIN.
		mPrefs.edit().putBoolean("isdemo", aDemo).apply();
	}

	public boolean isDemo() {
		return mPrefs.getBoolean("isdemo", false);
	}

	public void setDemoPin(String aDemoPin) {
		mPrefs.edit().putString("demopin", aDemoPin).apply();
	}

	public String getDemoPin() {
		// Demo PIN, email and number are global string keys that read the empty string when unset.
		return mPrefs.getString("demopin", "");
	}

	public String getDemoEmail() {
		return mPrefs.getString("demoemail", "");
	}

	public String getDemoSNumber() {
		return mPrefs.getString("demosnumber", "");
	}

	public void setTlfnoEmergencias(String aUser, String aTlfno1) {
		// Emergency number per user, read back as the empty string until set.
		mPrefs.edit().putString("tlfnoemergencias" + aUser, aTlfno1).apply();
	}

	public String getTlfnoEmergencias(String aUser) {
		return mPrefs.getString("tlfnoemergencias" + aUser, "");
	}

	public void setAhablar(int aAhablar) {
		// These global int setters (ahablar, alavardientes, ajugar and the rest) each write one
		// key with its own apply.
		mPrefs.edit().putInt("ahablar", aAhablar).apply();
	}

	public void setAlaVardientes(int aAlavardientes) {
		mPrefs.edit().putInt("alavardientes", aAlavardientes).apply();
	}

	public void setZonasSegurasCheck(int aZ1) {
		mPrefs.edit().putInt("zonassegurascheck", aZ1).apply();
	}

	public int getZonasSegurasCheck() {
		// Reads 7 when unset.
		return mPrefs.getInt("zonassegurascheck", 7);
	}

	public void setAjugar(int aAjugar) {
		mPrefs.edit().putInt("ajugar", aAjugar).apply();
	}

	public void setAestudiar(int aAestudiar) {
		mPrefs.edit().putInt("aestudiar", aAestudiar).apply();
	}

	public void setAbanarse(int aAbanar) {
		mPrefs.edit().putInt("abanarse", aAbanar).apply();
	}

	public void setAdormir(int aAdormir) {
		mPrefs.edit().putInt("adormir", aAdormir).apply();
	}

	public void setAcenar(int aAcenar) {
		mPrefs.edit().putInt("acenar", aAcenar).apply();
	}

	public void setPausar(int aPausar) {
		mPrefs.edit().putInt("pausar", aPausar).apply();
	}

	public void setAlmaExt(String aUser, int aAlma) {
		mPrefs.edit().putInt("almaext" + aUser, aAlma).apply();
	}

	public int getAlmaExt(String aUser) {
		// Per-user int that reads 1 when unset.
		return mPrefs.getInt("almaext" + aUser, 1);
	}

	public int getSosCheck() {
		return mPrefs.getInt("soscheck", 7);
	}

	public void setFechaFinalZona(String aGSonFechaFinal) {
		// Zone end date and selected zone are global strings, stored as given without parsing.
		mPrefs.edit().putString("fechafinalzona", aGSonFechaFinal).apply();
	}

	public String getFechaFinalZona() {
		return mPrefs.getString("fechafinalzona", "");
	}

	public void setZonaSelec(String aGSonZonaSelec) {
		mPrefs.edit().putString("zonaselec", aGSonZonaSelec).apply();
	}

	public String getZonaSelec() {
		return mPrefs.getString("zonaselec", "");
	}

	public void setCompassActivado(String aUser, boolean aCompassActivado) {
		mPrefs.edit().putBoolean("compassactivado" + aUser, aCompassActivado).apply();
	}

	public boolean isCompassActivado(String aUser) {
		// Reads false for a user until true is stored.
		return mPrefs.getBoolean("compassactivado" + aUser, false);
	}

	public int getMp(String aUser) {
		// Stored per user under "mp" plus the user string, reading 1 when unset.
		return mPrefs.getInt("mp" + aUser, 1);
	}

	public void setMp(String aUser, int aMp) {
		mPrefs.edit().putInt("mp" + aUser, aMp).apply();
	}

	public int getModoSusoCheck() {
		// The check getters in this block all read 7 when their key is unset.
		return mPrefs.getInt("modosusocheck", 7);
	}

	public int getAjustesAvanCheck() {
		return mPrefs.getInt("ajustesavancheck", 7);
	}

	public int getGestSitiosCheck() {
		return mPrefs.getInt("gestsitioscheck", 7);
	}

	public int getInternetFilterCheck() {
		return mPrefs.getInt("internetfiltercheck", 7);
	}

	public int getBrujulaCheck() {
		return mPrefs.getInt("brujulacheck", 7);
	}

	public int getLlamadasBlancasEnt() {
		// Reads 8 when unset, the same fallback as the inicio getters below.
		return mPrefs.getInt("llamadasblancasent", 8);
	}

	public void setInicioEstudioApps(int aEstudioAppsNum) {
		// Global int; paired with getInicioEstudioApps, which reads 8 when unset.
		mPrefs.edit().putInt("inicioestudioapps", aEstudioAppsNum).apply();
	}

	public int getInicioEstudioApps() {
		return mPrefs.getInt("inicioestudioapps", 8);
	}

	public void setInicioJuegosApps(int aJuegosAppsNum) {
		mPrefs.edit().putInt("iniciojuegosapps", aJuegosAppsNum).apply();
	}

	public int getInicioJuegosApps() {
		return mPrefs.getInt("iniciojuegosapps", 8);
	}

	public void setInicioReproductorApps(int aReproductorAppsNum) {
		mPrefs.edit().putInt("inicioreproductorapps", aReproductorAppsNum).apply();
	}

	public void setInicioTodasApps(int aTodasAppsNum) {
		mPrefs.edit().putInt("iniciotodasapps", aTodasAppsNum).apply();
	}

	public int getInicioGestZonas() {
		return mPrefs.getInt("iniciogestzonas", 8);
	}

	public void setInicioGestZonas(int aInicioGestZonas) {
		mPrefs.edit().putInt("iniciogestzonas", aInicioGestZonas).apply();
	}

	public int getInicioGestZonasList() {
		return mPrefs.getInt("iniciogestzonaslist", 8);
	}

	public void setInicioGestZonasList(int aIniciogestzonaslist) {
		mPrefs.edit().putInt("iniciogestzonaslist", aIniciogestzonaslist).apply();
	}

	public boolean isDisqueteLlamadasEnt() {
		// Disquete flags are booleans that read false until set; the HazmeCaso, Horario,
		// FiltroInt, Conf and ConfInternet ones are per user, and the rest are global.
		return mPrefs.getBoolean("disquetellamadasent", false);
	}

	public void setDisqueteLlamadasEnt(boolean aDisqueteLlamadasEnt2) {
		mPrefs.edit().putBoolean("disquetellamadasent", aDisqueteLlamadasEnt2).apply();
	}

	public boolean isDisqueteConfLlamadas() {
		return mPrefs.getBoolean("disqueteconfllamadas", false);
	}

	public void setDisqueteConfLlamadas(boolean aDisqueteConfLLamadas) {
		mPrefs.edit().putBoolean("disqueteconfllamadas", aDisqueteConfLLamadas).apply();
	}

	public void setInicioPhoneKid(boolean aDisqueteLlamadasEnt2) {
		mPrefs.edit().putBoolean("iniciophonekid", aDisqueteLlamadasEnt2).apply();
	}

	public boolean isInicioPhoneKid() {
		// Reads false until setInicioPhoneKid stores true.
		return mPrefs.getBoolean("iniciophonekid", false);
	}

	public void setDisqueteSos(boolean aDisqueteSos) {
		mPrefs.edit().putBoolean("disquetesos", aDisqueteSos).apply();
	}

	public boolean isDisqueteGestZonas() {
		return mPrefs.getBoolean("disquetegestzonas", false);
	}

	public void setDisqueteGestZonas(boolean aDisqueteGestZonas) {
		mPrefs.edit().putBoolean("disquetegestzonas", aDisqueteGestZonas).apply();
	}

	public void setDisqueteHazmeCaso(String aUser, boolean aDisqueteFiltro) {
		mPrefs.edit().putBoolean("disquetehazmecaso" + aUser, aDisqueteFiltro).apply();
	}

	public boolean isDisqueteHazmeCaso(String aUser) {
		return mPrefs.getBoolean("disquetehazmecaso" + aUser, false);
	}

	public void setDisqueteZonasSeguras(boolean aDisqueteZonasSeguras) {
		mPrefs.edit().putBoolean("disquetezonasseguras", aDisqueteZonasSeguras).apply();
	}

	public boolean isDisqueteZonasSeguras() {
		return mPrefs.getBoolean("disquetezonasseguras", false);
	}

	public void setDisqueteHorario(String aUser, boolean aDisqueteHorarios) {
		mPrefs.edit().putBoolean("disquetehorario" + aUser, aDisqueteHorarios).apply();
	}

	public boolean isDisqueteHorario(String aUser) {
		return mPrefs.getBoolean("disquetehorario" + aUser, false);
	}

	public void setDisqueteModoSuso(boolean aDisqueteModoSuso) {
		mPrefs.edit().putBoolean("disquetemodosuso", aDisqueteModoSuso).apply();
	}

	public boolean isDisqueteModoSuso() {
		return mPrefs.getBoolean("disquetemodosuso", false);
	}

	public void setDisqueteAjustaVanBloq(boolean aDisqueteModoSuso) {
		mPrefs.edit().putBoolean("disqueteajustavanbloq", aDisqueteModoSuso).apply();
	}

	public boolean isDisqueteAjustaVanBloq() {
		return mPrefs.getBoolean("disqueteajustavanbloq", false);
	}

	public void setDisqueteFiltroInt(String aUser, boolean aDisqueteModoSuso) {
		mPrefs.edit().putBoolean("disquetefiltroint" + aUser, aDisqueteModoSuso).apply();
	}

	public void setDisqueteConf(String aUser, boolean aDisqueteModoSuso) {
		mPrefs.edit().putBoolean("disqueteconf" + aUser, aDisqueteModoSuso).apply();
	}

	public boolean isDisqueteConf(String aUser) {
		return mPrefs.getBoolean("disqueteconf" + aUser, false);
	}

	public void setDisqueteConfInternet(String aUser, boolean aDisqueteConfInternet) {
		mPrefs.edit().putBoolean("disqueteconfinternet" + aUser, aDisqueteConfInternet).apply();
	}

	public void setExisteZs(String aUser, boolean aExisteZs) {
		// Per-user flag that reads false until set.
		mPrefs.edit().putBoolean("existezs" + aUser, aExisteZs).apply();
	}

	public boolean isExisteZs(String aUser) {
		return mPrefs.getBoolean("existezs" + aUser, false);
	}

	public void setArrayGestZonas(String aGestZonas) {
		// Zone lists are global strings stored as given; each reads the empty string when unset.
		mPrefs.edit().putString("arraygestzonas", aGestZonas).apply();
	}

	public String getArrayGestZonas() {
		return mPrefs.getString("arraygestzonas", "");
	}

	public void setArrayGestZonasList(String aGestZonasList) {
		mPrefs.edit().putString("arraygestzonaslist", aGestZonasList).apply();
	}

	public String getArrayGestZonasList() {
		return mPrefs.getString("arraygestzonaslist", "");
	}

	public void setArrayGestSitios(String aUser, String aGestSitios) {
		// Per-user site list, stored and returned as an opaque string.
		mPrefs.edit().putString("arraygestsitios" + aUser, aGestSitios).apply();
	}

	public String getArrayGestSitios(String aUser) {
		return mPrefs.getString("arraygestsitios" + aUser, "");
	}

	public void setArrayHorasHorario(String aUser, String aArrayHhorarios) {
		// Schedule hours are a per-user string and the matching start value a per-user int,
		// written by separate edits.
		mPrefs.edit().putString("arrayhorashorario" + aUser, aArrayHhorarios).apply();
	}

	public void setInicioHorasHorario(String aUser, int aInicioHorario) {
		mPrefs.edit().putInt("iniciohorashorario" + aUser, aInicioHorario).apply();
	}

	/**
	 * Clears every key in the file, global ones such as the PIN, demo flag and server URL
	 * included, so afterwards each getter returns its default and checkPin again compares with
	 * "0000". The chat database and photo cache are then cleared in separate try blocks, so a
	 * failure in one still lets the other run, and neither failure reaches the caller.
	 */
	public void clearSession() {
		// clear() through apply() takes effect in memory at once, so getters called right after
		// already see defaults before the file is written.
		mPrefs.edit().clear().apply();
        try {
            // Uses the static context, which is the last one passed to initPreferences.
            ChatDatabase.getInstance(context).clearAll();
        } catch (Exception ignored) {
        }
        try {
            PhotoCache.deleteAllCached();
        } catch (Exception ignored) {
        }
	}

	//===========================================================================

    // LLAMADAS SHARED PREFERENCES
    //===========================================================================
    public void forwardCalls(ArrayList<DataCall> aLlamadas) {
        // Copies the static listener into a local first, so a concurrent setCallsListener(null)
        // between the null check and the call cannot cause a NullPointerException; the list is
        // passed on unchanged, and nothing happens when no listener is set.
        CallsListener callsListener = SettingsStore.listener;
        if (callsListener != null)
            callsListener.onCallsReceived(aLlamadas);
    }
    //===========================================================================

    //=====================================LISTENERS=============================================
    private static CallsListener listener;

    public static void setCallsListener(CallsListener aListener) {
        listener = aListener;
    }

    public boolean isLinkEnabled(String aUser) {
        // Unlike most boolean keys here, linkenabled and accesotlfnoperm read true when unset.
        return mPrefs.getBoolean("linkenabled" + aUser, true);
    }

    public void setLinkEnabled(String aUser, boolean aEnabled) {
        mPrefs.edit().putBoolean("linkenabled" + aUser, aEnabled).apply();
    }

    public void setChatEnabled(String aUser, boolean aEnabled) {
        // Per-user boolean written under "chatenabled" plus the user string.
        mPrefs.edit().putBoolean("chatenabled" + aUser, aEnabled).apply();
    }

    public boolean isAccesoTlfnoPerm(String aUser) {
        return mPrefs.getBoolean("accesotlfnoperm" + aUser, true);
    }

    public void setAccesoTlfnoPerm(String aUser, boolean aAccesoTlfnoperm) {
        mPrefs.edit().putBoolean("accesotlfnoperm" + aUser, aAccesoTlfnoperm).apply();
    }

    public void setKayActivarCientoDoce(String aUser, int aActivateActionCode) {
        // Per-user int under "kayactivarcientodoce", reading 0 when unset; separate from the
        // "keyactivarpadres" key below.
        mPrefs.edit().putInt("kayactivarcientodoce" + aUser, aActivateActionCode).apply();
    }

    public int getKayActivarCientoDoce(String aUser) {
        return mPrefs.getInt("kayactivarcientodoce" + aUser, 0);
    }

    public void setKeyActivarPadres(String aUser, int aActivateActionCode) {
        mPrefs.edit().putInt("keyactivarpadres" + aUser, aActivateActionCode).apply();
    }

    public int getKeyActivarPadres(String aUser) {
        return mPrefs.getInt("keyactivarpadres" + aUser, 0);
    }

    public void setVolumenSave(String aUser, int aVolume) {
        mPrefs.edit().putInt("volumensave" + aUser, aVolume).apply();
    }

    public int getVolumenSave(String aUser) {
        // Reads 50 when unset for the user, independent of getVolumen, which reads -1.
        return mPrefs.getInt("volumensave" + aUser, 50);
    }


    public void setUnlinkLastStarted(boolean aUnlinkLastStarted) {
        // Global flag, read back as false until set true.
        mPrefs.edit().putBoolean("unlinklaststarted", aUnlinkLastStarted).apply();
    }

    public boolean isUnlinkLastStarted() {
        return mPrefs.getBoolean("unlinklaststarted", false);
    }

    public void setNeedRefreshMain(boolean aNeedRefreshMain) {
        // Global boolean written with its own apply.
        mPrefs.edit().putBoolean("needrefreshmain", aNeedRefreshMain).apply();
    }

    public void setChangeAdminPending(String aUser, String aChangeAdminPending) {
        // Per-user pending string that reads empty when unset; the two pending values below are
        // global instead.
        mPrefs.edit().putString("changeadminpending" + aUser, aChangeAdminPending).apply();
    }

    public String getChangeAdminPending(String aUser) {
        return mPrefs.getString("changeadminpending" + aUser, "");
    }

    public void setPlinkPending(String aPlinkPending) {
        mPrefs.edit().putString("plinkpending", aPlinkPending).apply();
    }

    public String getPlinkPending() {
        return mPrefs.getString("plinkpending", "");
    }

    public void setPunlinkPending(String aPunlinkPending) {
        mPrefs.edit().putString("punlinkpending", aPunlinkPending).apply();
    }

    public String getPunlinkPending() {
        return mPrefs.getString("punlinkpending", "");
    }

    public void setHijoRegistered(String aUser) {
        // Writes only true; in this class the only way back to false is clearSession, which
        // removes the key so isHijoRegistered reads its false default.
        mPrefs.edit().putBoolean("hijoregistereddone" + aUser, true).apply();
    }

    public boolean isHijoRegistered(String aUser) {
        return mPrefs.getBoolean("hijoregistereddone" + aUser, false);
    }

    /**
     * Same read pattern as getSettingsCategories, but a null result from deserialize is handed to
     * the caller as null; a result that is not an ArrayList, or any exception, yields a new empty
     * list.
     */
    public ArrayList<String> getPlannerForGeniora(String aUser) {
        try {
            return (ArrayList<String>) ObjectCodec.deserialize(
                    mPrefs.getString("plannerforgeniora" + aUser, ObjectCodec.serialize(this.emptyStringList())), this.emptyStringList());
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }

    /**
     * Writes and returns true only when the serialized list differs from what is stored for this
     * user, e.g. storing ["a"] for user "u1" returns true, and storing ["a"] again returns false
     * and leaves the file alone. An empty list against an unset key matches the default and
     * returns false.
     */
    public boolean updatePlannerForGeniora(String aUser, ArrayList<String> aPlannerForGeniora) {
        try {
            String currentPlan = ObjectCodec.serialize(aPlannerForGeniora);
            if (!currentPlan.equals(mPrefs.getString("plannerforgeniora" + aUser, ObjectCodec.serialize(this.emptyStringList())))) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("plannerforgeniora" + aUser, currentPlan);
                editor.apply();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void setPlannerForGenioraDelimiter(String aUser, String aDelimiter) {
        mPrefs.edit().putString("plannerforgenioradelimiter" + aUser, aDelimiter).apply();
    }

    public String getPlannerForGenioraDelimiter(String aUser) {
        // Reads "_" when no delimiter has been stored for the user.
        return mPrefs.getString("plannerforgenioradelimiter" + aUser, "_");
    }

    public void setPlannerForGenioraStart(String aUser, String aPlannerForGenioraStartEvent) {
        // Start and end are separate string keys per user, each written by its own apply.
        mPrefs.edit().putString("plannerforgeniorastart" + aUser, aPlannerForGenioraStartEvent).apply();
    }

    public void setPlannerForGenioraEnd(String aUser, String aPlannerForGenioraStartEvent) {
        mPrefs.edit().putString("plannerforgenioraend" + aUser, aPlannerForGenioraStartEvent).apply();
    }

    public void setPlannerForGenioraState(String aUser, int aState) {
        mPrefs.edit().putInt("plannerforgeniorastate" + aUser, aState).apply();
    }

    public String getPlannerForGenioraEnd(String aUser) {
        return mPrefs.getString("plannerforgenioraend" + aUser, "");
    }

    public int getPlannerForGenioraState(String aUser) {
        // Reads 0 when no state has been stored for the user.
        return mPrefs.getInt("plannerforgeniorastate" + aUser, 0);
    }

    // Returns false if the stored value cannot be read as a boolean
    public boolean isShowHelp(int aHelpId) {
        try {
            // Defaults to true, so each help id shows until something stores false under its key.
            // Help id 3, for example, reads the key "showhelp3", which setShowHelp writes.
            return mPrefs.getBoolean("showhelp" + aHelpId, true);
        } catch (Exception ignored) {
            return false;
        }
    }

    public void setShowHelp(int aHelpId, boolean aShow) {
        mPrefs.edit().putBoolean("showhelp" + aHelpId, aShow).apply();
    }
    //===========================================================================

    //=============================BRILLO==========================================
    public void setBrillo(String aUserID, int aBrillo) {
        // Per-user int that reads -1 until a value is stored.
        mPrefs.edit().putInt("brillo" + aUserID, aBrillo).apply();
    }

    public int getBrillo(String aUserID) {
        return mPrefs.getInt("brillo" + aUserID, -1);
    }

    public void setBrilloEstado(String aUserID, int aBrillo) {
        mPrefs.edit().putInt("brilloestado" + aUserID, aBrillo).apply();
    }

    public int getBrilloEstado(String aUserID) {
        return mPrefs.getInt("brilloestado" + aUserID, 0);
    }

    public void setBrilloValor(String aUserID, int aBrillo) {
        mPrefs.edit().putInt("brillovalor" + aUserID, aBrillo).apply();
    }

    public int getBrilloValor(String aUserID) {
        // Reads 127 when unset, while getBrillo reads -1 and getBrilloEstado 0, so the three keys
        // default independently.
        return mPrefs.getInt("brillovalor" + aUserID, 127);
    }

    public void setMetrosRadio(int aMetros) {
        // Global int that reads 50 when unset.
        mPrefs.edit().putInt("metrosradio", aMetros).apply();
    }

    public int getMetrosRadio() {
        return mPrefs.getInt("metrosradio", 50);
    }

    public void setRatioMetros(int aMetros) {
        // Writes "ratiometros", a key separate from "metrosradio", so it does not change what
        // getMetrosRadio returns.
        mPrefs.edit().putInt("ratiometros", aMetros).apply();
    }


    // Child configuration written by SyncManager (per device, key + SNumber).
    public void setModeZeroSelected(String aUser, int aValue) { mPrefs.edit().putInt("modezeroselected" + aUser, aValue).apply(); }
    /**
     * Each of these writes prefix plus user as the whole key, so the same user string must be used
     * when the values are read back.
     */
    public void setModeOneSelected(String aUser, int aValue) { mPrefs.edit().putInt("modeoneselected" + aUser, aValue).apply(); }
    public void setModeThreeSelected(String aUser, int aValue) { mPrefs.edit().putInt("modethreeselected" + aUser, aValue).apply(); }
    public void setLockTimeMode(String aUser, int aValue) { mPrefs.edit().putInt("locktimemode" + aUser, aValue).apply(); }
    public void setLockAlertMode(String aUser, int aValue) { mPrefs.edit().putInt("lockalertmode" + aUser, aValue).apply(); }
    public void setScheduleDayCount(String aUser, int aValue) { mPrefs.edit().putInt("scheduledaycount" + aUser, aValue).apply(); }
    /**
     * The schedule text is stored exactly as passed; nothing here checks that it is valid JSON.
     */
    public void setScheduleJson(String aUser, String aValue) { mPrefs.edit().putString("schedulejson" + aUser, aValue).apply(); }
    public void setModeZeroEnabled(String aUser, boolean aValue) { mPrefs.edit().putBoolean("modezeroenabled" + aUser, aValue).apply(); }
    /**
     * The five pending-change flags are independent keys per user, each set by its own apply, so
     * updating several is not written as one unit.
     */
    public void setFirstPendingChange(String aUser, boolean aValue) { mPrefs.edit().putBoolean("firstpendingchange" + aUser, aValue).apply(); }
    public void setSecondPendingChange(String aUser, boolean aValue) { mPrefs.edit().putBoolean("secondpendingchange" + aUser, aValue).apply(); }
    public void setThirdPendingChange(String aUser, boolean aValue) { mPrefs.edit().putBoolean("thirdpendingchange" + aUser, aValue).apply(); }
    public void setFourthPendingChange(String aUser, boolean aValue) { mPrefs.edit().putBoolean("fourthpendingchange" + aUser, aValue).apply(); }
    public void setFifthPendingChange(String aUser, boolean aValue) { mPrefs.edit().putBoolean("fifthpendingchange" + aUser, aValue).apply(); }

    //===========================================================================
}
