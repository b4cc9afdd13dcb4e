package com.pelrelio.sync;

import com.google.gson.annotations.Expose;

/**
 * One parent linked to a child's device, as list_parents answers it; admin is the role bit mask.
 * Stored with Gson (exposed fields only).
 */
public class ParentData {
    @Expose public String uid = "";
    @Expose public String name = "";
    @Expose public String email = "";
    @Expose public int admin;
}
