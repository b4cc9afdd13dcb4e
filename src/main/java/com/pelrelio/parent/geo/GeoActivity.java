/*
 * Shows the location records for PhoneList.SELECTED as a paged list beside a Google map, with one
 * marker on the chosen record and the camera moved to it. Loading runs through LocationTracker
 * callbacks: onUpdated posts loadRunnable. That starts or restarts a LoadItemsTask, which rebuilds
 * the sorted list off the main thread and, only when it differs, replaces allItems and redraws the
 * current page. showPage cuts allItems into pages of four, picks one item, and updates the marker,
 * the coordinate label and the navigation buttons; list clicks and the four navigation handlers
 * work on the same fields. The map and the fused-location client are set up once the map is ready
 * and fine location is granted, with a permission request under code 99 otherwise. A
 * ServiceManager listener shows or hides a wait dialog while the activity is resumed and can send
 * the app back to its launcher.
 */
package com.pelrelio.parent.geo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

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
import com.google.android.material.navigation.NavigationView;

import app.help.HelpDialog;
import geo.ui.GeoItemAdapter;
import geo.ui.GeoItemStore;
import app.common.SettingsStore;
import app.sync.LocationTracker;
import app.sync.LoginCallback;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncUtils;
import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements each callback interface itself, so the map, the location client, the drawer, the
 * list, back handling and LocationTracker all report to this one instance and share its fields.
 */
public class GeoActivity extends AppCompatActivity implements SyncListener,
    NavigationView.OnNavigationItemSelectedListener,
    LocationListener, OnMapReadyCallback, BackListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemClickListener {

    /**
     * Map type codes for setMapType; only modeOne and modeThree have a case there, and any other
     * value falls to the empty default.
     */
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;

    private GeoItemStore dataLoader = null;
    /**
     * Full sorted list from the last LoadItemsTask whose result differed from the one before; it
     * is replaced as a whole in onPostExecute and not edited in place.
     */
    private ArrayList<GeoItem> allItems = new ArrayList<>();
    /**
     * Items of the current page, at most four, cleared and refilled by showPage. The adapter is
     * built on this same list object, so it must be changed in place rather than reassigned for
     * the adapter to show it.
     */
    private ArrayList<GeoItem> pageItems = new ArrayList<>();
    private int firstRow = 0;
    private int lastRow = 0;
    private LoadingIndicator trackingController = null;
    /**
     * Position the camera centers on; set by showPage, onItemClick and onLocationChanged and read
     * by moveCameraToSelected.
     */
    private LatLng selectedLatLng = null;
    GoogleMap googleMap = null;
    Location lastLocation;
    /**
     * Only one marker is kept on the map. When it is placed by showPage or onItemClick its tag
     * holds the GeoItem it shows; the marker placed by onLocationChanged carries no tag.
     */
    Marker selectedMarker;
    LocationRequest locationRequest;
    GoogleApiClient apiClient;
    private GeoItemAdapter itemAdapter;
    private ListView itemList;
    /**
     * pageCount is the item count divided by four, rounded up, set in onPostExecute; currentPage
     * is the index last passed through showPage.
     */
    private int pageCount = 0;
    private int currentPage = 0;
    private TextView pageCounter;

    //constantes
    private final int hintCodeA = 8;
    private final int hintCodeB = 7;

    private ServiceManager sessionManager = null;
    private WaitDialog connectionHelper = null;
    /**
     * True between onResume and onPause; stateListener only toggles the wait dialog while it is
     * set.
     */
    private boolean isResumed = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Chooses in onUpdated between posting the load at once and posting it after 5000 ms.
     */
    private boolean useImmediatePost = true;
    /**
     * Lets moveCameraToSelected apply a fixed zoom once; after that the map's current zoom is
     * kept.
     */
    private boolean firstZoom = true;
    SupportMapFragment mapFragment;
    private MenuItem mapMenuItem;
    private TextView radioText;
    private TextView infoText; //informacion de coordenadas
    private ImageButton destinationButton; // destiny marker button
    private ImageButton redrawButton; // btnRedraw
    private ImageButton drawStateButton; // btnDrawState
    private ImageButton saveButton; // btnSave
    private String selectedState;
    private TextView toolbarController;
    private CircleTouchView circleDrawerView;
    
    /**
     * Asks for fine location only when it is not already granted. When the platform says a
     * rationale should be shown, the request waits until the dialog's OK is pressed; otherwise it
     * is made at once. Code 99 is the one handled in onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this).setTitle("Location Permission Needed").setMessage("This app needs the Location permission, please accept to use location functionality").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(GeoActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                    }
                }).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
        }
    }
    /**
     * Shows page pageIndex of allItems and selects one item on it: the first when fromRear is
     * true, the last otherwise. An index past the end is clamped to the last page, and with no
     * pages it becomes 0 with the counter reading 1/1. Any exception ends the update silently,
     * leaving the steps done before it in place.
     */
    private void showPage(int pageIndex, boolean fromRear) {
        try {
            if (pageCount == 0) {
                pageIndex = 0;
            } else if (pageIndex >= pageCount) {
                pageIndex = pageCount - 1;
            }

            pageItems.clear();

            // A negative index while pages exist fails this test, so the page stays empty, the
            // marker is removed below and currentPage takes that negative value.
            if (pageIndex >= 0 && pageIndex < pageCount || pageCount == 0) {
                if (pageCount == 0) {
                    pageCounter.setText("1/1");
                } else {
                    pageCounter.setText(String.format("%d/%d", pageIndex + 1, pageCount));
                }
                // Page i covers indices i*4 to i*4+3, stopped at the list end; with nine items,
                // page 2 starts at index 8 and holds only item 8.
                for (int i = pageIndex * 4, maxItem = i + 4; i < maxItem && i < allItems.size(); i++) {
                    pageItems.add(allItems.get(i));
                }
            }

            GeoItem selection = null;
            boolean selectionChanged = false;

            if (pageItems.size() > 0) {
                // Forward moves (irSiguiente, irUltima) and reloads pass true and pick the top of
                // the page; irAtras and irPrimera pass false and pick its bottom, the item nearest
                // the page just left when moving back.
                selection = fromRear ? pageItems.get(0) : pageItems.get(pageItems.size() - 1);
            }

            currentPage = pageIndex;

            updateNavigationButtons();

            // An empty page leaves nothing selected, so any marker is dropped rather than left on
            // an item that is no longer listed.
            if (selection == null) {
                if (selectedMarker != null) {
                    selectedMarker.remove();
                    selectedMarker = null;
                }
            } else {
                if (selectedMarker != null) {
                    // The marker is removed only when the chosen item differs from the one tagged
                    // on the old marker. selectionChanged is set in that case, or when there was
                    // no marker.
                    if (selection.compareTo(((GeoItem) selectedMarker.getTag())) != 0) {
                        selectionChanged = true;
                        selectedMarker.remove();
                        selectedMarker = null;
                    }
                } else {
                    selectionChanged = true;
                }
            }

            // Runs even when the selection is unchanged, because pageItems was just refilled and
            // its flags must be rewritten.
            markSelectedItem(selection != null ? selection.getTitle() : "");

            boolean shouldShowMarker = selectionChanged;

            // selectionChanged is only set when selection is non-null, so selection can be
            // dereferenced here. Without a map the flags still change, but no marker, camera move
            // or coordinates follow.
            if (shouldShowMarker && googleMap != null) {
                double latitude = selection.getLatitude();
                double longitude = selection.getLongitude();
                selectedLatLng = new LatLng(latitude, longitude);

                // agregamos un marcador
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(selectedLatLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
                selectedMarker = googleMap.addMarker(markerOptions);
                // The tag lets the next showPage or onItemClick see whether the marker already
                // shows a given item and skip replacing it.
                selectedMarker.setTag(selection);

                // acercamos la camara
                moveCameraToSelected(true);

                // coordenadas
                infoText.setVisibility(View.VISIBLE);
                // %f prints six decimals using the default locale's decimal separator.
                infoText.setText(String.format("Lat: %f\nLong: %f", latitude, longitude));
            }

            // Set visible on each pass that gets this far, including when the page is empty.
            destinationButton.setVisibility(View.VISIBLE);

            // The list redraws from pageItems, which now holds the new page and its flags.
            itemAdapter.notifyDataSetInvalidated();
        } catch (Exception e) {
        }
    }

    /**
     * Updates navigation buttons state (grayed or not).
     */
    private void updateNavigationButtons() {
        // Each button gets an icon, the same drawable id stored as a tag under
        // R.id.help_show_item, and an enabled flag. Zero and one page disable all four; otherwise
        // first and back depend on currentPage being 0, next and last on it being pageCount - 1.
        // With pageCount 3 and currentPage 0, first and back are disabled and next and last
        // enabled.
        try {
            ImageButton btnFirst = findViewById(R.id.first);
            ImageButton btnPrevious = findViewById(R.id.back);
            ImageButton btnNext = findViewById(R.id.next);
            ImageButton btnLast = findViewById(R.id.last);

            boolean isLastPage;

            if (pageCount == 0) {
                btnFirst.setImageResource(R.drawable.ic_first_disabled);
                btnFirst.setTag(R.id.help_show_item, R.drawable.ic_first_disabled);
                btnFirst.setEnabled(false);
                btnPrevious.setImageResource(R.drawable.ic_back_disabled);
                btnPrevious.setTag(R.id.help_show_item, R.drawable.ic_back_disabled);
                btnPrevious.setEnabled(false);
                btnNext.setImageResource(R.drawable.ic_next_disabled);
                btnNext.setTag(R.id.help_show_item, R.drawable.ic_next_disabled);
                btnNext.setEnabled(false);
                btnLast.setImageResource(R.drawable.ic_last_disabled);
                btnLast.setTag(R.id.help_show_item, R.drawable.ic_last_disabled);
                btnLast.setEnabled(false);
            } else if (pageCount == 1) {
                btnFirst.setImageResource(R.drawable.ic_first_disabled);
                btnFirst.setTag(R.id.help_show_item, R.drawable.ic_first_disabled);
                btnFirst.setEnabled(false);
                btnPrevious.setImageResource(R.drawable.ic_back_disabled);
                btnPrevious.setTag(R.id.help_show_item, R.drawable.ic_back_disabled);
                btnPrevious.setEnabled(false);
                btnNext.setImageResource(R.drawable.ic_next_disabled);
                btnNext.setTag(R.id.help_show_item, R.drawable.ic_next_disabled);
                btnNext.setEnabled(false);
                btnLast.setImageResource(R.drawable.ic_last_disabled);
                btnLast.setTag(R.id.help_show_item, R.drawable.ic_last_disabled);
                btnLast.setEnabled(false);
            } else {
                isLastPage = currentPage == (pageCount - 1);
                boolean isFirstPage = currentPage == 0;

                if (isFirstPage) {
                    btnFirst.setImageResource(R.drawable.ic_first_disabled);
                    btnFirst.setTag(R.id.help_show_item, R.drawable.ic_first_disabled);
                    btnFirst.setEnabled(false);
                    btnPrevious.setImageResource(R.drawable.ic_back_disabled);
                    btnPrevious.setTag(R.id.help_show_item, R.drawable.ic_back_disabled);
                    btnPrevious.setEnabled(false);
                } else {
                    btnFirst.setImageResource(R.drawable.ic_first);
                    btnFirst.setTag(R.id.help_show_item, R.drawable.ic_first);
                    btnFirst.setEnabled(true);
                    btnPrevious.setImageResource(R.drawable.ic_back);
                    btnPrevious.setTag(R.id.help_show_item, R.drawable.ic_back);
                    btnPrevious.setEnabled(true);
                }

                if (isLastPage) {
                    btnNext.setImageResource(R.drawable.ic_next_disabled);
                    btnNext.setTag(R.id.help_show_item, R.drawable.ic_next_disabled);
                    btnNext.setEnabled(false);
                    btnLast.setImageResource(R.drawable.ic_last_disabled);
                    btnLast.setTag(R.id.help_show_item, R.drawable.ic_last_disabled);
                    btnLast.setEnabled(false);
                } else {
                    btnNext.setImageResource(R.drawable.ic_next);
                    btnNext.setTag(R.id.help_show_item, R.drawable.ic_next);
                    btnNext.setEnabled(true);
                    btnLast.setImageResource(R.drawable.ic_last);
                    btnLast.setTag(R.id.help_show_item, R.drawable.ic_last);
                    btnLast.setEnabled(true);
                }
            }
        } catch (Exception e) {
        }
    }

    /* google maps */
    @Override
    public void onMapReady(GoogleMap gMap) {
        // Stores the map and, once fine location is held, connects the location client and turns
        // on the my-location layer, compass, zoom controls and all gestures while hiding the map
        // toolbar. Below API 23 the permission comes at install time, so the runtime check is
        // skipped. Without the permission only the request is made, and onRequestPermissionsResult
        // enables the location layer later. An exception leaves googleMap null, which the other
        // map users check before touching it.
        try {
            googleMap = gMap;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //validamos si ya disponemos del permiso
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    buildApiClient();
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    googleMap.getUiSettings().setScrollGesturesEnabled(true);
                    googleMap.getUiSettings().setTiltGesturesEnabled(true);
                    googleMap.getUiSettings().setZoomGesturesEnabled(true);
                    googleMap.getUiSettings().setRotateGesturesEnabled(true);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                } else {
                    requestLocationPermission();
                }
            } else {
                buildApiClient();
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setAllGesturesEnabled(true);
            }
        } catch (Exception ex) {
            googleMap = null;
        }
    }

    /**
     * Replaces any existing client: the old one is disconnected before the new one is built and
     * connected. Results arrive through onConnected or onConnectionFailed, and synchronized covers
     * the check-and-replace of apiClient.
     */
    protected synchronized void buildApiClient() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
    }

    /* google maps */

    public void setMapType(int mapType) {
        // Nothing happens until onMapReady has stored the map.
        try {
            if (googleMap != null) {
                switch (mapType) {
                    case modeOne:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // Re-running onMapReady reapplies the UI settings after the type change.
                        // It also builds and connects a new apiClient each time the type is
                        // toggled, disconnecting the one before.
                        onMapReady(googleMap);
                        break;
                    case modeThree:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        onMapReady(googleMap);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
        }
    }

    public MenuItem getMapMenuItem() {
        return mapMenuItem;
    }

    /**
     * Holds the mnuRastreo item stored by onCreateOptionsMenu; the back and up handlers read it.
     */
    public void setMapMenuItem(MenuItem mapMenuItem) {
        this.mapMenuItem = mapMenuItem;
    }

    /**
     * The address field serves as a selection flag on the current page: "1" on each item whose
     * title equals title, "0" on the rest. Items sharing a title are all flagged.
     */
    public void markSelectedItem(String title) {
        try {
            for (GeoItem item : pageItems) {
                item.setAddress(item.getTitle().equals(title) ? "1" : "0");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Centers the camera on selectedLatLng. On the first move, or while zoom is still 0, it uses
     * zoom 19 when closeUp is true and 7 otherwise, then clears firstZoom; later moves keep the
     * current zoom. So a first selection from showPage opens at 19, while a first location fix or
     * list click opens at 7.
     */
    public void moveCameraToSelected(boolean closeUp) {
        try {
            if (selectedLatLng != null && googleMap != null) {
                if (googleMap.getCameraPosition().zoom == 0.0f || firstZoom) {
                    // acercamos la camara
                    if (closeUp) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 19));
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 7));
                    }
                    firstZoom = false;
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, googleMap.getCameraPosition().zoom));
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReady() {
        // LocationTracker callbacks: the loading indicator is shown when tracking starts and
        // dismissed when it completes, is canceled or reports an update.
        try {
            trackingController.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCompleted() {
        try {
            trackingController.dismiss(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdated() {
        try {
            // Removing the pending runnable first means a burst of updates queues a single load;
            // on the delayed branch, updates less than 5000 ms apart keep pushing that load back.
            mainHandler.removeCallbacks(loadRunnable);

            if (useImmediatePost) {
                mainHandler.post(loadRunnable);
            } else {
                mainHandler.postDelayed(loadRunnable, 5000);
            }
        } catch (Exception e) {
        }

        // Kept in its own try so the indicator is still dismissed if scheduling the load throws.
        try {
            trackingController.dismiss(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void finish() {
        // Every exit through finish plays the slide animation, including back, up and
        // onBackPressed2.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the single marker with one at the device's new position; that marker carries no
        // GeoItem tag. The camera move uses closeUp false, so a first fix opens at zoom 7 and
        // later fixes keep the current zoom.
        try {
            lastLocation = location;
            if (selectedMarker != null) {
                selectedMarker.remove();
            }

            if (googleMap != null) {
                //place marker
                selectedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(selectedLatLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
                selectedMarker = googleMap.addMarker(markerOptions);
                moveCameraToSelected(false);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the drawer if it is open and then finishes the activity in every case.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        boolean shown = getMapMenuItem().isEnabled();
        finish();
        return true;
    }

    /*
     * Navigation buttons.
     */
    public void irAtras(View v) {
        // Steps back one page and selects its last item; on page 0 nothing happens.
        try {
            if (currentPage > 0) {
                showPage(currentPage - 1, false);
            }
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
    }

    /**
     * Jumps to page 0 and selects its last item.
     */
    public void irPrimera(View v) {
        try {
            showPage(0, false);
            updateNavigationButtons();
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
    }

    /**
     * Steps forward one page and selects its first item; nothing happens on the last page or when
     * there are no pages, since currentPage 0 is not below -1.
     */
    public void irSiguiente(View v) {
        try {
            if (currentPage < (pageCount - 1)) {
                showPage(currentPage + 1, true);
            }
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
    }

    /**
     * With no pages, pageCount - 1 is -1 and showPage turns it into 0; otherwise the last page is
     * shown with its first item selected.
     */
    public void irUltima(View v) {
        try {
            showPage(pageCount - 1, true);
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Builds a balanced-power request with 1000 ms as both interval and fastest interval and
        // keeps it in locationRequest.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Every drawer item only closes the drawer; the id is not acted on.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, then the drawer is closed if open and the activity
        // finished.
        super.onBackPressed();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        boolean shown = getMapMenuItem().isEnabled();
        finish();
    }

    @Override
    public void onCanceled() {
        try {
            trackingController.dismiss(true);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getInstanceOrRedirect may return null; then no layout, views, loader or adapter are set
        // up and only connectionHelper exists, so later callbacks rely on their try blocks.
        super.onCreate(savedInstanceState);
        sessionManager = ServiceManager.getInstanceOrRedirect(this);
        connectionHelper = new WaitDialog(this, this);
        if (sessionManager != null) {
            // Registered before any view exists; onDestroy removes it.
            sessionManager.addListener(stateListener);

            setContentView(R.layout.activity_geo);

            trackingController = new LoadingIndicator(this, this);

            // The toolbar is set up before applyPreferences because applyPreferences writes the
            // status into toolbarController.
            try {
                toolbarController = UiHelper.setupToolbar((Toolbar) findViewById(R.id.toolbar),
                    GeoActivity.this, getString(R.string.geoschool), toolbarCallbacks);
                applyPreferences();
            } catch (Exception e) {
                Log.d("Genio", Log.getStackTraceString(e));
            }

            selectedState = PhoneList.SELECTED;

            FragmentManager fragManager = getSupportFragmentManager();
            mapFragment = (SupportMapFragment) fragManager.findFragmentById(R.id.map);
            // onMapReady arrives later and asynchronously; until then googleMap stays null and
            // showPage and onItemClick skip markers.
            mapFragment.getMapAsync(this);

            itemList = findViewById(R.id.listaMaps);
            NavigationView navigationView = findViewById(R.id.nav_view);
            View headerView = navigationView.inflateHeaderView(R.layout.nav_header_geo);
            pageCounter = headerView.findViewById(R.id.numPaginas);
            // List clicks go to onItemClick with a position into pageItems.
            itemList.setOnItemClickListener(this);

            // The destination button, coordinates label and drawing controls start hidden;
            // showPage and onItemClick reveal the first two, and circleDrawerView is taken out of
            // the layout with GONE.
            destinationButton = findViewById(R.id.btnDestino);
            destinationButton.setVisibility(View.INVISIBLE);

            circleDrawerView = findViewById(R.id.circle_drawer_view);
            circleDrawerView.setVisibility(View.GONE);

            drawStateButton = findViewById(R.id.btn_draw_State);
            redrawButton = findViewById(R.id.btnRedibujar);
            saveButton = findViewById(R.id.btnGuardar);
            radioText = findViewById(R.id.btnRadio);
            infoText = findViewById(R.id.btnInfo);
            infoText.setVisibility(View.INVISIBLE);
            radioText.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            redrawButton.setVisibility(View.INVISIBLE);
            drawStateButton.setVisibility(View.INVISIBLE);

            dataLoader = new GeoItemStore(this, PhoneList.SELECTED, true);

            try {
                // Only when online, the loader is shown and daily tracking started for
                // PhoneList.SELECTED, passing this activity, whose SyncListener methods show and
                // dismiss the loader and schedule loads.
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        GeoActivity.this.trackingController.show();
                        LocationTracker.startDaily(GeoActivity.this, PhoneList.SELECTED, true, GeoActivity.this);
                    }
                });
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }

            // Bound to pageItems itself, so the clear and add calls in showPage are what the list
            // displays.
            itemAdapter = new GeoItemAdapter(this, pageItems);
            itemList.setAdapter(itemAdapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geoschool, menu);
        // mnuRastreo is kept for the back and up handlers and then hidden, along with mnuActivar
        // and mnuCargar.
        setMapMenuItem(menu.findItem(R.id.mnuRastreo));
        MenuItem menuItem = menu.findItem(R.id.mnuMenu);

        MenuItem activate = menu.findItem(R.id.mnuActivar);
        activate.setVisible(false);

        MenuItem arrow = menu.findItem(R.id.mnuRastreo);
        arrow.setVisible(false);

        MenuItem go = menu.findItem(R.id.mnuCargar);
        go.setVisible(false);

        // Called here as well as in onResume, after the menu exists.
        UiHelper.onActivityResumed(this);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All four cleanup steps share one try block, so a failure in an earlier step skips the
        // later ones, including removing stateListener.
        try {
            if (apiClient != null) {
                apiClient.disconnect();
            }
            trackingController.dismiss(true);
            LocationTracker.stop(this);
            sessionManager.removeListener(stateListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Clicking the item already under the marker only refreshes the list and closes the
        // drawer. Clicking another item replaces the marker, recenters with closeUp false, and
        // rewrites the flags and coordinates. A marker left by onLocationChanged has no tag, so
        // destination is null, that marker stays and no item marker is added.
        try {
            if (googleMap != null) {

                GeoItem item = pageItems.get(position);
                GeoItem destination = selectedMarker != null ? ((GeoItem) selectedMarker.getTag()) : null;

                if (destination != null && item.compareTo(destination) != 0) {
                    selectedMarker.remove();
                    selectedMarker = null;
                }

                if (selectedMarker == null) {
                    double latitude = item.getLatitude();
                    double longitude = item.getLongitude();
                    selectedLatLng = new LatLng(latitude, longitude);

                    // agregamos un marcador
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(selectedLatLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
                    selectedMarker = googleMap.addMarker(markerOptions);
                    selectedMarker.setTag(item);
                    moveCameraToSelected(false);
                    destinationButton.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(String.format("Lat: %f\nLong: %f", latitude, longitude));
                    markSelectedItem(item.getTitle());
                }

                // Redraws the rows so the new "1" flag is shown.
                itemAdapter.notifyDataSetChanged();

                // ocultamos el panel lateral
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.mnuMapa:
                // The checked state records which type is on: unchecked switches to hybrid and
                // checks the item, checked switches back to normal, and the icon is swapped each
                // time.
                if (item.isChecked()) {
                    setMapType(modeOne);
                    item.setIcon(R.drawable.ic_satellite_black_24dp);
                    item.setChecked(false);
                } else {
                    setMapType(modeThree);
                    item.setIcon(R.drawable.ic_map_black_24dp);
                    item.setChecked(true);
                }
                break;
            // Hidden in onCreateOptionsMenu and consumed here without action.
            case R.id.mnuCargar:

                break;
            // Toggles the drawer open or closed.
            case R.id.mnuMenu:
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        // Stops fused location updates for this listener while a client exists, and clears
        // isResumed so connection changes stop showing the wait dialog until onResume.
        super.onPause();

        try {
            if (apiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        } catch (Exception e) {
        }

        try {
            isResumed = false;
            connectionHelper.dismiss(true);
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 99 is the request code used by requestLocationPermission.
            case 99: {
                try {
                    // An empty grantResults, which the platform delivers when the request is
                    // interrupted, counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // A client already built by onMapReady is kept. Only the location
                            // layer and its button are enabled here, not the other UI settings set
                            // in onMapReady.
                            if (apiClient == null) {
                                buildApiClient();
                            }
                            if (googleMap != null) {
                                googleMap.setMyLocationEnabled(true);
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            }
                        }
                    } else {
                        //permission is denied
                        Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                    }
                    break;
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Marks the activity resumed and shows the wait dialog at once when offline; stateListener
        // handles later changes.
        super.onResume();

        try {
            isResumed = true;
            UiHelper.onActivityResumed(this);
            if (!NetworkReceiver.isOnline(this)) {
                connectionHelper.show();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed2() {
        // Back through BackListener finishes directly, without the drawer handling in
        // onBackPressed.
        finish();
    }

    public void verDestino(View v) {
        moveCameraToSelected(false);
    }

    /**
     * Registered on the ServiceManager in onCreate and removed in onDestroy.
     */
    SyncCallback stateListener = new SyncCallback() {
        @Override
        public void onChanged(boolean enabled) {
            try {
                // Only while resumed: a disabled state shows the wait dialog and an enabled one
                // dismisses it.
                if (connectionHelper != null && isResumed) {
                    if (!enabled) {
                        connectionHelper.show();
                    } else {
                        connectionHelper.dismiss(true);
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onCompleted() {
            try {
                // Sends the app back to its launcher through sessionManager and removes this task.
                if (sessionManager != null) {
                    sessionManager.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onFailed() {
            try {
                // Refreshes the toolbar status and restarts daily tracking with false as the third
                // argument, where onCreate passes true.
                applyPreferences();
                LocationTracker.startDaily(GeoActivity.this, PhoneList.SELECTED, false, GeoActivity.this);
            } catch (Exception e) {

            }
        }
    };


    /**
     * Reads the stored name and connected flag for PhoneList.SELECTED and shows them in the
     * toolbar; any failure leaves the toolbar as it was.
     */
    private void applyPreferences() {
        try {
            SettingsStore store = SettingsStore.getInstance(this);

            String name = store.getHijoNombre(PhoneList.SELECTED);
            boolean active = store.isConectado(PhoneList.SELECTED);

            UiHelper.showChildStatus(GeoActivity.this, toolbarController, name, active);

            selectedState = PhoneList.SELECTED;
        } catch (Exception ex) {
        }
    }

    /**
     * Non-null while a LoadItemsTask is running; read and written only on the main thread, by
     * loadRunnable and onPostExecute.
     */
    private LoadItemsTask loadTask = null;

    /**
     * Starts a load when none is running and otherwise asks the running one to start over, so at
     * most one task runs at a time.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (loadTask == null) {
                    loadTask = new LoadItemsTask();
                    loadTask.execute();
                } else {
                    loadTask.restart();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Builds a fresh list on a background thread and returns null when it matches allItems, so
     * onPostExecute only redraws on a change.
     */
    private class LoadItemsTask extends AsyncTask<Void, Integer, ArrayList<GeoItem>> {
        /**
         * Starts true but is reset right before the first fetch, so only restarts requested after
         * that point have any effect.
         */
        private volatile boolean restartRequested = true;

        @Override
        protected ArrayList<GeoItem> doInBackground(Void... voids) {
            // Items come from a new GeoItemStore, have their flag reset to "0" and are sorted with
            // ReverseDescriptionComparator. A restart seen during the loop reloads the store and
            // discards the partial list.
            ArrayList<GeoItem> freshItems = new ArrayList<>();

            try {
                restartRequested = false;

                ArrayList<GeoItem> sourceItems = new GeoItemStore(GeoActivity.this, PhoneList.SELECTED, true).getSortedItems();

                // i is advanced inside the body so the restart branch can reset it to 0 and
                // continue without skipping an item.
                for (int i = 0; i < sourceItems.size(); ) {
                    if (restartRequested) {
                        restartRequested = false;
                        sourceItems = new GeoItemStore(GeoActivity.this, PhoneList.SELECTED, true).getSortedItems();
                        freshItems.clear();
                        i = 0;
                        continue;
                    }

                    GeoItem item = sourceItems.get(i);
                    i++;

                    // valores falsos por default
                    item.setAddress("0");

                    freshItems.add(item);
                }

                Collections.sort(freshItems, new GeoItem.ReverseDescriptionComparator());
            } catch (Exception ignored) {
            }

            // The lists match only when sizes are equal and isSameAs holds at every index; two
            // lists of 5 that differ at index 3 count as changed. If loading threw, the empty or
            // partial list is still compared and may replace allItems.
            boolean unchanged = allItems.size() == freshItems.size();

            if (unchanged) {
                for (int i = 0; i < allItems.size(); i++) {
                    if (!allItems.get(i).isSameAs(freshItems.get(i))) {
                        unchanged = false;
                        break;
                    }
                }
            }

            if (unchanged) {
                // no actualizamos nada, existen los mismos elementos
                freshItems = null;
            }

            return freshItems;
        }

        @Override
        protected void onPostExecute(ArrayList<GeoItem> items) {
            // Cleared on the main thread so the next loadRunnable run creates a new task; a
            // restart requested after the loop finished triggers a fresh load.
            loadTask = null;
            if (restartRequested) {
                mainHandler.post(loadRunnable);
            }
            if (items != null) {
                try {
                    allItems = items;
                    // paginas de 4 elementos, la ultima puede estar incompleta
                    pageCount = (allItems.size() + 3) / 4;
                    // currentPage is kept across reloads and clamped by showPage if the list
                    // shrank; fromRear true selects the first item on it.
                    showPage(currentPage, true);
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Called on the main thread while doInBackground may be looping; volatile makes the new
         * value visible to that thread.
         */
        public void restart() {
            restartRequested = true;
        }
    }

    /**
     * Passed to UiHelper.setupToolbar in onCreate.
     */
    UiHelper.ToolbarListener toolbarCallbacks = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                // The dialog is shown only when its shouldShow allows it.
                HelpDialog dialog = new HelpDialog(GeoActivity.this, 128);
                if (dialog.shouldShow()) {
                    dialog.show();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onHelpClick() {
            try {
                // Shows the help from R.array.help_geo with a highlight listener that overrides
                // nothing.
                UiHelper.showHelp(GeoActivity.this, 64, R.array.help_geo, new HighlightLayout.HighlightListener() {
                    // do nothing
                });
            } catch (Exception ignored) {
            }
        }
    };
}
