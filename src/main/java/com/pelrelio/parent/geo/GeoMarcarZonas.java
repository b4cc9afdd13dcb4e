/*
 * Lets the user pick a geographic zone on a Google map, shown as a marker with a translucent
 * circle, and returns it to the calling activity. onCreate binds the views and asks for the map
 * asynchronously. onMapReady either starts location services or asks for permission, then sets up
 * a new zone or draws the zone passed in the intent, depending on the static existingZoneMode.
 * Taps on the map move the marker and circle, and the grow and shrink handlers resize the circle
 * by the step chosen in the distance dialog. Saving asks for a name and finishes with a GeoItem
 * under the "result" extra.
 */
package com.pelrelio.parent.geo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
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
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import menu.MenuAdapter;

import app.common.SettingsStore;

import app.ui.ButtonLabels;

import java.util.ArrayList;

public class GeoMarcarZonas extends AppCompatActivity  implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener, LocationListener {

    /**
     * Set in onMapReady; every handler that touches it assumes the map callback has already run.
     */
    GoogleMap map;
    Location lastLocation;

    GoogleApiClient apiClient;

    LocationRequest locationRequest;
    /**
     * The marker and circle currently shown for the chosen point. onMapClick, onMapReady,
     * onLocationChanged and the save dialog replace or remove them.
     */
    Marker marker;
    /**
     * Hold the marker and circle that onMapClick hid. They stay on the map, invisible, rather than
     * being removed.
     */
    Marker previousMarker;
    SupportMapFragment mapFragment;
    Circle circle;
    Circle previousCircle;
    /**
     * The point the saved zone uses and the point verDestino centres on. onMapClick and onMapReady
     * set it.
     */
    LatLng selectedLatLng;
    private ImageButton btnRedibujar;
    private MenuItem metrosItem;
    private ImageButton btnDestino;
    private ArrayList<LatLng> points;
    private boolean isActive = false;
    private int counter = 0;
    private FrameLayout fram_map;
    private ImageButton btnGuardar;
    private CircleTouchView circle_drawer_view;
    private GeoItem geoItem;
    private ImageButton btn_draw_State;
    /**
     * Static, so it holds whatever value was last assigned before this activity's map became
     * ready. 0 means a new zone; any other value loads the "direc" extra as an existing zone.
     */
    public static int existingZoneMode;
    private TextView btnRadio, btnInfo;



    /**
     * Codes passed to setMapType. Only the normal and terrain codes are matched there; any other
     * value falls to the default branch and leaves the map unchanged.
     */
    private final int mapTypeNormal = 1 ;
    private final int mapTypeSatellite = 2;
    private final int mapTypeTerrain = 3;
    private final int mapTypeHybrid= 4;
    private final int codeEight=8;
    private final int codeSeven=7;




    /**
     * Asks only when fine location is not yet granted. It uses request code 99, which
     * onRequestPermissionsResult matches.
     */
    private void requestLocationPermission() {
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // True after the user has denied once without choosing "don't ask again". The
            // explanation dialog is shown first, and the request is made only when OK is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {

                //Prompt the user once explanation has been shown
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(GeoMarcarZonas.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        99 );
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
        }
    }


    /**
     * Lets the user pick the step that agrandar and disminuir add or subtract. The ten list
     * positions map, in order, to 5, 10, 50, 100, 200, 500, 1000, 5000, 10000 and 50000 metres.
     */
    private void showDistanceDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_escuchame);


        ArrayList<Elementos  > listaOpc = new ArrayList<>();
        listaOpc.add(new Elementos(String.format("5 M"),0,10));
        listaOpc.add(new Elementos(String.format("10 M"),0,10));
        listaOpc.add(new Elementos(String.format("50 M"),0,10));
        listaOpc.add(new Elementos(String.format("100 M"),0,10));
        listaOpc.add(new Elementos(String.format("200 M"), 0, 10));
        listaOpc.add(new Elementos(String.format("500 M"), 0, 10));
        listaOpc.add(new Elementos(String.format("1 KM"), 0, 10));
        listaOpc.add(new Elementos(String.format("5 KM"), 0, 10));
        listaOpc.add(new Elementos(String.format("10 KM"), 0, 10));
        listaOpc.add(new Elementos(String.format("50 KM"), 0, 10));


        // The list rows come from listaOpc, so the switch positions below must stay in the same
        // order as the entries added above.
        MenuAdapter adapter = new MenuAdapter(this, listaOpc,11);

        ListView listaMenu = (ListView) dialog.findViewById(R.id.listaOpc);
        listaMenu.setAdapter(adapter);

        listaMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                switch (position) {

                    case 0:

                        // Each case stores the step in metres, shows the same label as the menu
                        // item title, and clears the item icon so the text is visible.
                        // getMetrosItem is only set once onCreateOptionsMenu has run, and this
                        // dialog is opened from that menu.
                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(5);
                        getMetrosItem().setTitle("5 M");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();
                        break;
                    case 1:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(10);
                        getMetrosItem().setTitle("10 M");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();
                        break;
                    case 2:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(50);
                        getMetrosItem().setTitle("50 M");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();

                        break;
                    case 3:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(100);
                        getMetrosItem().setTitle("100 M");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();

                        break;
                    case 4:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(200);
                        getMetrosItem().setTitle("200 M");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();

                        break;
                    case 5:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(500);
                        getMetrosItem().setTitle("500 M");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();

                        break;
                    case 6:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(1000);
                        getMetrosItem().setTitle("1 KM");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();

                        break;
                    case 7:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(5000);
                        getMetrosItem().setTitle("5 KM");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();
                        break;
                    case 8:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(10000);
                        getMetrosItem().setTitle("10 KM");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();
                        break;
                    case 9:

                        SettingsStore.getInstance(GeoMarcarZonas.this).setMetrosRadio(50000);
                        getMetrosItem().setTitle("50 KM");
                        getMetrosItem().setIcon(null);
                        dialog.dismiss();
                        break;
                    // Positions outside 0 to 9 cannot come from a ten-row list; this branch leaves
                    // the dialog open.
                    default:
                        break;
                }

            }
        });

        dialog.show();
    }



    /**
     * The terrain code selects the hybrid map type. Other codes besides normal do nothing.
     */
    public void setMapType(int type)
    {

        switch (type)
        {
            case mapTypeNormal: //select RoadMap type

                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case mapTypeTerrain:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            default:
                break;
        }

    }


    public MenuItem getMetrosItem() {
        return metrosItem;
    }

    public void setMetrosItem(MenuItem item) {
        this.metrosItem = item;
    }

    /**
     * Adds one step to the value circle.getRadius() returns and shows it truncated to an int, e.g. 200
     * with a 50 step shows "250M".
     */
    public void agrandar(View view) {

        // The step is the metre value last stored by showDistanceDialog.
        circle.setRadius(circle.getRadius()+ SettingsStore.getInstance(this).getMetrosRadio());

        btnRadio.setText(String.format("%dM",(int)circle.getRadius()));

    }

    /**
     * Subtracts one step while the radius is larger than the step; otherwise it clamps to zero so
     * the radius never goes negative. With a step of 50, a radius of 200 becomes 150, while a
     * radius of 30 becomes 0.
     */
    public void disminuir(View view) {

        if(circle.getRadius()> SettingsStore.getInstance(this).getMetrosRadio() && circle.getRadius()>0)
            circle.setRadius(circle.getRadius()- SettingsStore.getInstance(this).getMetrosRadio());
        else
            circle.setRadius(0);

        btnRadio.setText(String.format("%dM",(int)circle.getRadius()));
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Opens a modal naming dialog that cannot be dismissed by tapping outside it. A valid name
     * ends the activity with the new zone as its result; both buttons then remove the current
     * marker and circle.
     */
    public void guardarNuevaZona(final View view) {

        final Dialog dialog = new Dialog(this);

        // The window may be unavailable here. Any failure is only logged, so the dialog is still
        // built.
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        catch (Exception e)
        {
            Log.d("Genio", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);

        TextView tv_dialog_title = (TextView) dialog.findViewById(R.id.txtTitulo);
        tv_dialog_title.setVisibility(View.GONE);

        TextView tv_dialog_msg = (TextView) dialog.findViewById(R.id.txtMsg);
        tv_dialog_msg.setText(R.string.nuevonombre);

        final EditText editText = (EditText) dialog.findViewById(R.id.nuevoRegistro);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setSaveButton(this,btnOk);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Rejects an empty name and the name "ParentActivation" in any letter case.
                    // For those, the zone is not returned and only the cleanup below runs.
                    if (editText.length() > 0 && !editText.getText().toString().equalsIgnoreCase("ParentActivation")) {

                        String nombreDirec = editText.getText().toString();


                        // The zone takes its centre from selectedLatLng and its radius from the
                        // circle as currently resized, in metres.
                        GeoItem newZone = new GeoItem("", "", selectedLatLng.latitude, selectedLatLng.longitude,
                                nombreDirec, "0", circle.getRadius(),0);


                        // The radius is also stored as a truncated int, so 250.7 metres is kept as
                        // 250.
                        SettingsStore.getInstance(GeoMarcarZonas.this).setRatioMetros((int) circle.getRadius());
                        dialog.dismiss();


                        // The caller reads the zone from the "result" extra when the result code
                        // is RESULT_OK.
                        Intent intent = new Intent();
                        intent.putExtra("result", newZone);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        dialog.dismiss();

                    }

                    // Runs whether or not the name was accepted. It restores the tap listener and
                    // clears the drawn zone, so a rejected name leaves the user choosing a new
                    // point.
                    map.setOnMapClickListener(GeoMarcarZonas.this);
                    marker.remove();
                    if (marker != null) {
                        circle.remove();
                        btnGuardar.setVisibility(View.GONE);
                    } else {
                        circle.remove();
                    }

                    dialog.dismiss();
            }
        });

        Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
        ButtonLabels.setCancelButton(GeoMarcarZonas.this,btnNo);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Cancelling clears the marker and circle only when a marker exists, and hides the
                // save button until the next tap.
                map.setOnMapClickListener(GeoMarcarZonas.this);

                if (marker != null) {
                    marker.remove();
                    circle.remove();
                    btnGuardar.setVisibility(View.GONE);

                }
                dialog.dismiss();
            }
        });


        dialog.show();

    }


    @Override

    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Builds a request with a one-second interval and balanced power accuracy once the location
     * client connects.
     */
    @Override

    public void onConnected(Bundle bundle) {

        locationRequest=new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);



        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }


    /**
     * Each tap hides, rather than removes, the previous marker and circle. It then places a
     * draggable marker and a new 200-metre circle at the tapped point, whatever step is set, and
     * zooms to level 16.
     */
    @Override
    public void onMapClick(final LatLng latLng) {


        if (marker != null && circle != null) {
            previousMarker=marker;
            previousCircle=circle;
            marker.setVisible(false);
            circle.setVisible(false);
       }

        MarkerOptions markerOptions=new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.draggable(true);

        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));

        marker=map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,16));

        circle = map.addCircle(new CircleOptions().zIndex(0.0f).center(latLng).radius(200.0).strokeWidth(0.0f).fillColor(0x55008080).clickable(false));

        selectedLatLng=latLng;//save the current marker

        // The zone controls hidden in onMapReady while existingZoneMode is 0 become visible once a point is
        // chosen.
        btnDestino.setVisibility(View.VISIBLE);
        btnRedibujar.setVisibility(View.VISIBLE);
        btn_draw_State.setVisibility(View.VISIBLE);
        btnGuardar.setVisibility(View.VISIBLE);

        btnRadio.setVisibility(View.VISIBLE);
        btnInfo.setVisibility(View.VISIBLE);
        // Shows the coordinates with six decimals, for example "Lat: 40.416775" on the first line.
        btnInfo.setText(String.format("Lat: %f\nLong: %f",latLng.latitude,latLng.longitude));


    }




    /**
     * Creates the fused-location client with this activity as both connection and failure
     * listener, then starts connecting; onConnected is called when it succeeds.
     */
    protected synchronized void buildApiClient()
    {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
    }




    @Override
    public void onMapReady(GoogleMap googleMap) {
        map=googleMap;

        // Below API 23 permissions are granted at install, so the location setup runs directly.
        // From 23 on, a missing permission defers that setup to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestLocationPermission();

        } else {

            // The null check stops a second client from being built when the permission result has
            // already created one.
            if (apiClient == null)
                buildApiClient();
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
        }



        // Tap handling is enabled whether or not permission was granted, so a zone can be chosen
        // without the user's own location.
        map.setOnMapClickListener(this);

        // 0: no existing zone was passed in to be shown
        if(existingZoneMode==0){
            btnDestino.setVisibility(View.INVISIBLE);
            btnGuardar.setVisibility(View.INVISIBLE);
            btnRedibujar.setVisibility(View.INVISIBLE);
            btn_draw_State.setVisibility(View.INVISIBLE);
            btnRadio.setVisibility(View.INVISIBLE);
            btnInfo.setVisibility(View.INVISIBLE);
        } else {



            // An existing zone comes as the "direc" parcelable extra. Its address is shown as
            // info, and its centre and radius set the marker and circle.
            geoItem = this.getIntent().getParcelableExtra("direc");
            btnInfo.setText(geoItem.getAddress());

            // On the first ready callback these are still null. The check only matters if a marker
            // and circle already exist.
            if(marker!=null && circle!=null){
                marker.remove();
                circle.remove();
            }
            double lat= geoItem.getLatitude();
            double lon= geoItem.getLongitude();


            selectedLatLng=new LatLng(lat,lon);



            MarkerOptions markerOptions=new MarkerOptions();
            markerOptions.position(selectedLatLng);
            markerOptions.draggable(true);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
            marker=map.addMarker(markerOptions);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng,16));

            // Unlike a tap, the circle keeps the stored zone's radius rather than the 200-metre
            // default.
            circle =  map.addCircle(new CircleOptions().zIndex(0.0f).center(selectedLatLng).radius(geoItem.getRadius()).strokeWidth(0.0f).fillColor(0x55008080).clickable(false));

        }
    }



    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_geo2);


        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The custom title setup is wrapped because getSupportActionBar can return null. Any
        // failure is logged and the rest of onCreate still runs.
        try {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            ActionBar actionBar = getSupportActionBar();
            // Change empty title to your style one
            TextView title = new TextView(this);

            ActionBar.LayoutParams params =
                    new ActionBar.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

            title.setLayoutParams(params);
            title.setText(getString(R.string.addzone));
            title.setTextColor(getResources().getColor(R.color.colorAccent));
            title.setGravity(Gravity.LEFT);

            // Thirty density-independent pixels converted to pixels with the system density, so a
            // density of 2 gives a 60-pixel right margin.
            float margin = Resources.getSystem().getDisplayMetrics().density * 30;
            params.rightMargin = (int) margin;
            title.setLayoutParams(params);

            title.setTextSize(24);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);

            Typeface face=	ResourcesCompat.getFont(this, R.font.barlow_bold);
            title.setTypeface(face);

            // Showing only the custom view replaces the default title with the styled TextView
            // above.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(title);
            actionBar.setDisplayHomeAsUpEnabled(true);


            // The back arrow is tinted with the accent colour so it matches the title.
            Drawable backDrawable =   getResources().getDrawable(R.drawable.ic_back2);
            backDrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(backDrawable);
        }
        catch (Exception e)
        {
            Log.d("Genio", Log.getStackTraceString(e));
        }



        points=new ArrayList<>();

        // getMapAsync returns at once; onMapReady is called later with the map.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        btnDestino= (ImageButton) findViewById(R.id.btnDestino);

        fram_map=(FrameLayout)findViewById(R.id.fram_map);


        circle_drawer_view = (CircleTouchView) findViewById(R.id.circle_drawer_view);
        // The drawing overlay starts hidden.
        circle_drawer_view.setVisibility(View.GONE);

        btn_draw_State = (ImageButton) findViewById(R.id.btn_draw_State);


        btnRedibujar= (ImageButton) findViewById(R.id.btnRedibujar);
        btnGuardar= (ImageButton) findViewById(R.id.btnGuardar);

        btnRadio= (TextView) findViewById(R.id.btnRadio);

        btnInfo= (TextView) findViewById(R.id.btnInfo);

    }



    @Override

    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geozonas, menu);

        // Keeps the distance item so showDistanceDialog can change its title. The activation, load
        // and tracking items are hidden on this screen.
        setMetrosItem(menu.findItem(R.id.mnuMetros));
        menu.findItem(R.id.mnuActivar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        menu.findItem(R.id.mnuRastreo).setVisible(false);

        return true;
    }

    /**
     * Replaces the current marker with one at the reported position and recentres there at zoom
     * 16. The new marker is not draggable and has no circle.
     */
    @Override
    public void onLocationChanged(Location location) {

        lastLocation=location;

        if(marker!=null)
            marker.remove();

        LatLng latLng=new LatLng(location.getLatitude(),location.getLongitude());
        MarkerOptions markerOptions=new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));
        marker=map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,16));
    }


    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The checked state records the current map type. Unchecked shows the normal map; checked
        // shows the type set through the terrain code. The icon is switched to point to the other
        // type.
        if(id==R.id.mnuMapa)
        {


            if (item.isChecked()) {
                setMapType(mapTypeNormal);
                item.setIcon(R.drawable.ic_satellite_black_24dp);
                item.setChecked(false);
            } else {
                setMapType(mapTypeTerrain);
                item.setIcon(R.drawable.ic_map_black_24dp);
                item.setChecked(true);
            }


            return true;
        }
        // The distance dialog opens, and the item is then still passed to the superclass because
        // no true is returned here.
        if(id==R.id.mnuMetros)
        {
            showDistanceDialog();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override

    public void onPause() {


         super.onPause();


        // The client exists only after permission was granted, so there may be nothing to remove;
        // the call needs a connected client.
        if (apiClient != null && apiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }

    }

    @Override
    protected void onDestroy() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }




    /**
     * Only request code 99, the one used by requestLocationPermission, is handled. Other codes are
     * ignored.
     */
    @Override

    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

        switch (requestCode)
        {
            case 99:
                // An empty result array, which happens when the request is interrupted, is treated
                // as a denial and shows the toast.
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)

                    {
                        // This repeats the client creation from onMapReady, which was skipped
                        // while permission was missing.
                        if (apiClient == null)
                            buildApiClient();


                        map.setMyLocationEnabled(true);
                    }
                    return;
                }
                else
                {
                    //Permission Denied

                  Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
        }
    }



    /**
     * Centres the map on the chosen point at zoom 14, wider than the 16 used when a point is
     * placed.
     */
    public void verDestino(View view) {

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng,14));
    }



    /**
     * Up navigation just closes the screen; no result is set here, so the caller gets none.
     */
    @Override

    public boolean onSupportNavigateUp() {

        finish();

        return true;
    }

    /**
     * super.onBackPressed already finishes the activity by default; the extra finish() call has no
     * further effect in that case.
     */
    @Override

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }




}
