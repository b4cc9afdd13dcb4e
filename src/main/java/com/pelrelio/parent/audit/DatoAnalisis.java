/*
 * Pairs a text label with an integer count, carried between components as a Parcelable and marked
 * @Expose for Gson; two instances are equal only when both label and count match.
 */
package com.pelrelio.parent.audit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class DatoAnalisis implements Parcelable {

    public static final Creator<DatoAnalisis> CREATOR = new Creator<DatoAnalisis>() {
        @Override
        public DatoAnalisis createFromParcel(Parcel in) {
            return new DatoAnalisis(in);
        }

        @Override
        public DatoAnalisis[] newArray(int size) {
            return new DatoAnalisis[size];
        }
    };

    @Expose
    private String label;
    @Expose
    private int count;

    /**
     * Reads label then count, the same order writeToParcel writes them.
     */
    protected DatoAnalisis(Parcel in) {
        label = in.readString();
        count = in.readInt();
    }

    public DatoAnalisis(String label, int count) {
        this.setLabel(label);
        this.setCount(count);
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return this.label;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing getClass means an instance of a subclass never equals a DatoAnalisis, even
        // with the same label and count.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DatoAnalisis other = (DatoAnalisis) obj;
        if (getCount() != other.getCount()) {
            return false;
        }
        // Two null labels count as equal, but a null label never equals a non-null one.
        if (getLabel() == null) {
            if (other.getLabel() != null) {
                return false;
            }
        } else if (!getLabel().equals(other.getLabel())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals uses, so equal objects hash alike; count 2 with
        // a null label gives 31 * (31 * 1 + 2) + 0 = 1023.
        final int prime = 31;
        int result = 1;
        result = prime * result + getCount();
        result = prime * result
                + ((getLabel() == null) ? 0 : getLabel().hashCode());
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getLabel());
        dest.writeInt(getCount());
    }
}
