package com.pelrelio.parent.geo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelrelio.genio.R;

import java.util.ArrayList;

import app.common.SettingsStore;
import app.sync.LocationTracker;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncListener;
import app.ui.UiHelper;
import geo.ui.GeoItemStore;

/**
 * Follow me: the selected child's latest location (the last arrival LocationTracker stored) as one
 * marker on the map, moved each time a new location arrives.
 */
public class GeoVigilame extends AppCompatActivity implements SyncListener, OnMapReadyCallback {
    private GoogleMap googleMap = null;
    private Marker marker = null;
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ServiceManager.getInstanceOrRedirect(this) == null) return;
        setContentView(R.layout.activity_geo_vigilame);
        TextView status = UiHelper.setupToolbar((Toolbar) findViewById(R.id.toolbar), this, getString(R.string.sigueme), null);
        SettingsStore store = SettingsStore.getInstance(this);
        UiHelper.showChildStatus(this, status, store.getHijoNombre(PhoneList.SELECTED), store.isConectado(PhoneList.SELECTED));
        infoText = findViewById(R.id.btnInfo);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        LocationTracker.startDaily(this, PhoneList.SELECTED, true, this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        showLatest();
    }

    private void showLatest() {
        ArrayList<GeoItem> items = new GeoItemStore(this, PhoneList.SELECTED, true).getSortedItems();
        if (googleMap == null || items.isEmpty()) return;
        GeoItem latest = items.get(items.size() - 1);
        LatLng point = new LatLng(latest.getLatitude(), latest.getLongitude());
        if (marker != null) marker.remove();
        marker = googleMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen)));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 17));
        infoText.setText(String.format("Lat: %f\nLong: %f", point.latitude, point.longitude));
    }

    @Override
    public void onUpdated() {
        showLatest();
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onCanceled() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationTracker.stop(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
