package com.pelrelio.sync;

import com.google.gson.annotations.Expose;

/**
 * One change notice of a child's device (node nt/<S>/<key>): who made it, when, which action.
 * Sorted by time, oldest first. Stored with Gson (exposed fields only).
 */
public class PhoneNotification implements Comparable<PhoneNotification> {
    @Expose private String parentUid;
    @Expose private long timestamp;
    @Expose private int action;
    @Expose private String message;
    @Expose private String key;

    public PhoneNotification(String parentUid, long timestamp, int action, String message, String key) {
        this.parentUid = parentUid;
        this.timestamp = timestamp;
        this.action = action;
        this.message = message;
        this.key = key;
    }

    public int getAction() { return action; }
    public long getTimestamp() { return timestamp; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getParentUid() { return parentUid; }
    public void setParentUid(String parentUid) { this.parentUid = parentUid; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    @Override
    public int compareTo(PhoneNotification other) {
        return Long.compare(timestamp, other.timestamp);
    }
}
