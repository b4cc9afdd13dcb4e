package com.pelrelio.familychat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A pending action of another parent on a child's phone, stored as JSON. actor is the child's chat
 * room (its chat uid), target the phone's serial, action the other parent's e-mail, detail the other
 * parent's key (the room's control entry) and count the control kind (-10000 link, -10001 unlink,
 * -10002 role change) or the parent's permission bits.
 */
public class ParentAction implements Parcelable {
    private String actor;
    private String target;
    private String action;
    private String detail;
    private int count;

    public ParentAction(String actor, String target, String action, String detail, int count) {
        this.actor = actor;
        this.target = target;
        this.action = action;
        this.detail = detail;
        this.count = count;
    }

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

    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getActor() {
        return actor;
    }

    public String getTarget() {
        return target;
    }

    public String getAction() {
        return action;
    }

    public String getDetail() {
        return detail;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(actor);
        out.writeString(target);
        out.writeString(action);
        out.writeString(detail);
        out.writeInt(count);
    }

    public static final Parcelable.Creator<ParentAction> CREATOR = new Parcelable.Creator<ParentAction>() {
        @Override
        public ParentAction createFromParcel(Parcel in) {
            return new ParentAction(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public ParentAction[] newArray(int size) {
            return new ParentAction[size];
        }
    };
}
