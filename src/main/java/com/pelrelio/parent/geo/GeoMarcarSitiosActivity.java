/*
 * Lets the user pick a spot on a Google map and name it, then returns it to the calling activity
 * as a PlaceItem. onCreate reads an optional place from the "dire" extra and asks for the map;
 * onMapReady sets up location permission and the client, and draws that place if one was given. A
 * map tap hides the current marker, drops a new one and opens a naming dialog. Saving calls
 * setResult and finish; either button removes the new marker and puts the hidden one back. The
 * fields marker, previousMarker and place are shared by these callbacks.
 */
package com.pelrelio.parent.geo;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.ui.ButtonLabels;

import com.pelrelio.genio.R;
import com.pelrelio.parent.views.CircleTouchView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GeoMarcarSitiosActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener, LocationListener {

    private TextView infoText;
    /**
     * Marker currently on the map; onMapClick, onMapReady and onLocationChanged each replace it.
     */
    Marker marker;
    /**
     * Marker hidden by the latest map tap, shown again when the naming dialog closes; it is never
     * cleared, so it keeps pointing at the last hidden marker.
     */
    Marker previousMarker;
    SupportMapFragment mapFragment;
    GoogleMap map;
    GoogleApiClient googleApiClient;
    Location lastLocation;
    LocationRequest locationRequest;
    /**
     * Both map-type values are constant variables, which is what lets setMapType use them as
     * switch case labels.
     */
    private final int normalMapType = 1;
    private final int satelliteMapType = 3;
    private ImageButton destinoButton;
    private ImageButton saveButton;
    private ImageButton redrawButton;
    private ImageButton drawStateButton;
    private CircleTouchView circleDrawerView;
    private TextView radioText;
    /**
     * Null means a new site is being created; otherwise this is the place being edited, and it is
     * updated in place on save.
     */
    private PlaceItem place = null;
    /**
     * Set only when a place was passed in, in onMapReady; verDestino centres the camera on it.
     */
    private LatLng placeLatLng;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The custom title setup is wrapped so that any failure, such as a missing action bar, is
        // logged and the screen still opens with the default title.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getWindow().getDecorView().setSystemUiVisibility(8192);
            ActionBar ab = getSupportActionBar();
            TextView titleTV = new TextView(this);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            titleTV.setLayoutParams(layoutParams);
            titleTV.setText(getString(R.string.addsite));
            titleTV.setTextColor(getResources().getColor(R.color.colorAccent));
            titleTV.setGravity(Gravity.LEFT);
            // The margin is 30 dp turned into pixels; with a display density of 2.0 it becomes 60
            // px.
            layoutParams.rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
            titleTV.setLayoutParams(layoutParams);
            titleTV.setTextSize(24);
            titleTV.setMaxLines(1);
            titleTV.setEllipsize(TextUtils.TruncateAt.END);
            titleTV.setTypeface(ResourcesCompat.getFont(this, R.font.barlow_bold));

            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(titleTV);
            ab.setDisplayHomeAsUpEnabled(true);
            Resources res = getResources();
            Drawable drawable = res.getDrawable(R.drawable.ic_back2);
            drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            ab.setHomeAsUpIndicator(drawable);
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then map is null, so handlers that touch
        // it depend on that callback having run.
        mapFragment.getMapAsync(this);

        destinoButton = (ImageButton) findViewById(R.id.btnDestino);
        circleDrawerView = (CircleTouchView) findViewById(R.id.circle_drawer_view);
        // All editing controls start hidden; only onMapReady (info text) and onMapClick change
        // their visibility afterwards.
        circleDrawerView.setVisibility(View.GONE);
        drawStateButton = (ImageButton) findViewById(R.id.btn_draw_State);
        redrawButton = (ImageButton) findViewById(R.id.btnRedibujar);
        saveButton = (ImageButton) findViewById(R.id.btnGuardar);
        radioText = (TextView) findViewById(R.id.btnRadio);
        infoText = (TextView) findViewById(R.id.btnInfo);
        infoText.setVisibility(View.INVISIBLE);
        radioText.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        redrawButton.setVisibility(View.INVISIBLE);
        drawStateButton.setVisibility(View.INVISIBLE);
        Intent i = getIntent();
        // May be null when the caller passes no place; onMapReady uses this to choose between
        // new-site and edit mode.
        place = i.getParcelableExtra("dire");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geoschool, menu);
        // Only the map-type item is handled in onOptionsItemSelected; these four are hidden.
        menu.findItem(R.id.mnuActivar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        menu.findItem(R.id.mnuRastreo).setVisible(false);
        menu.findItem(R.id.mnuMenu).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mnuMapa:
                // The item's checked flag tracks satellite mode: unchecked means the normal map is
                // showing, so the first tap switches to hybrid and swaps the icon to a map symbol.
                if (item.isChecked()) {
                    setMapType(normalMapType);
                    item.setIcon(R.drawable.ic_satellite_black_24dp);
                    item.setChecked(false);
                } else {
                    setMapType(satelliteMapType);
                    item.setIcon(R.drawable.ic_map_black_24dp);
                    item.setChecked(true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Values other than the two constants return at once without touching the map.
     */
    public void setMapType(int type) {
        switch (type) {
            case satelliteMapType:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case normalMapType:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            default:
                return;
        }
        // Running onMapReady again rebuilds the location client, reapplies the UI settings and, in
        // edit mode, redraws the place marker and moves the camera back to it.
        onMapReady(map);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Before Android 6 location permission is granted at install time, so the client and
        // my-location layer are set up with no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setScrollGesturesEnabled(true);
                map.getUiSettings().setTiltGesturesEnabled(true);
                map.getUiSettings().setZoomGesturesEnabled(true);

                map.getUiSettings().setRotateGesturesEnabled(true);
                map.getUiSettings().setAllGesturesEnabled(true);

            } else {
                // Map setup continues in onRequestPermissionsResult once the user answers.
                requestLocationPermission();
            }
        } else {
            buildGoogleApiClient();
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);

            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
        }

        // Registered on every path, so a tap can start naming a site even before location
        // permission is granted.
        map.setOnMapClickListener(GeoMarcarSitiosActivity.this);

        // With no place, every control is kept hidden until a tap; destinoButton is hidden here
        // too, since there is no target for verDestino.
        if (place == null) {
            destinoButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            redrawButton.setVisibility(View.INVISIBLE);
            drawStateButton.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
        } else {
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(place.getName());
            // Removing the previous marker keeps repeated calls from setMapType from stacking
            // copies of the place marker.
            if (marker != null)
                marker.remove();
            double degreeLatitude = place.getLatitude();
            double degreeLongitude = place.getLongitude();
            placeLatLng = new LatLng(degreeLatitude, degreeLongitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(placeLatLng);
            markerOptions.draggable(true);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
            marker = map.addMarker(markerOptions);
            // Zoom 16 is used for the place, a tap and a location update; verDestino uses the
            // wider 14.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(placeLatLng, 16f));

        }

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The old marker is only hidden, not removed, so it can be shown again if the dialog is
        // cancelled or closes without a save.
        if (marker != null) {
            previousMarker = marker;
            marker.setVisible(false);
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
        marker = map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
        // Map taps are switched off while the dialog is open, so a second tap cannot hide this
        // marker and overwrite previousMarker; both dialog buttons turn them back on.
        map.setOnMapClickListener(null);
        infoText.setVisibility(View.VISIBLE);
        // %f prints six decimals, so a tap at latitude 40.4168 shows "Lat: 40.416800".
        infoText.setText(String.format("Lat: %f\nLong: %f", latLng.latitude, latLng.longitude));

        final Dialog dialog = new Dialog(GeoMarcarSitiosActivity.this);
        try {
            // Any failure while clearing the window background is only logged; the dialog is still
            // built and shown.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancellable, so the dialog can close only through the OK or cancel button, each of
        // which restores the map listener and markers.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView titulo = (TextView) dialog.findViewById(R.id.txtTitulo);
        titulo.setVisibility(View.GONE);
        TextView texto = (TextView) dialog.findViewById(R.id.txtMsg);
        texto.setText(R.string.nuevonombre);
        final EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);

        if (place != null) {
            // In edit mode the field starts with the current name, so the user can keep it and
            // only move the spot.
            input.setText(place.getName());
        }

        final Button okButton = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setSaveButton(this, okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty name, or one equal to "ParentActivation" ignoring case, returns
                // nothing; the dialog still closes and the markers are restored below.
                if (input.length() > 0) {
                    if (!input.getText().toString().equalsIgnoreCase("ParentActivation")) {
                        String tmpName = new String(input.getText().toString());
                        Intent resultado = new Intent();
                        if (place == null) {
                            // New site: the result holds a fresh PlaceItem at the tapped spot and
                            // "resultop" is 0, so the caller can tell it from an edit.
                            resultado.putExtra("result", new PlaceItem(tmpName, latLng.latitude, latLng.longitude, 0, false));
                            resultado.putExtra("resultop", 0);
                        } else {
                            // Edit: the PlaceItem passed in is updated with the new name and
                            // tapped coordinates and sent back with "resultop" 1.
                            place.setName(tmpName);
                            place.setLatitude(latLng.latitude);
                            place.setLongitude(latLng.longitude);
                            resultado.putExtra("result", place);
                            resultado.putExtra("resultop", 1);
                        }
                        setResult(RESULT_OK, resultado);
                        // finish only schedules the close, so the code after this block still
                        // runs: the tap marker is removed, the old one shown and the dialog
                        // dismissed.
                        finish();
                    }
                }
                // After this button the map click listener is registered again, so another spot
                // can be picked.
                map.setOnMapClickListener(GeoMarcarSitiosActivity.this);
                marker.remove();
                if (previousMarker != null) {
                    marker = previousMarker;
                    marker.setVisible(true);
                }
                dialog.dismiss();
            }
        });
        // Cancel undoes the tap the same way as OK and also hides the coordinate text.
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        ButtonLabels.setCancelButton(this, cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                map.setOnMapClickListener(GeoMarcarSitiosActivity.this);
                marker.remove();
                if (previousMarker != null) {
                    marker = previousMarker;
                    marker.setVisible(true);
                }
                infoText.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes the screen with no result set.
        finish();
        return true;
    }

    /**
     * Called both from onMapReady and from the permission result. A client built earlier is
     * disconnected before the new one is built.
     */
    protected synchronized void buildGoogleApiClient() {
        // onMapReady can run several times via setMapType, so an existing client is disconnected
        // first rather than left connected beside the new one.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect is asynchronous; onConnected or onConnectionFailed is called later.
        googleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // The request asks for an update every 1000 ms at most and at least, using balanced power
        // accuracy rather than high accuracy.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // The result of the permission check is not used.
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update replaces the current marker with one at the device position, so a marked
        // spot on screen gives way to the latest fix.
        lastLocation = location;
        if (marker != null) {
            marker.remove();
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
        marker = map.addMarker(markerOptions);
        // Moving the camera with no animation re-centres the map at zoom 16 on every update.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // Skipped when no client was built, for example while permission is still pending, or
            // it is not connected (the call needs a connected client).
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnecting before super.onDestroy ends the client's connection along with the
        // activity.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Request code used when asking for fine location; onRequestPermissionsResult matches on this
     * value.
     */
    private static final int ACCESS_FINE_LOCATION_INTENT_ID = 99;

    private void requestLocationPermission() {

        // Nothing happens if permission is already granted; onMapReady only calls this when it is
        // not.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // The rationale dialog only asks again when OK is tapped; the answer still arrives
                // in onRequestPermissionsResult.
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(GeoMarcarSitiosActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        ACCESS_FINE_LOCATION_INTENT_ID);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        ACCESS_FINE_LOCATION_INTENT_ID);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_INTENT_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the
                    // location-related task you need to do.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        // Only the client and the my-location layer are set up on this path; the
                        // zoom and gesture settings in onMapReady are applied the next time
                        // onMapReady runs.
                        if (googleApiClient == null)
                            buildGoogleApiClient();
                        map.setMyLocationEnabled(true);
                    }

                } else {

                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Toast.makeText(this, "permission denied",
                            Toast.LENGTH_LONG).show();
                    // Without location permission the screen closes and returns no result to the
                    // caller.
                    finish();
                }
                break;
            }

        }
    }

    /**
     * Takes a View so it can be bound as a click handler; it moves the camera to the passed-in
     * place at zoom 14.
     */
    public void verDestino(View view) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(placeLatLng, 14f));
    }
}
