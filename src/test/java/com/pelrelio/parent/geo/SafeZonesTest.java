package com.pelrelio.parent.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.pelrelio.genio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.common.SettingsStore;
import testutil.MainMenu;
import testutil.SyncState;

/** Jobs 16-21, 23 (safe zones) and 33-36 (drawing a zone), from the geo menu; the radius steps. */
@RunWith(RobolectricTestRunner.class)
public class SafeZonesTest {
    @Rule
    public final ExternalResource session = MainMenu.session();

    private static ZonasSeguras open() {
        return Geo.open(true, 2, ZonasSeguras.class);
    }

    /** Draws zone "Casa" in the zone manager (33-36) and returns the zone screen's new state. */
    private GeoMarcarZonas drawZone(ZonasSeguras zs) {
        Geo.clickRow((ListView) zs.findViewById(R.id.lista), 0);
        GestionarZonasActivity manager = MainMenu.next(zs, GestionarZonasActivity.class);
        Geo.click(manager.findViewById(R.id.btnAnadir));
        Intent toDraw = shadowOf(manager).peekNextStartedActivity();
        GeoMarcarZonas draw = MainMenu.next(manager, GeoMarcarZonas.class);
        GoogleMap map = Geo.map(draw);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4, -3.7), 16));
        View mapView = draw.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        Geo.tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        Circle zone = map.getCircles().get(0);
        assertEquals(200, zone.getRadius(), 0);
        assertEquals(40.4, zone.getCenter().latitude, 1e-9);
        Geo.click(draw.findViewById(R.id.btn_draw_State));            // + 50 (the default step)
        assertEquals("250M", ((TextView) draw.findViewById(R.id.btnRadio)).getText().toString());
        shadowOf(draw).clickMenuItem(R.id.mnuMetros);
        Geo.clickRow((ListView) Geo.inDialog(R.id.listaOpc), 3);          // step 100 M
        Geo.click(draw.findViewById(R.id.btnRedibujar));
        assertEquals(150, zone.getRadius(), 0);
        shadowOf(draw).clickMenuItem(R.id.mnuMapa);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        Geo.click(draw.findViewById(R.id.btnDestino));
        assertEquals(40.4, map.getCameraPosition().target.latitude, 1e-9);

        Geo.click(draw.findViewById(R.id.btnGuardar));
        ((EditText) Geo.inDialog(R.id.nuevoRegistro)).setText("Casa");
        Geo.click(Geo.inDialog(R.id.btnOk));
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        shadowOf(manager).receiveResult(toDraw, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        SyncState.idle();
        assertEquals(1, ((ListView) manager.findViewById(R.id.lista)).getCount());
        return draw;
    }

    @Test // 16, 17, 18, 20, 21, 33-36: state, zone manager, zone choice, on/off, save to the child
    public void zonesChosenAndSentToTheChild() {
        ZonasSeguras zs = open();
        Button zones = zs.findViewById(R.id.spinnerzona), date = zs.findViewById(R.id.spinnerfecha);
        assertEquals("0 zonas", zones.getText().toString());
        assertEquals("Indefinida", date.getText().toString());
        assertFalse(zs.getActivarMenuItem().isChecked());
        assertFalse(zones.isEnabled());
        zs.onOptionsItemSelected(zs.getActivarMenuItem());
        assertTrue(zones.isEnabled());
        assertTrue(zs.getSaveMenuItem().isVisible());

        drawZone(zs);
        Geo.click(zones);
        ListView choice = Geo.inDialog(R.id.lv);
        assertEquals("Casa", ((TextView) choice.getAdapter().getView(0, null, choice).findViewById(R.id.txtOpc2)).getText().toString());
        Geo.clickRow(choice, 0);
        Geo.click(Geo.inDialog(R.id.btnOk));
        Geo.click(Geo.inDialog(R.id.btnCancel));                          // "Indefinida"
        assertEquals("1 zona", zones.getText().toString());

        zs.onOptionsItemSelected(zs.getSaveMenuItem());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncState.idle();
        Map<?, ?> sent = (Map<?, ?>) SyncState.get("zc/" + Geo.S);
        assertEquals(1L, sent.get("ac"));
        assertEquals("1", sent.get("fe"));
        Map<?, ?> casa = (Map<?, ?>) ((Map<?, ?>) sent.get("zo")).get("0");
        assertEquals("Casa", casa.get("na"));
        assertEquals("1", casa.get("ac"));
        assertEquals("150", casa.get("ra"));
        Map<?, ?> notice = (Map<?, ?>) ((Map<?, ?>) SyncState.get("nt/" + Geo.S)).values().iterator().next();
        assertEquals(5L, notice.get("ac"));
        assertFalse(zs.getSaveMenuItem().isVisible());
    }

    @Test // 19, 23: end date only; leaving with a change pending keeps it marked
    public void endDateAndBack() {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setGestionarZonas(1);
        ZonasSeguras zs = open();
        Geo.click(zs.findViewById(R.id.spinnerfecha));
        Geo.click(Geo.inDialog(R.id.btnOk));                              // "Elegir fecha"
        ((DatePicker) Geo.inDialog(R.id.datePicker)).updateDate(2031, 0, 31);
        Geo.click(Geo.inDialog(R.id.btnOk));
        Geo.click(Geo.inDialog(R.id.btnOk));                              // time
        Geo.click(Geo.inDialog(R.id.btnOk));                              // confirm
        assertTrue(((Button) zs.findViewById(R.id.spinnerfecha)).getText().toString().startsWith("31/01/2031 - "));
        zs.onBackPressed();
        assertTrue(zs.isFinishing());
        assertTrue(SettingsStore.getInstance(zs).isDisqueteZonasSeguras());
    }

    @Test // 19, 21: a cancelled date pick leaves no date, and saving then sends the zones as indefinite
    public void cancelledDateSavesIndefinite() {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setGestionarZonas(1);
        ZonasSeguras zs = open();
        Geo.click(zs.findViewById(R.id.spinnerfecha));
        Geo.click(Geo.inDialog(R.id.btnOk));                              // "Elegir fecha"
        Geo.click(Geo.inDialog(R.id.btnCancel));
        zs.onOptionsItemSelected(zs.getSaveMenuItem());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncState.idle();
        assertEquals("1", ((Map<?, ?>) SyncState.get("zc/" + Geo.S)).get("fe"));
    }

    @Test // rule: the radius shrinks by the step (50 by default) and never below 0; 36: location on; the
    // screen, closed after the test, is left without Play services (its client never connected)
    public void radiusSteps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoItem zone = new GeoItem("", "", 40.4, -3.7, "Casa", "0", 120, 0);   // a zone drawn before
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setArrayGestZonas(
                new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(Collections.singletonList(zone)));
        ZonasSeguras zs = open();
        Geo.clickRow((ListView) zs.findViewById(R.id.lista), 0);
        GestionarZonasActivity manager = MainMenu.next(zs, GestionarZonasActivity.class);
        Geo.clickRow((ListView) manager.findViewById(R.id.lista), 0);
        GeoMarcarZonas draw = MainMenu.next(manager, GeoMarcarZonas.class);
        assertTrue(Geo.map(draw).isMyLocationEnabled());
        List<Circle> circles = Geo.map(draw).getCircles();
        Geo.click(draw.findViewById(R.id.btnRedibujar));
        assertEquals(70, circles.get(0).getRadius(), 0);
        Geo.click(draw.findViewById(R.id.btnRedibujar));
        assertEquals(20, circles.get(0).getRadius(), 0);
        Geo.click(draw.findViewById(R.id.btnRedibujar));
        assertEquals(0, circles.get(0).getRadius(), 0);
        assertEquals("0M", ((TextView) draw.findViewById(R.id.btnRadio)).getText().toString());
    }
}
