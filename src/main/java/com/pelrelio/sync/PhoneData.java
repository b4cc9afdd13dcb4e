package com.pelrelio.sync;

import com.google.gson.annotations.Expose;

/**
 * One child device of the parent's list, stored with Gson (exposed fields only).
 */
public class PhoneData {
    @Expose public String snumber;
    @Expose public String name;
    @Expose public int state;
    @Expose public int kind;

    public PhoneData(String snumber, String name, int state, int kind) {
        this.snumber = snumber;
        this.name = name;
        this.state = state;
        this.kind = kind;
    }

    public String getSnumber() {
        return snumber;
    }
}
