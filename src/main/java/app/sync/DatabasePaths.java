/*
 * Builds the database locations used by the sync code. Each data kind has a short key, a reference
 * builder and, for most kinds, a path-string builder. Every key passes through keyPath, which adds
 * a demo subtree prefix when the settings say demo mode is on, so all references and paths switch
 * together on the next call. Reference builders return key/SNumber as a database reference, and
 * path builders return the same location as text with a trailing slash for callers to extend.
 * formatTimeSlot turns a half-hour slot number into a time label.
 */
package app.sync;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.common.SettingsStore;

public class DatabasePaths extends SyncUtils {
    /**
     * In demo mode the key holds slashes (for example dm/<demo number>/ap), and child accepts a
     * slash-separated path, so the reference still points at ap/<SNumber> inside the demo subtree.
     * A new reference is built on each call, so a change of demo mode is picked up without any
     * cached state.
     */
    public static DatabaseReference appsRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(appsKey()).child(SNumber); }
    public static DatabaseReference chatsRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(chatsKey()).child(SNumber); }
    public static DatabaseReference inRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(inKey()).child(SNumber); }
    public static DatabaseReference outRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(outKey()).child(SNumber); }
    public static DatabaseReference commentsRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(commentsKey()).child(SNumber); }
    public static DatabaseReference contactsRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(contactsKey()).child(SNumber); }
    public static DatabaseReference devicesRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(devicesKey()).child(SNumber); }
    public static DatabaseReference filesRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(filesKey()).child(SNumber); }
    public static DatabaseReference ihRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(ihKey()).child(SNumber); }
    public static DatabaseReference foldersRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(foldersKey()).child(SNumber); }
    public static DatabaseReference postsRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(postsKey()).child(SNumber); }
    public static DatabaseReference linksRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(linksKey()).child(SNumber); }
    public static DatabaseReference moodsRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(moodsKey()).child(SNumber); }
    public static DatabaseReference notesRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(notesKey()).child(SNumber); }
    public static DatabaseReference scheduleRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(scheduleKey()).child(SNumber); }
    public static DatabaseReference safeSearchRef(String SNumber) { return FirebaseDatabase.getInstance().getReference().child(safeSearchKey()).child(SNumber); }
    /**
     * Slots are half hours counted from 1. Slot 1 is 0 minutes; slot 20 is (20-1)*30 = 570
     * minutes, which gives hour 9 and minute 30 and so prefix + "930". The minute is padded to two
     * digits but the hour is not, so slot 3 gives 60 minutes and prefix + "100".
     */
    public static String formatTimeSlot(long slotIndex, String prefix) {
        int totalMinutes = (int)((slotIndex - 1L) * 30L);
        int hour = totalMinutes / 60;
        int minute = totalMinutes % 60;
        // Left-pads with zeros to two digits, so 0 becomes "00". For slots of 1 and above the
        // minute can only be 0 or 30.
        String minuteText = "" + minute;
        while (minuteText.length() < 2) {
            minuteText = "0" + minuteText;
        }
        return prefix + hour + minuteText;
    }
    /**
     * The trailing slash lets callers append a child name and field directly: appsPath(n) + name +
     * "/st" gives ap/n/name/st outside demo mode.
     */
    public static String appsPath(String SNumber) {
        return appsKey() + "/" + SNumber + "/";
    }
    public static String chatsPath(String SNumber) {
        return chatsKey() + "/" + SNumber + "/";
    }
    public static String commentsPath(String SNumber) {
        return commentsKey() + "/" + SNumber + "/";
    }
    public static String contactsPath(String SNumber) {
        return contactsKey() + "/" + SNumber + "/";
    }
    /**
     * The child's configuration node (SyncManager). Its key is "co": the only per-device node key
     * defined here that nothing else reads, and change notice 5 of these writes is "configuracion".
     */
    public static String userPath(String SNumber) { return contactsPath(SNumber); }
    /**
     * Returns the same location as userPath, as the reference built by contactsRef.
     */
    public static DatabaseReference userReference(String SNumber) { return contactsRef(SNumber); }
    public static String devicesPath(String SNumber) {
        return devicesKey() + "/" + SNumber + "/";
    }
    public static String filesPath(String SNumber) { return filesKey() + "/" + SNumber + "/"; }
    public static String ihPath(String SNumber) { return ihKey() + "/" + SNumber + "/"; }
    public static String foldersPath(String SNumber) { return foldersKey() + "/" + SNumber + "/"; }
    public static String postsPath(String SNumber) { return postsKey() + "/" + SNumber + "/"; }
    public static String linksPath(String SNumber) { return linksKey() + "/" + SNumber + "/"; }
    public static String moodsPath(String SNumber) { return moodsKey() + "/" + SNumber + "/"; }
    public static String notesPath(String SNumber) { return notesKey() + "/" + SNumber + "/"; }

    /**
     * The schedule, notes and safe-search keys get both reference and path builders in this class,
     * while zoneKey and depositsKey are given only as bare keys.
     */
    public static String scheduleKey() { return keyPath("sc"); }
    public static String zoneKey() { return keyPath("zc"); }
    public static String notesKey() { return keyPath("nt"); }
    public static String safeSearchKey() { return keyPath("ss"); }
    public static String depositsKey() { return keyPath("dp"); }
    public static String schedulePath(String SNumber) { return scheduleKey() + "/" + SNumber + "/"; }
    public static String safeSearchPath(String SNumber) { return safeSearchKey() + "/" + SNumber + "/"; }
    /**
     * In demo mode the key is placed under dm/<demo number>/, so keyPath("ap") with demo number 7
     * gives dm/7/ap; otherwise the key is returned unchanged. The settings are read on every call
     * through the appContext that DatabasePaths inherits from SyncUtils.
     */
    public static String keyPath(String key) {
        SettingsStore prefs = SettingsStore.getInstance(appContext);
        String demo = "";
        if (prefs.isDemo()) {
            demo = "dm/" + prefs.getDemoSNumber() + "/";
            return demo + key;
        }
        return key;
    }

    /**
     * Each key helper only passes its two-letter key to keyPath. These strings are the node names
     * in the database, so changing one moves that kind of data to a different node.
     */
    public static String appsKey() {
        return keyPath("ap");
    }
    public static String chatsKey() {
        return keyPath("ch");
    }
    public static String inKey() { return keyPath("in"); }
    public static String outKey() {
        return keyPath("ou");
    }
    public static String commentsKey() {
        return keyPath("cm");
    }
    public static String contactsKey() {
        return keyPath("co");
    }
    public static String devicesKey() {
        return keyPath("de");
    }
    public static String filesKey() { return keyPath("fi"); }
    public static String ihKey() { return keyPath("ih"); }
    public static String foldersKey() { return keyPath("fo"); }
    public static String postsKey() { return keyPath("po"); }
    public static String linksKey() { return keyPath("li"); }
    public static String moodsKey() { return keyPath("mo"); }
}
