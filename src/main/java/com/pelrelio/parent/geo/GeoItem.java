/*
 * Holds one geographic place: title, subtitle, coordinates, address, description, radius and zoom
 * level. It is passed between components as a Parcelable and marked for Gson with @Expose. Natural
 * ordering is by title ignoring case, ReverseDescriptionComparator orders by description in
 * descending order, and isSameAs compares the place data without address or zoomLevel.
 */
package com.pelrelio.parent.geo;

import com.google.gson.annotations.Expose;

import java.util.Comparator;

public class GeoItem implements android.os.Parcelable, Comparable<GeoItem>
{
    @Expose
    private String title;
    @Expose
    private String subtitle;
    @Expose
    private double latitude;
    @Expose
    private double longitude;
    @Expose
    private String address;
    @Expose
    private String description;
    @Expose
    private double radius;
    @Expose
    private int zoomLevel;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * misaligns every later field.
     */
    protected GeoItem(android.os.Parcel in)
    {
        title = in.readString();
        subtitle = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        address = in.readString();
        description = in.readString();
        radius = in.readDouble();
        zoomLevel = in.readInt();
    }

    public static final Creator<GeoItem> CREATOR = new Creator<GeoItem>()
    {
        @Override
        public GeoItem createFromParcel(android.os.Parcel in)
        {
            return new GeoItem(in);
        }

        @Override
        public GeoItem[] newArray(int size)
        {
            return new GeoItem[size];
        }
    };

    /**
     * Leaves coordinates, radius and zoomLevel at 0 and address and description null. isSameAs and
     * ReverseDescriptionComparator need a non-null description.
     */
    public GeoItem(String title, String subtitle)
    {
        super();
        setTitle(title);
        setSubtitle(subtitle);
    }

    public GeoItem(String title, String subtitle, double latitude, double longitude, String address, String description, double radius, int zoomLevel)
    {
        super();
        setTitle(title);
        setSubtitle(subtitle);
        setLatitude(latitude);
        setLongitude(longitude);
        setAddress(address);
        setDescription(description);
        setRadius(radius);
        setZoomLevel(zoomLevel);
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getRadius()
    {
        return radius;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setZoomLevel(int zoomLevel)
    {
        this.zoomLevel = zoomLevel;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setRadius(double radius)
    {
        this.radius = radius;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static class ReverseDescriptionComparator implements Comparator<GeoItem>
    {
        @Override
        public int compare(GeoItem obj1, GeoItem obj2)
        {
            // Arguments are swapped to reverse the order, so "b" sorts before "a". The comparison
            // is case-sensitive.
            return obj2.description.compareTo(obj1.description);
        }
    }

    @Override
    public int compareTo(GeoItem place)
    {
        // Ignores case, so "apple" sorts before "Banana"; both titles must be non-null.
        return getTitle().compareToIgnoreCase(place.getTitle());
    }

    public boolean isSameAs(GeoItem place)
    {
        // Doubles are compared with ==. Address and zoomLevel are not compared, and title,
        // subtitle and description of this object must be non-null.
        return title.equals(place.title)
                && subtitle.equals(place.subtitle)
                && latitude == place.latitude
                && longitude == place.longitude
                && description.equals(place.description)
                && radius == place.radius;
    }

    public String getDescription()
    {
        return description;
    }

    public String getAddress()
    {
        return address;
    }

    public String getTitle()
    {
        return title;
    }

    public double getLatitude()
    {
        return latitude;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags)
    {
        // The order must stay identical to the Parcel constructor.
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeString(description);
        dest.writeDouble(radius);
        dest.writeInt(zoomLevel);
    }
}
