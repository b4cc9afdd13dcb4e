package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Marker: one marker on the stand-in GoogleMap. */
public final class Marker {
    private final List<Marker> map;
    private final Runnable redraw;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private Object tag;
    private boolean visible = true;

    /** Adds itself to the map's list; redraw runs after each change. */
    public Marker(MarkerOptions options, List<Marker> map, Runnable redraw) {
        this.map = map;
        this.redraw = redraw;
        position = options.position;
        icon = options.icon;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /** The icon's drawable resource, or 0 for the default marker. */
    public int getIconResource() {
        return icon == null ? 0 : icon.resourceId;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        map.remove(this);
        redraw.run();
    }
}
