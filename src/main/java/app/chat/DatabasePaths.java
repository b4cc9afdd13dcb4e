/*
 * Builds Realtime Database locations for chat rooms and users, both as DatabaseReference objects
 * and as slash-joined path strings. Room locations sit under the node name returned by
 * keyPath("mn") and user locations under keyPath("my"), so every helper here depends on those two
 * lookups. The current-user variants take their key from AuthManager.getUserEmail().
 */
package app.chat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.sync.AuthManager;
import app.sync.SyncUtils;

public class DatabasePaths extends SyncUtils {

    public static String getMainNode() {
        return app.sync.DatabasePaths.keyPath("mn");
    }

    public static String getOtherNode() {
        return app.sync.DatabasePaths.keyPath("my");
    }

    public static DatabaseReference getCurrentUserRef() {
        String userKey = AuthManager.getUserEmail();
        return getUserRef(userKey);
    }

    /**
     * Resolves to <main node>/<roomKey>/da; getDaPath builds the same location as a string.
     */
    public static DatabaseReference getDataRef(String roomKey) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child(getMainNode())
                .child(roomKey)
                .child("da");
        return ref;
    }

    /**
     * Same room node as getDataRef, ending in the ms child instead of da.
     */
    public static DatabaseReference getMessagesRef(String roomKey) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child(getMainNode())
                .child(roomKey)
                .child("ms");
        return ref;
    }

    /**
     * Joins the user node and the email into a single string passed to one child() call.
     */
    public static DatabaseReference getUserRef(String email) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child(getOtherNode() + "/" + email + "/");
        return ref;
    }

    public static String getCurrentUserPath() {
        String userKey = AuthManager.getUserEmail();
        return getUserPathAlt(userKey);
    }

    public static String getNaPath(String key) {
        return getOtherNode() + "/" + key + "/na";
    }

    public static String getRoomPath(String key) {
        return getMainNode() + "/" + key + "/";
    }

    public static String getDaPath(String key) {
        return getMainNode() + "/" + key + "/da";
    }

    public static String getDaNaPath(String key) {
        return getMainNode() + "/" + key + "/da/na";
    }

    public static String getUserPath(String key) {
        return getOtherNode() + "/" + key + "/";

    }

    /**
     * Returns exactly what getUserPath returns; getCurrentUserPath goes through this one.
     */
    public static String getUserPathAlt(String key) {
        return getOtherNode() + "/" + key + "/";

    }

}
