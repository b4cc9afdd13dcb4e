package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Circle: one circle (radius in metres) on the stand-in GoogleMap. */
public final class Circle {
    private final List<Circle> map;
    private final Runnable redraw;
    private final LatLng center;
    private final int fillColor;
    private final float strokeWidth;
    private double radius;
    private boolean visible = true;

    /** Adds itself to the map's list; redraw runs after each change. */
    public Circle(CircleOptions options, List<Circle> map, Runnable redraw) {
        this.map = map;
        this.redraw = redraw;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
        map.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        redraw.run();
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
