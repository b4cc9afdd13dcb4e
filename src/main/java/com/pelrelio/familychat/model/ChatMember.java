package com.pelrelio.familychat.model;

/**
 * One person of the family chat as the room list builds it: a child's phone (type 1) or a parent
 * (type 2), with its chat uid and name.
 */
public class ChatMember {
    public String name;
    public String uid;
    public int type;
}
