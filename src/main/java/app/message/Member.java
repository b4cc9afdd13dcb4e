/*
 * Holds one membership entry: an id, an admin flag and a kind, with all three fields marked
 * @Expose for Gson and the class Serializable for Java serialization.
 */
package app.message;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Member implements Serializable {
    public static final int KIND_USER = 0;
    public static final int KIND_GROUP = 1;
    public static final int ACTION_UNDEFINED = 0;
    public static final int ACTION_ADD_EXTRA = 1;
    public static final int ACTION_EDIT_EXTRA = 2;
    public static final int ACTION_DELETE_EXTRA = 3;
    public static final int ACTION_EDIT_NAME = 4;
    @Expose
    public String id;
    @Expose
    public boolean admin;
    @Expose
    public int kind;

    public Member(String id, boolean admin, int kind) {
        this.id = id;
        this.admin = admin;
        this.kind = kind;
    }
}
