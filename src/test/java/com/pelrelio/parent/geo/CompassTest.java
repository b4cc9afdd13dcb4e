package com.pelrelio.parent.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelrelio.genio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.sync.AuthManager;
import app.sync.ServiceManager;
import app.ui.HighlightLayout;
import geo.ui.PlaceItemStore;
import testutil.MainMenu;
import testutil.SyncState;

/** Jobs 24-30 (compass) and 31-32 (marking a place), from the geo menu; unique place names. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    @Rule
    public final ExternalResource session = MainMenu.session();
    private static final String CM = "cm/" + Geo.S;

    private static BrujulaActivity open() {
        SyncState.set(CM, Map.of("ac", 0, "si", Map.of(
                "Casa", Map.of("la", 40.41, "lo", -3.70, "ac", 1),
                "Colegio", Map.of("la", 40.45, "lo", -3.69, "ac", 0))));
        return Geo.open(true, 3, BrujulaActivity.class);
    }

    /** Marks a place in GeoMarcarSitiosActivity (31) and hands the result to the manager. */
    private GeoMarcarSitiosActivity mark(GestionarSitiosActivity manager, String name) {
        Intent toMark = shadowOf(manager).peekNextStartedActivity();
        GeoMarcarSitiosActivity mark = MainMenu.next(manager, GeoMarcarSitiosActivity.class);
        GoogleMap map = Geo.map(mark);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.5, -3.6), 16));
        View mapView = mark.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        Geo.tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        ((EditText) Geo.inDialog(R.id.nuevoRegistro)).setText(name);
        Geo.click(Geo.inDialog(R.id.btnOk));
        assertEquals(Activity.RESULT_OK, shadowOf(mark).getResultCode());
        shadowOf(manager).receiveResult(toMark, Activity.RESULT_OK, shadowOf(mark).getResultIntent());
        SyncState.idle();
        return mark;
    }

    @Test // 24, 25, 26, 28: the child's places, compass on, target chosen, sync updates
    public void placesSwitchAndTarget() {
        BrujulaActivity compass = open();
        Spinner places = compass.findViewById(R.id.spinnerven);
        assertEquals(2, places.getCount());
        assertEquals("Casa", places.getSelectedItem());
        assertFalse(compass.getActivateMenuItem().isChecked());
        assertFalse(places.isEnabled());

        compass.onOptionsItemSelected(compass.getActivateMenuItem());
        SyncState.idle();
        assertEquals(1L, SyncState.get(CM + "/ac"));
        assertTrue(compass.getActivateMenuItem().isChecked());
        assertTrue(places.isEnabled());
        Map<?, ?> notice = (Map<?, ?>) ((Map<?, ?>) SyncState.get("nt/" + Geo.S)).values().iterator().next();
        assertEquals(11L, notice.get("ac"));

        places.setSelection(1);
        SyncState.idle();
        assertEquals(1L, SyncState.get(CM + "/si/Colegio/ac"));
        assertEquals(0L, SyncState.get(CM + "/si/Casa/ac"));
        SyncState.set(CM + "/ac", 0);                                 // the child turns it off
        assertFalse(compass.getActivateMenuItem().isChecked());
    }

    @Test // 27, 31, 32: the place manager adds and edits places marked on the map; names stay unique
    public void placeManagerAndMarking() {
        BrujulaActivity compass = open();
        Geo.clickRow((ListView) compass.findViewById(R.id.lista), 0);
        GestionarSitiosActivity manager = MainMenu.next(compass, GestionarSitiosActivity.class);
        ListView list = manager.findViewById(R.id.lista);
        assertEquals(2, list.getCount());

        Geo.click(manager.findViewById(R.id.btnAnadir));
        mark(manager, "Parque");
        assertEquals(40.5, (Double) SyncState.get(CM + "/si/Parque/la"), 1e-9);
        assertEquals(3, list.getCount());
        Geo.click(manager.findViewById(R.id.btnAnadir));
        mark(manager, "casa");
        assertEquals("Ya hay un sitio con ese nombre", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new PlaceItemStore(manager, Geo.S).getSortedItems().size());

        Geo.clickRow(list, 1);                                        // Colegio, renamed
        GeoMarcarSitiosActivity mark = mark(manager, "Cole");
        assertNull(SyncState.get(CM + "/si/Colegio"));
        assertEquals(40.5, (Double) SyncState.get(CM + "/si/Cole/la"), 1e-9);
        assertEquals(3, list.getCount());

        GoogleMap map = Geo.map(mark);
        mark.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mnuMapa));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        Geo.click(mark.findViewById(R.id.btnDestino));
        assertEquals(40.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14, map.getCameraPosition().zoom, 0);
        mark.onRequestPermissionsResult(99, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(mark.isFinishing());
    }

    @Test // 31: a pick saved without a name leaves the map open for another pick
    public void unnamedPickPicksAgain() {
        BrujulaActivity compass = open();
        Geo.clickRow((ListView) compass.findViewById(R.id.lista), 0);
        GestionarSitiosActivity manager = MainMenu.next(compass, GestionarSitiosActivity.class);
        Geo.click(manager.findViewById(R.id.btnAnadir));
        GeoMarcarSitiosActivity mark = MainMenu.next(manager, GeoMarcarSitiosActivity.class);
        View mapView = mark.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        Geo.tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        Geo.click(Geo.inDialog(R.id.btnOk));
        Dialog unnamed = ShadowDialog.getLatestDialog();
        assertFalse(mark.isFinishing());
        Geo.tap(mapView, mapView.getWidth() / 3f, mapView.getHeight() / 3f);
        assertNotSame(unnamed, ShadowDialog.getLatestDialog());
    }

    @Test // 29, 30: session refresh and close; help
    public void sessionAndHelp() {
        BrujulaActivity compass = open();
        Geo.click(compass.findViewById(R.id.bar_top_help));
        ViewGroup decor = (ViewGroup) compass.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HighlightLayout);
        Geo.click(compass.findViewById(R.id.bar_top_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SyncState.set("de/" + Geo.S + "/na", "Ana");
        ServiceManager.getInstance(compass).checkAndNotify();
        SyncState.idle();
        assertEquals("Ana", ((TextView) compass.findViewById(R.id.bar_top_status)).getText().toString());
        AuthManager.signOut();
        SyncState.idle();
        assertTrue(compass.isFinishing());
    }
}
