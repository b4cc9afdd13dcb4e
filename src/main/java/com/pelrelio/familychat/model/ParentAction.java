package com.pelrelio.familychat.model;

import com.google.gson.Gson;

/**
 * A pending action of another parent on a child's phone, stored as JSON.
 */
public class ParentAction {
    private String actor;
    private String target;
    private String action;
    private String detail;
    private int count;

    /**
     * Null for empty or invalid JSON.
     */
    public static ParentAction fromJson(String json) {
        try {
            return new Gson().fromJson(json, ParentAction.class);
        } catch (Exception ex) {
            return null;
        }
    }
}
