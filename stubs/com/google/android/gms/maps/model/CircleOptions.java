package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' CircleOptions: what GoogleMap.addCircle puts on the map. */
public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10f;
    float zIndex;
    int fillColor;
    boolean clickable;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
