/*
 * Holds one row of a planner cell: an app, a listen level or a mode, which PlannerGrid tells apart
 * by typeId, groupId and packageName. It also carries a label, subtitle, slot, duration and an
 * optional icon. With Gson set to require @Expose, only the eight annotated fields are serialized.
 * The Parcelable methods write and read those same eight fields in one fixed order, so an object
 * rebuilt from a Parcel has a null icon. equals and hashCode use package name, typeId and groupId.
 */
package com.pelrelio.parent.planner;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Objects;

public class PlannerData implements Parcelable {

    @Expose private int groupId;
    @Expose private String appLabel;
    @Expose private String className;
    @Expose private String packageName;
    @Expose private String subtitle;
    @Expose private int typeId;
    @Expose private int slot;
    @Expose private int duration;
    private Drawable icon;

    public PlannerData(
            int typeId,
            int groupId,
            String packageName,
            String appLabel,
            String className,
            String subtitle,
            int slot,
            int duration)
    {
        this.setTypeId(typeId);
        this.setGroupId(groupId);
        this.setPackageName(packageName);
        this.setAppLabel(appLabel);
        this.setClassName(className);
        this.setSubtitle(subtitle);
        this.setSlot(slot);
        this.setDuration(duration);

        // The constructor without an icon leaves it null; callers that need an icon use the
        // nine-argument constructor.
        this.icon = null;
    }

    public PlannerData(
            int typeId,
            int groupId,
            String packageName,
            String appLabel,
            String className,
            String subtitle,
            int slot,
            int duration,
            Drawable icon)
    {
        this.setTypeId(typeId);
        this.setGroupId(groupId);
        this.setPackageName(packageName);
        this.setAppLabel(appLabel);
        this.setClassName(className);
        this.setSubtitle(subtitle);
        this.setSlot(slot);
        this.setDuration(duration);

        this.icon = icon;
    }

    /**
     * Reads in the same order writeToParcel writes: typeId, groupId, packageName, appLabel,
     * className, subtitle, slot, duration. Changing the order on one side only would shift every
     * later field.
     */
    protected PlannerData(Parcel in) {
        typeId = in.readInt();
        groupId = in.readInt();
        packageName = in.readString();
        appLabel = in.readString();
        className = in.readString();
        subtitle = in.readString();
        slot = in.readInt();
        duration = in.readInt();
    }

    /**
     * Used by Android to rebuild PlannerData objects and arrays from a Parcel.
     */
    public static final Creator<PlannerData> CREATOR = new Creator<PlannerData>() {
        @Override
        public PlannerData createFromParcel(Parcel in) {
            return new PlannerData(in);
        }

        @Override
        public PlannerData[] newArray(int size) {
            return new PlannerData[size];
        }
    };


    @Override
    public PlannerData clone() {
        // Builds a new object with the icon constructor; the strings and the Drawable are shared
        // by reference, not duplicated.
        return new PlannerData(
                getTypeId(),
                getGroupId(),
                getPackageName(),
                getAppLabel(),
                getClassName(),
                getSubtitle(),
                getSlot(),
                getDuration(),
                icon
        );
    }


    public int getDuration() {
        return duration;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAppLabel() {
        return appLabel;
    }

    @Override
    public boolean equals(Object o) {
        // An entry with a null class name is never equal to anything, not even to itself.
        // Otherwise the class names are not compared. For example, two app rows with package "x",
        // typeId -1 and groupId -1 are equal even when their slots or labels differ.
        if (!(o instanceof PlannerData)) return false;
        PlannerData other = (PlannerData)o;
        return (
                getClassName() != null && other.getClassName() != null &&
                        getPackageName().equals(other.getPackageName()) &&
                        getTypeId() == other.getTypeId() &&
                        getGroupId() == other.getGroupId()
        );
    }

    @Override
    public int hashCode() {
        // Hashes the three fields that equals compares, so equal objects give the same hash.
        return Objects.hash(getPackageName(), getTypeId(), getGroupId());
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getSlot() {
        return slot;
    }

    public String getClassName() {
        return className;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match the Parcel constructor exactly.
        dest.writeInt(getTypeId());
        dest.writeInt(getGroupId());
        dest.writeString(getPackageName());
        dest.writeString(getAppLabel());
        dest.writeString(getClassName());
        dest.writeString(getSubtitle());
        dest.writeInt(getSlot());
        dest.writeInt(getDuration());
    }
}
