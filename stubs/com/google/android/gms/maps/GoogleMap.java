package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (play-services-maps is not served). It keeps what the app gives
 * it (markers, circles, camera, map type, my-location switch, tap listener) and has the
 * SupportMapFragment's view draw them; a tap on that view reaches the OnMapClickListener. getMarkers
 * and getCircles (not in the real API) let a run read what is on the map.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    OnMapClickListener clickListener;
    View view;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, redraw);
        changed();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
        changed();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** null turns taps off. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** The markers on the map (removed ones are gone), in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The circles on the map (removed ones are gone), in the order they were added. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** Markers and circles run this when they change: the view draws again. */
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            changed();
        }
    };

    private void changed() {
        if (view != null) view.invalidate();
    }
}
