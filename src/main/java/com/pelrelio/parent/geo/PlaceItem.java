package com.pelrelio.parent.geo;

import com.google.gson.annotations.Expose;

/**
 * A target place of the child's compass: a name, a point and whether it is the active target.
 * zoomLevel mirrors GeoItem's last field; new places get 0.
 */
public class PlaceItem implements android.os.Parcelable, Comparable<PlaceItem>
{
    @Expose
    private String name;
    @Expose
    private double latitude;
    @Expose
    private double longitude;
    @Expose
    private int zoomLevel;
    @Expose
    private boolean active;

    public PlaceItem(String name, double latitude, double longitude, int zoomLevel, boolean active)
    {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoomLevel = zoomLevel;
        this.active = active;
    }

    protected PlaceItem(android.os.Parcel in)
    {
        this(in.readString(), in.readDouble(), in.readDouble(), in.readInt(), in.readInt() != 0);
    }

    public static final Creator<PlaceItem> CREATOR = new Creator<PlaceItem>()
    {
        @Override
        public PlaceItem createFromParcel(android.os.Parcel in)
        {
            return new PlaceItem(in);
        }

        @Override
        public PlaceItem[] newArray(int size)
        {
            return new PlaceItem[size];
        }
    };

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /** By name, ignoring case, as GeoItem. */
    @Override
    public int compareTo(PlaceItem place)
    {
        return name.compareToIgnoreCase(place.name);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(zoomLevel);
        dest.writeInt(active ? 1 : 0);
    }
}
