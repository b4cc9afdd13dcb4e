/*
 * Menu entry model used by the main screen, holding a name, description, icon resource, badge
 * value, unread marker and a type that selects the screen to open. Options sort by name, ignoring
 * case. Only the name, description, icon resource and badge value pass through a Parcel. A
 * recreated option therefore has type 0, position -1, no unread count and no Drawable.
 */
package com.pelrelio.parent;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class MainOption implements Comparable<MainOption>,Parcelable {

    // identifies the menu entry and the screen it opens
    public int type;

    /**
     * Both constructors set it to -1.
     */
    public int position;

    @Expose
    private String name;
    @Expose
    private String description;

    @Expose
    private int iconRes;

    @Expose
    private int badgeCount;

    /**
     * No constructor or setter assigns it, so getIcon returns null.
     */
    @Expose
    private Drawable icon;

    @Expose
    private int unreadCount;


    public MainOption(String name,String description,int icon,int setting,int type) {

        setName(name);
        setDescription(description);
        setIconRes(icon);

        // The setting argument becomes the badge value; buildMenu passes 2 or a stored check
        // value.
        setBadgeCount(setting);
        this.type=type;
        this.position=-1;
        this.unreadCount=0;
    }
    protected MainOption(Parcel in) {
        name = in.readString();
        description = in.readString();
        iconRes = in.readInt();
        badgeCount = in.readInt();
        // Type is not in the parcel, so a parcelled option reads back as type 0, which onItemClick
        // maps to the listen-to-me screen.
        this.type=0;
        position=-1;
        this.unreadCount=0;
    }

    public static final Creator<MainOption> CREATOR = new Creator<MainOption>() {
        @Override
        public MainOption createFromParcel(Parcel in) {
            return new MainOption(in);
        }

        @Override
        public MainOption[] newArray(int size) {
            return new MainOption[size];
        }
    };

    public int getBadgeCount(){
        return badgeCount;
    }

    public String getDescription() {
        return description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public int compareTo(MainOption option) {
        // Case is ignored, so "apps" sorts before "Calls"; a null name throws.
        return getName().compareToIgnoreCase(option.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }



    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the Parcel constructor: two strings, then two ints.
        parcel.writeString(getName());
        parcel.writeString(getDescription());
        parcel.writeInt(getIconRes());
        parcel.writeInt(getBadgeCount());
    }
}
