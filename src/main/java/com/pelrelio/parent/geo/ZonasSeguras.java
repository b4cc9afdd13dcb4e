/*
 * Lets the user manage geographic zones for the phone in PhoneList.SELECTED: switch the feature on
 * or off, choose which zones are active, and set an end date and time or leave it indefinite.
 * Working state lives in fields (zonas rows whose level is selectedCode or unselectedCode,
 * geoItems with coordinates, fechaSeleccionada) and is mirrored into SettingsStore as Gson JSON
 * and label strings, so later visits and saveZonas read it back. Edits only mark changes as
 * pending by showing the save menu item and setting the pending flag. saveZonas writes the stored
 * state to Firebase Realtime Database, while fetchZonasFromServer reloads it over HTTP with Volley
 * and overwrites the stored lists. Pickers run as dialog chains (zones, then date, then time, then
 * confirm), and each step reads fields set by the step before it.
 */
package com.pelrelio.parent.geo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.common.SettingsStore;
import app.sync.AuthManager;
import app.sync.DatabasePaths;
import app.sync.NotificationSync;
import app.sync.PhoneList;
import app.ui.ButtonLabels;
import menu.MenuAdapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Activity behind the zones screen; it is also the click listener for its own main list, whose row
 * opens GestionarZonasActivity with request code 2, handled in onActivityResult.
 */
public class ZonasSeguras extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Main list holding the menu row built by initMenuList; it is bound in onCreate before
     * initMenuList runs.
     */
    private ListView listView;
    private MenuAdapter menuAdapter;
    /**
     * Adapter for the zone picker dialog's list. It is created only in estabZonaSeg, so the cancel
     * paths of showDateTimeAndSaveDialog that notify it rely on that dialog having been opened
     * first, which their call chain ensures.
     */
    private MenuAdapter zonasAdapter;
    private ArrayList<Elementos> elementos;
    /**
     * One row per zone name, with level selectedCode or unselectedCode; persisted as the
     * ArrayGestZonasList JSON and matched to GeoItem entries by name against getAddress.
     */
    private ArrayList<Elementos> zonas;
    private int placeholderCount = 0;
    /**
     * Zones parsed from the most recent server reply; cleared and rebuilt on every successful
     * response, then persisted as ArrayGestZonas.
     */
    private ArrayList<GeoItem> serverGeoItems;
    /**
     * Zones with coordinates loaded from ArrayGestZonas in estabZonaSeg; their addresses are the
     * names offered in the picker.
     */
    private ArrayList<GeoItem> geoItems;
    /**
     * Running count of selected rows while the picker and its follow-up dialogs are open. Whatever
     * writes the count into the zone label resets it to 0 afterwards, so the next count starts
     * clean.
     */
    private int zonasSeleccionadas = 0;
    /**
     * Built in two steps: "dd/MM/yyyy" after the date picker, then " - HH:mm:00" appended after
     * the time picker. Day sits at characters 0-2, month 3-5, year 6-10, hour 13-15 and minutes
     * 16-18, the positions saveZonas and the restore paths cut with substring.
     */
    private String fechaSeleccionada;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    private Button zonaButton;
    private Button fechaButton;
    /**
     * The three option rows that are always restyled together as enabled or disabled.
     */
    private LinearLayout zonaLayout, fechaLayout, ratLayout;
    /**
     * Spinner shown while fetchZonasFromServer waits for the reply; replaced by a new instance on
     * each fetch.
     */
    private ProgressDialog progressDialog;
    private int recreateCount = 0;
    /**
     * Captured in onCreateOptionsMenu and null until then; every handler that calls
     * getSaveMenuItem or getActivarMenuItem depends on the options menu having been created.
     */
    private MenuItem saveMenuItem, activarMenuItem;
    /**
     * Save icon drawable set in onCreate and reused each time the save item is shown again after
     * being swapped to the "don't save" icon.
     */
    private Drawable saveIcon;
    /**
     * selectedCode and unselectedCode mark zone rows; savedCode marks stored lists as valid and is
     * the screen's check level after a save or fetch; resetCode, when found as ZonasSegurasCheck
     * in onCreate, marks changes as pending; noneCode and enabledCode are the stored off and on
     * values for GestionarZonas.
     */
    private final int noneCode = 0, enabledCode = 1, savedCode = 7, resetCode = 8, unselectedCode = 6, selectedCode = 5;

    /**
     * Needs listView and elementos assigned first, which onCreate does just before calling it.
     * Each call appends one more row, so calling it twice would show the row twice.
     */
    public void initMenuList() {
        // The single menu row; its level comes from getZonasSegurasCheck.
        elementos.add(new Elementos(getString(R.string.gestionarzonas), R.drawable.ic_edit_location_black_24dp, SettingsStore.getInstance(this).getZonasSegurasCheck()));

        menuAdapter = new MenuAdapter(ZonasSeguras.this, elementos, 2);
        // Row clicks go to this activity's onItemClick.
        listView.setOnItemClickListener(this);
        listView.setAdapter(menuAdapter);

    }

    /**
     * Linear scan of zonas for an exact, case-sensitive name match; it returns true when any row
     * matches and does not stop at the first hit. It throws if zonas is null, which is why
     * estabZonaSeg checks for null before calling it.
     */
    public boolean containsZone(String name) {

        boolean contained = false;
        for (int i = 0; i < zonas.size(); i++) {

            if (zonas.get(i).getName().equals(name))
                contained = true;
        }

        return contained;
    }

    /**
     * Counts rows at selectedCode into zonasSeleccionadas, which is expected to be 0 on entry
     * because the loop only adds. The label is written to SettingsStore as "<count> <word>", then
     * the counter is reset and the label is copied onto zonaButton. Example: three selected rows
     * give "3 " followed by the variaszonas text.
     */
    public void updateZonaCount() {

        for (int i = 0; i < zonas.size(); i++) {

            if (zonas.get(i).getLevel() == selectedCode)
                zonasSeleccionadas++;
        }

        // Only a count of exactly 1 uses the singular string; 0 and every larger count use the
        // plural.
        if (zonasSeleccionadas == 1)
            SettingsStore.getInstance(ZonasSeguras.this).setZonaSelec(String.format("%d %s", zonasSeleccionadas, getString(R.string.unazona)));
        else
            SettingsStore.getInstance(ZonasSeguras.this).setZonaSelec(String.format("%d %s", zonasSeleccionadas, getString(R.string.variaszonas)));

        // Reset so that a later count, in this method or in the dialog chains, starts from zero.
        zonasSeleccionadas = 0;

        zonaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec());
    }

    /**
     * Plain accessors for the menu items and icon; they return null before onCreateOptionsMenu or
     * onCreate has stored them.
     */
    public MenuItem getSaveMenuItem() {
        return saveMenuItem;

    }

    public MenuItem getActivarMenuItem() {
        return activarMenuItem;

    }

    public Drawable getSaveIcon() {
        return saveIcon;

    }

    /**
     * Sends the settings to the child: zc/<S> = {ac: on/off, fe: end date (yyyyMMddHHmm00, or "1"
     * for indefinite, as the server's reply), zo: one {la, lo, ra, na, ac} per zone, ac "1" when
     * selected (matched by name)}, then publishes change notice 5 and marks nothing as pending.
     */
    public void saveZonas() {
        // Reads the persisted lists and date, not the fields, so it sends what the dialogs or the
        // last fetch stored, not in-memory toggles that were never written back.
        SettingsStore store = SettingsStore.getInstance(this);
        // Only fields marked with @Expose are read. For an empty stored string Gson returns null,
        // and the null checks in the loops below turn that into an empty zone list.
        ArrayList<GeoItem> sites = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(store.getArrayGestZonas(), new TypeToken<ArrayList<GeoItem>>() {
        }.getType());
        ArrayList<Elementos> selection = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(store.getArrayGestZonasList(), new TypeToken<ArrayList<Elementos>>() {
        }.getType());
        String fecha = store.getFechaFinalZona();
        ArrayList<Map<String, String>> list = new ArrayList<>();
        // Each GeoItem becomes one map. When the stored site list is missing, zo is sent as an
        // empty list.
        for (int i = 0; sites != null && i < sites.size(); i++) {
            boolean active = false;
            // A site is active when any selection row with the same name is at selectedCode; |=
            // keeps true once set, so duplicate names cannot switch it back off.
            for (int j = 0; selection != null && j < selection.size(); j++)
                active |= selection.get(j).getName().equals(sites.get(i).getAddress()) && selection.get(j).getLevel() == selectedCode;
            Map<String, String> map = new HashMap<String, String>();
            map.put("la", String.valueOf(sites.get(i).getLatitude()));
            map.put("lo", String.valueOf(sites.get(i).getLongitude()));
            // The radius is cast to int, which truncates toward zero: 150.9 is sent as "150".
            map.put("ra", String.valueOf((int) sites.get(i).getRadius()));
            map.put("na", sites.get(i).getAddress());
            map.put("ac", active ? "1" : "0");
            list.add(map);
        }
        Map<String, Object> zone = new HashMap<String, Object>();
        // Sends the stored GestionarZonas value, which the toggle in onOptionsItemSelected and the
        // fetch both write.
        zone.put("ac", store.getGestionarZonas());
        // An empty or indefinite date sends "1". Otherwise the stored "dd/MM/yyyy - HH:mm:ss" is
        // cut into year (6-10), month (3-5), day (0-2), hour (13-15) and minute (16-18), and "00"
        // is appended, giving 14 digits. Any other stored text shorter than 18 characters throws
        // StringIndexOutOfBoundsException here, before anything is written.
        zone.put("fe", fecha.isEmpty() || fecha.equals(getString(R.string.indefinida)) ? "1" : String.format("%s%s%s%s%s00", fecha.substring(6, 10), fecha.substring(3, 5), fecha.substring(0, 2), fecha.substring(13, 15), fecha.substring(16, 18)));
        zone.put("zo", list);
        // setValue replaces the whole node for the selected phone, so zones absent from the list
        // disappear there. Only a success listener is attached; if the write fails, the save item
        // and pending flags stay as they were.
        FirebaseDatabase.getInstance().getReference().child(DatabasePaths.zoneKey()).child(PhoneList.SELECTED).setValue(zone)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        NotificationSync.publishMessage(PhoneList.SELECTED, 5, AuthManager.getCurrentId(), "");
                        // Once the write is acknowledged, the save item is hidden, both pending
                        // flags are cleared and the check level is set to savedCode, which
                        // onCreate later reads.
                        getSaveMenuItem().setIcon(R.drawable.ic_dontsave_black_24dp);
                        getSaveMenuItem().setEnabled(false);
                        getSaveMenuItem().setVisible(false);
                        SettingsStore.getInstance(ZonasSeguras.this).setDisqueteGestZonas(false);
                        SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(false);
                        SettingsStore.getInstance(ZonasSeguras.this).setZonasSegurasCheck(savedCode);
                    }
                });
    }

    /**
     * Date-only chain used by selecFecha: date picker, then time picker, then a confirmation. Yes
     * stores the end date and marks it pending. Cancelling at the date or time step clears the
     * stored date to "" and hides save. No at the confirmation only closes it, leaving
     * fechaSeleccionada as the date-only string and the store unchanged. Zones are not touched.
     */
    public void showDateTimeDialog() {

        try {

            final Dialog dateDialog = new Dialog(this);
            dateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestWindowFeature has to come before setContentView, otherwise Android throws;
            // the same order is used in every dialog here.
            dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dateDialog.setCancelable(true);
            dateDialog.setContentView(R.layout.dialogo_datepicker);
            final DatePicker datePicker = (DatePicker) dateDialog.findViewById(R.id.datePicker);

            Button okButton = (Button) dateDialog.findViewById(R.id.btnOk);
            ButtonLabels.setSaveButton(this, okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    int year = datePicker.getYear();
                    // DatePicker months are zero-based, so 1 is added: January arrives as 0 and is
                    // written as "01".
                    int month = datePicker.getMonth() + 1;
                    int day = datePicker.getDayOfMonth();

                    // Zero-padded to two digits for day and month and four for year, so a day of 5
                    // becomes "05" and the later substring positions line up.
                    fechaSeleccionada = String.format("%02d/%02d/%04d", day, month, year);

                    // The date dialog is closed before the time dialog opens, so only one picker
                    // shows at a time.
                    dateDialog.dismiss();

                    final Dialog timeDialog = new Dialog(ZonasSeguras.this);
                    timeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    timeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    timeDialog.setCancelable(true);
                    timeDialog.setContentView(R.layout.dialogo_timepicker);
                    final TimePicker timePicker = (TimePicker) timeDialog.findViewById(R.id.timePicker);

                    Button okButton = (Button) timeDialog.findViewById(R.id.btnOk);
                    ButtonLabels.setSaveButton(ZonasSeguras.this, okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Closed before the confirmation opens, so pressing No there returns
                            // to the screen without reopening any picker.
                            timeDialog.dismiss();

                            final Dialog dialog = new Dialog(ZonasSeguras.this);

                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(true);
                            dialog.setContentView(R.layout.dialogo_nuevoregistro);

                            TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
                            txtTitulo.setText(R.string.confirm);

                            TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
                            txtMsg.setText(R.string.areyousurenorm);
                            EditText nuevo = (EditText) dialog.findViewById(R.id.nuevoRegistro);
                            nuevo.setVisibility(View.GONE);

                            Button okButton = (Button) dialog.findViewById(R.id.btnOk);
                            ButtonLabels.setYesButton(ZonasSeguras.this, okButton);
                            okButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // getHour and getMinute exist from API 23; older devices use
                                    // the deprecated getCurrentHour and getCurrentMinute. The
                                    // value is in 24-hour form (0-23).
                                    int hora = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
                                    int minutos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();

                                    // Appends the time to the date-only string, giving the full
                                    // "dd/MM/yyyy - HH:mm:00" form with seconds fixed at 00.
                                    fechaSeleccionada = String.format("%s - %02d:%02d:00", fechaSeleccionada, hora, minutos);

                                    fechaButton.setText(fechaSeleccionada);

                                    String temp = String.format("%s%s%s%s%s00", fechaSeleccionada.substring(6, 10), fechaSeleccionada.substring(3, 5), fechaSeleccionada.substring(0, 2), hora, minutos);


                                    // Stores the full date for saveZonas, then shows the save item
                                    // and sets the pending flag so the change survives leaving the
                                    // screen.
                                    SettingsStore.getInstance(ZonasSeguras.this).setFechaFinalZona(fechaSeleccionada);
                                    getSaveMenuItem().setEnabled(true);
                                    getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);
                                    SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(true);

                                    dialog.dismiss();
                                }
                            });

                            Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
                            ButtonLabels.setNoButton(ZonasSeguras.this, cancelButton);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // No only closes the confirmation; the store and the buttons
                                    // keep their previous values.
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });

                    Button cancelButton = (Button) timeDialog.findViewById(R.id.btnCancel);
                    ButtonLabels.setCancelButton(ZonasSeguras.this, cancelButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Cancelling at the time step clears the stored end date to "", which
                            // saveZonas sends as "1" just like indefinite, and hides save and
                            // clears the pending flag even if other changes were waiting.
                            fechaSeleccionada = "";

                            SettingsStore.getInstance(ZonasSeguras.this).setFechaFinalZona(fechaSeleccionada);

                            getSaveMenuItem().setEnabled(false);
                            getSaveMenuItem().setIcon(R.drawable.ic_dontsave_black_24dp);
                            getSaveMenuItem().setVisible(false);
                            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(false);

                            timeDialog.dismiss();
                        }
                    });

                    timeDialog.show();
                }
            });

            Button cancelButton = (Button) dateDialog.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(this, cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same reset as cancelling the time step: empty end date, save hidden, pending
                    // flag cleared.
                    fechaSeleccionada = "";

                    SettingsStore.getInstance(ZonasSeguras.this).setFechaFinalZona(fechaSeleccionada);

                    getSaveMenuItem().setEnabled(false);
                    getSaveMenuItem().setIcon(R.drawable.ic_dontsave_black_24dp);
                    getSaveMenuItem().setVisible(false);
                    SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(false);

                    dateDialog.dismiss();
                }
            });
            dateDialog.show();
        } catch (Exception e) {
            Log.d("Genio", e.toString());
        }

    }

    /**
     * Date chain opened from showFechaZonasDialog after the picker was confirmed with at least one
     * zone selected. Yes commits the zone label from zonasSeleccionadas, persists zonas and stores
     * the end date. No or Cancel at any step restores the previous date and label from
     * SettingsStore, may deselect zones, persists zonas anyway and hides save.
     */
    public void showDateTimeAndSaveDialog() {

        try {

            final Dialog dateDialog = new Dialog(this);
            dateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dateDialog.setCancelable(true);
            dateDialog.setContentView(R.layout.dialogo_datepicker);
            final DatePicker datePicker = (DatePicker) dateDialog.findViewById(R.id.datePicker);

            Button okButton = (Button) dateDialog.findViewById(R.id.btnOk);
            ButtonLabels.setSaveButton(this, okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    int year = datePicker.getYear();
                    int month = datePicker.getMonth() + 1;
                    int day = datePicker.getDayOfMonth();

                    fechaSeleccionada = String.format("%02d/%02d/%04d", day, month, year);

                    dateDialog.dismiss();

                    final Dialog timeDialog = new Dialog(ZonasSeguras.this);
                    // Setting the background is wrapped on its own, so a failure there is logged
                    // and the dialog is still built.
                    try {
                        timeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    } catch (Exception e) {
                        Log.d("Genio", e.toString());
                    }
                    timeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    timeDialog.setCancelable(true);
                    timeDialog.setContentView(R.layout.dialogo_timepicker);
                    final TimePicker timePicker = (TimePicker) timeDialog.findViewById(R.id.timePicker);

                    Button okButton = (Button) timeDialog.findViewById(R.id.btnOk);
                    ButtonLabels.setSaveButton(ZonasSeguras.this, okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Unlike showDateTimeDialog, the time dialog stays open behind this
                            // confirmation.
                            final Dialog dialog = new Dialog(ZonasSeguras.this);

                            try {
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            } catch (Exception e) {
                                Log.d("Genio", e.toString());
                            }
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(true);
                            dialog.setContentView(R.layout.dialogo_nuevoregistro);

                            TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
                            txtTitulo.setText(R.string.confirm);

                            TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
                            txtMsg.setText(R.string.areyousurenorm);
                            EditText nuevo = (EditText) dialog.findViewById(R.id.nuevoRegistro);
                            nuevo.setVisibility(View.GONE);

                            Button okButton = (Button) dialog.findViewById(R.id.btnOk);
                            ButtonLabels.setYesButton(ZonasSeguras.this, okButton);
                            okButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Both Yes and No close the time dialog together with the
                                    // confirmation.
                                    timeDialog.dismiss();
                                    // The label uses the count left by the picker, singular only
                                    // for exactly 1, and the counter is then reset for the next
                                    // run.
                                    if (zonasSeleccionadas == 1)
                                        SettingsStore.getInstance(ZonasSeguras.this).setZonaSelec(String.format("%d %s", zonasSeleccionadas, getString(R.string.unazona)));
                                    else
                                        SettingsStore.getInstance(ZonasSeguras.this).setZonaSelec(String.format("%d %s", zonasSeleccionadas, getString(R.string.variaszonas)));

                                    zonasSeleccionadas = 0;

                                    zonaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec());

                                    getSaveMenuItem().setEnabled(true);
                                    getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);

                                    // Persists the current selection and marks the stored list
                                    // valid with savedCode, so estabZonaSeg and saveZonas read
                                    // this version.
                                    String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(zonas);
                                    SettingsStore.getInstance(ZonasSeguras.this).setArrayGestZonasList(json);
                                    SettingsStore.getInstance(ZonasSeguras.this).setInicioGestZonasList(savedCode);

                                    int hora = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
                                    int minutos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();

                                    // Same two-step build as showDateTimeDialog, giving
                                    // "dd/MM/yyyy - HH:mm:00".
                                    fechaSeleccionada = String.format("%s - %02d:%02d:00", fechaSeleccionada, hora, minutos);

                                    fechaButton.setText(fechaSeleccionada);

                                    String temp = String.format("%s%s%s%s%s%s", fechaSeleccionada.substring(6, 10), fechaSeleccionada.substring(3, 5), fechaSeleccionada.substring(0, 2), hora, minutos, "00");

                                    // The end date is stored and the pending flag set, so the zone
                                    // selection and the date are saved together by the next
                                    // saveZonas.
                                    SettingsStore.getInstance(ZonasSeguras.this).setFechaFinalZona(fechaSeleccionada);
                                    getSaveMenuItem().setEnabled(true);
                                    getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);
                                    SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(true);

                                    dialog.dismiss();
                                }
                            });

                            Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
                            ButtonLabels.setNoButton(ZonasSeguras.this, cancelButton);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // fechaSeleccionada now holds only the date part, so the last
                                    // stored end date is read back to undo it.
                                    fechaSeleccionada = SettingsStore.getInstance(ZonasSeguras.this).getFechaFinalZona();

                                    fechaButton.setText(fechaSeleccionada);

                                    String temp = "";

                                    if (!fechaSeleccionada.isEmpty() && !fechaSeleccionada.equalsIgnoreCase(getString(R.string.indefinida)))
                                        temp = String.format("%s%s%s%s%s%s", fechaSeleccionada.substring(6, 10), fechaSeleccionada.substring(3, 5), fechaSeleccionada.substring(0, 2), fechaSeleccionada.substring(13, 15), fechaSeleccionada.substring(16, 18), "00");

                                    // The label returns to the last stored value, dropping the
                                    // count from this picker run.
                                    zonaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec());

                                    // Clears every selection only when the date button shows the
                                    // indefinite text and the zone button text equals exactly the
                                    // unazona or variaszonas string; in every other case the
                                    // toggles made in the picker remain.
                                    if (fechaButton.getText().equals(getString(R.string.indefinida)) && (zonaButton.getText().equals(getString(R.string.variaszonas)) || zonaButton.getText().equals(getString(R.string.unazona)))) {

                                        for (int i = 0; i < zonas.size(); i++) {

                                            if (zonas.get(i).getLevel() == selectedCode)

                                                zonas.get(i).setLevel(unselectedCode);
                                        }
                                    }

                                    zonasSeleccionadas = 0;

                                    // Refreshes the picker list built in estabZonaSeg so it
                                    // reflects any levels changed above.
                                    zonasAdapter.notifyDataSetChanged();

                                    // zonas is persisted as it now stands, so the picker's toggles
                                    // reach the store even though no date was confirmed.
                                    String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(zonas);
                                    SettingsStore.getInstance(ZonasSeguras.this).setArrayGestZonasList(json);
                                    SettingsStore.getInstance(ZonasSeguras.this).setInicioGestZonasList(savedCode);

                                    // Hides save and clears only the ZonasSeguras pending flag;
                                    // the GestZonas flag is left as it was.
                                    getSaveMenuItem().setEnabled(false);
                                    getSaveMenuItem().setIcon(R.drawable.ic_dontsave_black_24dp);
                                    getSaveMenuItem().setVisible(false);
                                    SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(false);

                                    timeDialog.dismiss();
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });

                    Button cancelButton = (Button) timeDialog.findViewById(R.id.btnCancel);
                    ButtonLabels.setNoButton(ZonasSeguras.this, cancelButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same restore as No in the confirmation, applied when the time step
                            // is cancelled: previous date and label, optional deselection,
                            // persisted zonas, save hidden.
                            fechaSeleccionada = SettingsStore.getInstance(ZonasSeguras.this).getFechaFinalZona();

                            fechaButton.setText(fechaSeleccionada);

                            String temp = "";

                            if (!fechaSeleccionada.isEmpty() && !fechaSeleccionada.equalsIgnoreCase(getString(R.string.indefinida)))
                                temp = String.format("%s%s%s%s%s%s", fechaSeleccionada.substring(6, 10), fechaSeleccionada.substring(3, 5), fechaSeleccionada.substring(0, 2), fechaSeleccionada.substring(13, 15), fechaSeleccionada.substring(16, 18), "00");

                            zonaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec());

                            if (fechaButton.getText().equals(getString(R.string.indefinida)) && (zonaButton.getText().equals(getString(R.string.variaszonas)) || zonaButton.getText().equals(getString(R.string.unazona)))) {

                                for (int i = 0; i < zonas.size(); i++) {

                                    if (zonas.get(i).getLevel() == selectedCode)

                                        zonas.get(i).setLevel(unselectedCode);
                                }
                            }

                            zonasSeleccionadas = 0;

                            zonasAdapter.notifyDataSetChanged();

                            String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(zonas);
                            SettingsStore.getInstance(ZonasSeguras.this).setArrayGestZonasList(json);
                            SettingsStore.getInstance(ZonasSeguras.this).setInicioGestZonasList(savedCode);

                            getSaveMenuItem().setEnabled(false);
                            getSaveMenuItem().setIcon(R.drawable.ic_dontsave_black_24dp);
                            getSaveMenuItem().setVisible(false);
                            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(false);

                            timeDialog.dismiss();
                        }
                    });

                    timeDialog.show();
                }
            });

            Button cancelButton = (Button) dateDialog.findViewById(R.id.btnCancel);
            ButtonLabels.setNoButton(this, cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same restore again, applied when the date step is cancelled.
                    fechaSeleccionada = SettingsStore.getInstance(ZonasSeguras.this).getFechaFinalZona();

                    fechaButton.setText(fechaSeleccionada);

                    String temp = "";

                    if (!fechaSeleccionada.isEmpty() && !fechaSeleccionada.equalsIgnoreCase(getString(R.string.indefinida)))
                        temp = String.format("%s%s%s%s%s%s", fechaSeleccionada.substring(6, 10), fechaSeleccionada.substring(3, 5), fechaSeleccionada.substring(0, 2), fechaSeleccionada.substring(13, 15), fechaSeleccionada.substring(16, 18), "00");

                    zonaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec());

                    if (fechaButton.getText().equals(getString(R.string.indefinida)) && (zonaButton.getText().equals(getString(R.string.variaszonas)) || zonaButton.getText().equals(getString(R.string.unazona)))) {

                        for (int i = 0; i < zonas.size(); i++) {

                            if (zonas.get(i).getLevel() == selectedCode)

                                zonas.get(i).setLevel(unselectedCode);
                        }
                    }

                    zonasSeleccionadas = 0;

                    zonasAdapter.notifyDataSetChanged();

                    String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(zonas);
                    SettingsStore.getInstance(ZonasSeguras.this).setArrayGestZonasList(json);
                    SettingsStore.getInstance(ZonasSeguras.this).setInicioGestZonasList(savedCode);

                    getSaveMenuItem().setEnabled(false);
                    getSaveMenuItem().setIcon(R.drawable.ic_dontsave_black_24dp);
                    getSaveMenuItem().setVisible(false);
                    SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(false);

                    dateDialog.dismiss();
                }
            });
            dateDialog.show();
        } catch (Exception e) {
            Log.d("Genio", e.toString());
        }


    }

    public void fetchZonasFromServer() {

        // A new dialog on every call; it cannot be dismissed by touching outside, so the listeners
        // below are what normally close it.
        progressDialog = new ProgressDialog(ZonasSeguras.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.mensDialogProgressLoad));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();

        // The screen's RequestQueue is reused by every call. The progress dialog is closed from both
        // the success and the error listener.
        RequestQueue queue = getRequestQueue();
        // PhoneList.SELECTED is appended as the snumber query value.
        String url = "https://parental.example/parentalcontrol/get_secure.php?sec=YOUR_SECRET&snumber=" + PhoneList.SELECTED;

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ArrayList<String> stringArray = new ArrayList<String>();

                // Both lists are cleared before parsing, so a reply replaces local zones instead
                // of merging with them; this also happens when the reply turns out to be empty or
                // "0 results".
                zonas.clear();

                serverGeoItems.clear();

                // Splits on the system line separator. StringTokenizer never returns empty tokens,
                // so blank lines are skipped and do not shift the line indexes used below.
                StringTokenizer tokenizer = new StringTokenizer(response, System.getProperty("line.separator"));
                while (tokenizer.hasMoreTokens()) {

                    stringArray.add(tokenizer.nextToken());
                }

                // Only a non-empty reply whose first line is not "0 results" is applied; anything
                // else just shows the noresults toast.
                if (!stringArray.isEmpty() && (!stringArray.get(0).trim().equals("0 results")) && (!stringArray.get(0).isEmpty())) {

                    // "1" restyles the screen as enabled and stores 1; "0" restyles it as disabled
                    // and stores 0; any other value leaves both the styling and the stored value
                    // unchanged.
                    if (stringArray.get(0).trim().equals("1")) {

                        getActivarMenuItem().setIcon(R.drawable.activated);
                        getActivarMenuItem().setChecked(true);
                        zonaLayout.setBackgroundResource(R.drawable.layerlist);
                        fechaLayout.setBackgroundResource(R.drawable.layerlist);
                        ratLayout.setBackgroundResource(R.drawable.layerlist);
                        zonaButton.setEnabled(true);
                        fechaButton.setEnabled(true);

                        TextView textView = zonaLayout.findViewById(R.id.txtOpc2);
                        textView.setTextColor(getResources().getColor(R.color.black));
                        textView.setTypeface(Typeface.create(ResourcesCompat.getFont(ZonasSeguras.this, R.font.barlow_regular), Typeface.NORMAL));

                        textView = fechaLayout.findViewById(R.id.txtOpc2);
                        textView.setTextColor(getResources().getColor(R.color.black));
                        textView.setTypeface(Typeface.create(ResourcesCompat.getFont(ZonasSeguras.this, R.font.barlow_regular), Typeface.NORMAL));

                        ImageView logo = zonaLayout.findViewById(R.id.imgLogo);
                        logo.setImageResource(R.drawable.ic_add_location_black_24dp);
                        logo.setTag(R.id.help_show_item, R.drawable.ic_add_location_black_24dp);

                        logo = fechaLayout.findViewById(R.id.imgLogo);
                        logo.setImageResource(R.drawable.ic_timer_black_24dp);
                        logo.setTag(R.id.help_show_item, R.drawable.ic_timer_black_24dp);

                        logo = ratLayout.findViewById(R.id.imgLogo);
                        logo.setImageResource(R.drawable.ic_adjust_black_24dp);
                        logo.setTag(R.id.help_show_item, R.drawable.ic_adjust_black_24dp);

                        SettingsStore.getInstance(getApplicationContext()).setGestionarZonas(1);
                    } else if (stringArray.get(0).trim().equals("0")) {

                        getActivarMenuItem().setIcon(R.drawable.desactivated);
                        getActivarMenuItem().setChecked(false);
                        zonaLayout.setBackgroundResource(R.drawable.layerlist_disabled);
                        fechaLayout.setBackgroundResource(R.drawable.layerlist_disabled);
                        ratLayout.setBackgroundResource(R.drawable.layerlist_disabled);
                        zonaButton.setEnabled(false);
                        fechaButton.setEnabled(false);

                        TextView textView = zonaLayout.findViewById(R.id.txtOpc2);
                        textView.setTextColor(getResources().getColor(R.color.grey_700));
                        textView.setTypeface(Typeface.create(ResourcesCompat.getFont(ZonasSeguras.this, R.font.barlow_regular), Typeface.ITALIC));

                        textView = fechaLayout.findViewById(R.id.txtOpc2);
                        textView.setTextColor(getResources().getColor(R.color.grey_700));
                        textView.setTypeface(Typeface.create(ResourcesCompat.getFont(ZonasSeguras.this, R.font.barlow_regular), Typeface.ITALIC));

                        ImageView logo = zonaLayout.findViewById(R.id.imgLogo);
                        logo.setImageResource(R.drawable.ic_add_location_disabled_black_24dp);
                        logo.setTag(R.id.help_show_item, R.drawable.ic_add_location_disabled_black_24dp);

                        logo = fechaLayout.findViewById(R.id.imgLogo);
                        logo.setImageResource(R.drawable.ic_timer_disabled_black_24dp);
                        logo.setTag(R.id.help_show_item, R.drawable.ic_timer_disabled_black_24dp);

                        logo = ratLayout.findViewById(R.id.imgLogo);
                        logo.setImageResource(R.drawable.ic_adjust_disabled_black_24dp);
                        logo.setTag(R.id.help_show_item, R.drawable.ic_adjust_disabled_black_24dp);

                        SettingsStore.getInstance(getApplicationContext()).setGestionarZonas(0);

                    }

                    if (stringArray.get(1).trim().equals("1")) {

                        SettingsStore.getInstance(getApplicationContext()).setFechaFinalZona(getString(R.string.indefinida));

                        fechaButton.setText(SettingsStore.getInstance(getApplicationContext()).getFechaFinalZona());
                    } else {
                        // Turns the digits into the screen's date form: characters 6-8 give the
                        // day, 4-6 the month, 0-4 the year, 8-10 the hour and 10-12 the minutes,
                        // with seconds always "00". At least 12 characters are needed.
                        String temp = String.format("%s/%s/%s - %s:%s:00", stringArray.get(1).trim().substring(6, 8), stringArray.get(1).trim().substring(4, 6), stringArray.get(1).trim().substring(0, 4), stringArray.get(1).trim().substring(8, 10), stringArray.get(1).trim().substring(10, 12));
                        SettingsStore.getInstance(getApplicationContext()).setFechaFinalZona(temp);

                        fechaButton.setText(temp);
                    }

                    // Zones are parsed only when more than two lines arrived; otherwise zonas
                    // stays empty and the label is not recounted.
                    if (stringArray.size() > 2) {

                        for (int i = 2; i < stringArray.size(); i++) {

                            ArrayList<String> sitieparams = new ArrayList<String>();
                            // Each character of "++" acts as its own delimiter and empty tokens
                            // are dropped, so "a++b" and "a+b" split the same way.
                            tokenizer = new StringTokenizer(stringArray.get(i), "++");
                            while (tokenizer.hasMoreTokens()) {

                                sitieparams.add(tokenizer.nextToken());
                            }

                            // Fields 0, 1 and 2 are parsed as latitude, longitude and radius;
                            // fields 3 and 4 fill the two text values. A non-numeric field throws
                            // NumberFormatException, and a record with fewer than five fields
                            // throws IndexOutOfBoundsException.
                            serverGeoItems.add(new GeoItem("", "", Double.parseDouble(sitieparams.get(0).trim()), Double.parseDouble(sitieparams.get(1).trim()), sitieparams.get(3).trim(), sitieparams.get(4).trim(), Double.parseDouble(sitieparams.get(2).trim()), 0));
                        }

                        // A description of "1" adds a selected row and "0" an unselected one; any
                        // other value adds no row, although the GeoItem stays in serverGeoItems,
                        // so the two lists can differ in length.
                        for (int i = 0; i < serverGeoItems.size(); i++) {

                            if (serverGeoItems.get(i).getDescription().equals("1"))
                                zonas.add(new Elementos(serverGeoItems.get(i).getAddress(), 0, selectedCode));

                            else if (serverGeoItems.get(i).getDescription().equals("0"))
                                zonas.add(new Elementos(serverGeoItems.get(i).getAddress(), 0, unselectedCode));
                        }

                        // Recounts the selected rows and writes the label, leaving
                        // zonasSeleccionadas at 0.
                        updateZonaCount();

                    }

                    for (int i = stringArray.size() - 1; i >= 0; i--) {

                        stringArray.remove(i);
                    }

                    // Both lists are stored with savedCode, so estabZonaSeg and saveZonas treat
                    // the server data as the current state.
                    String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(serverGeoItems);
                    SettingsStore.getInstance(getApplicationContext()).setArrayGestZonas("");
                    SettingsStore.getInstance(getApplicationContext()).setArrayGestZonas(json);
                    SettingsStore.getInstance(getApplicationContext()).setInicioGestZonas(savedCode);

                    json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(zonas);
                    SettingsStore.getInstance(getApplicationContext()).setArrayGestZonasList("");
                    SettingsStore.getInstance(getApplicationContext()).setArrayGestZonasList(json);
                    SettingsStore.getInstance(getApplicationContext()).setInicioGestZonasList(savedCode);
                } else {

                    Toast.makeText(ZonasSeguras.this, getString(R.string.noresults), Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();

                // Whether or not data was applied, the save item is hidden, both pending flags are
                // cleared and the check level is set to savedCode, which discards any unsaved
                // local edits.
                Drawable myDrawable = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                getSaveMenuItem().setIcon(myDrawable);
                getSaveMenuItem().setEnabled(false);
                getSaveMenuItem().setVisible(false);
                SettingsStore.getInstance(getApplicationContext()).setDisqueteGestZonas(false);
                SettingsStore.getInstance(getApplicationContext()).setDisqueteZonasSeguras(false);
                SettingsStore.getInstance(getApplicationContext()).setZonasSegurasCheck(savedCode);

                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network or HTTP error nothing is changed apart from the toast and the
                // spinner.
                Toast.makeText(getApplicationContext(), getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Request.Priority getPriority() {
                // IMMEDIATE puts this request ahead of lower-priority requests waiting in the same
                // queue.
                return Request.Priority.IMMEDIATE;
            }
        };

        // Volley runs the request off the main thread and calls the listeners on the main thread,
        // so they can touch the views.
        queue.add(sr);
    }

    /**
     * Opens the zone picker. It loads the stored coordinates and selection when they are marked
     * valid, adds every coordinate name missing from the selection as unselected, and counts how
     * many are selected. Save with none selected applies "no zones, indefinite" at once; with one
     * or more it goes on to showFechaZonasDialog. Cancel only resets the counter.
     */
    public void estabZonaSeg(final View view) {

        try {

            final Dialog dialog = new Dialog(ZonasSeguras.this);
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception e) {
                Log.d("Genio", e.toString());
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_geo);

            final TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
            txtTitulo.setVisibility(View.GONE);

            final TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
            txtMsg.setText(R.string.msgzonas);

            // geoItems is reloaded only when the stored list is marked savedCode; otherwise the
            // previous contents stay, which after onCreate is an empty list. An empty stored
            // string yields null, and the loop below then throws into the outer catch, so no
            // dialog opens.
            if (SettingsStore.getInstance(ZonasSeguras.this).getInicioGestZonas() == savedCode)
                geoItems = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(SettingsStore.getInstance(ZonasSeguras.this).getArrayGestZonas(), new TypeToken<ArrayList<GeoItem>>() {
                }.getType());

            // zonas is emptied first; when the stored list is valid it is replaced by a freshly
            // parsed list, otherwise it stays empty and is rebuilt only from geoItems.
            zonas.clear();

            if (SettingsStore.getInstance(ZonasSeguras.this).getInicioGestZonasList() == savedCode)
                zonas = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(SettingsStore.getInstance(ZonasSeguras.this).getArrayGestZonasList(), new TypeToken<ArrayList<Elementos>>() {
                }.getType());

            ListView lv = (ListView) dialog.findViewById(R.id.lv);

            // Names already present keep their stored level; new names appear unselected.
            // Duplicate addresses are added only once because containsZone finds the first copy.
            for (int i = 0; i < geoItems.size(); i++) {

                if (zonas != null && !containsZone(geoItems.get(i).getAddress()))
                    zonas.add(new Elementos(geoItems.get(i).getAddress(), 0, unselectedCode));
            }

            try {

                // The count starts again from 0 each time the picker opens. The catch covers a
                // null zonas.
                zonasSeleccionadas = 0;
                for (int i = 0; i < zonas.size(); i++) {

                    if (zonas.get(i).getLevel() == selectedCode) {

                        zonasSeleccionadas++;
                    }
                }
            } catch (Exception e) {
                Log.d("Genio", e.toString());
            }

            // A new adapter is made on every open. Selection is tracked through each row's level,
            // not through the ListView's checked-item state.
            zonasAdapter = new MenuAdapter(ZonasSeguras.this, zonas, 13);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lv.setAdapter(zonasAdapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Tapping flips the row between the two levels and moves the counter by one in
                    // the same direction, keeping it equal to the number of selected rows.
                    if (zonas.get(position).getLevel() == selectedCode) {

                        zonas.get(position).setLevel(unselectedCode);
                        zonasSeleccionadas--;
                    } else {
                        zonas.get(position).setLevel(selectedCode);
                        zonasSeleccionadas++;
                    }

                    zonasAdapter.notifyDataSetChanged();
                }
            });

            Button okButton = (Button) dialog.findViewById(R.id.btnOk);
            ButtonLabels.setSaveButton(ZonasSeguras.this, okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With nothing selected the label becomes "0" plus the plural word, the end
                    // date becomes indefinite, and the list is persisted and marked pending
                    // without asking for a date.
                    if (zonasSeleccionadas == 0) {

                        SettingsStore.getInstance(ZonasSeguras.this).setZonaSelec(String.format("%d %s", zonasSeleccionadas, getString(R.string.variaszonas)));
                        zonaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec());

                        SettingsStore.getInstance(ZonasSeguras.this).setFechaFinalZona(getString(R.string.indefinida));

                        fechaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getFechaFinalZona());

                        for (int i = 0; i < zonas.size(); i++) {

                            if (zonas.get(i).getLevel() == selectedCode)

                                zonas.get(i).setLevel(unselectedCode);
                        }

                        getSaveMenuItem().setEnabled(true);
                        getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);
                        SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(true);

                        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(zonas);
                        SettingsStore.getInstance(ZonasSeguras.this).setArrayGestZonasList(json);
                        SettingsStore.getInstance(ZonasSeguras.this).setInicioGestZonasList(savedCode);

                        // geoItems is emptied and reloaded from the store; a null result is
                        // replaced by an empty list so later loops do not throw.
                        for (int i = geoItems.size() - 1; i >= 0; i--) {

                            geoItems.remove(i);
                        }

                        geoItems = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(SettingsStore.getInstance(ZonasSeguras.this).getArrayGestZonas(), new TypeToken<ArrayList<GeoItem>>() {
                        }.getType());
                        if (geoItems == null)
                            geoItems = new ArrayList<GeoItem>();

                        for (int i = 0; i < geoItems.size(); i++) {

                            Map<String, String> map = new HashMap<String, String>();
                            map.put("la", String.valueOf(geoItems.get(i).getLatitude()));
                            map.put("lo", String.valueOf(geoItems.get(i).getLongitude()));
                            map.put("ra", String.valueOf((int) geoItems.get(i).getRadius()));
                            map.put("na", geoItems.get(i).getAddress());
                            map.put("ac", zonas.get(i).getLevel() == selectedCode ? "1" : "0");
                        }

                        dialog.dismiss();
                    } else {

                        // With at least one zone selected, the count stays in zonasSeleccionadas
                        // for the date dialogs that follow.
                        dialog.dismiss();
                        showFechaZonasDialog();
                    }
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(ZonasSeguras.this, cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the counter is reset; toggled levels stay in memory but not in the
                    // store, and the next open reloads the stored list when it is marked valid.
                    zonasSeleccionadas = 0;

                    dialog.dismiss();
                }
            });

            dialog.show();

        } catch (Exception e) {
            Log.d("Genio", e.toString());
        }
    }

    /**
     * Asks how the selected zones should end: the OK button, relabelled "select date", opens
     * showDateTimeAndSaveDialog, and the Cancel button, relabelled "indefinite", applies the
     * selection with no end date. Closing the dialog with the back key runs neither path, so
     * nothing is committed.
     */
    public void showFechaZonasDialog() {

        try {

            final Dialog dialog = new Dialog(ZonasSeguras.this);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_nuevoregistro);

            TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
            txtTitulo.setVisibility(View.GONE);

            TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
            txtMsg.setText(R.string.pedirfecha);

            EditText nuevo = (EditText) dialog.findViewById(R.id.nuevoRegistro);
            nuevo.setVisibility(View.GONE);

            Button okButton = (Button) dialog.findViewById(R.id.btnOk);
            okButton.setText(getString(R.string.selecfecha));
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    showDateTimeAndSaveDialog();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
            cancelButton.setText(getString(R.string.indefinida));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    // Commits the label from the picker's count, persists zonas with savedCode,
                    // sets the end date to indefinite and marks the change pending.
                    if (zonasSeleccionadas == 1)
                        SettingsStore.getInstance(ZonasSeguras.this).setZonaSelec(String.format("%d %s", zonasSeleccionadas, getString(R.string.unazona)));
                    else
                        SettingsStore.getInstance(ZonasSeguras.this).setZonaSelec(String.format("%d %s", zonasSeleccionadas, getString(R.string.variaszonas)));

                    zonasSeleccionadas = 0;

                    zonaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec());

                    getSaveMenuItem().setEnabled(true);
                    getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);

                    String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(zonas);
                    SettingsStore.getInstance(ZonasSeguras.this).setArrayGestZonasList(json);
                    SettingsStore.getInstance(ZonasSeguras.this).setInicioGestZonasList(savedCode);

                    fechaSeleccionada = getString(R.string.indefinida);

                    fechaButton.setText(fechaSeleccionada);

                    SettingsStore.getInstance(ZonasSeguras.this).setFechaFinalZona(fechaSeleccionada);

                    getSaveMenuItem().setEnabled(true);
                    getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);
                    SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(true);
                }
            });

            dialog.show();
        } catch (Exception e) {
            Log.d("Genio", e.toString());
        }

    }

    /**
     * The slide animation is applied after finishing so it plays on the transition back.
     */
    @Override
    public void finish() {

        super.finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Setters used by onCreateOptionsMenu and onCreate to store the menu items and the save icon.
     */
    public void setSaveMenuItem(MenuItem save) {

        saveMenuItem = save;
    }

    public void setActivarMenuItem(MenuItem activar) {

        activarMenuItem = activar;
    }

    public void setSaveIcon(Drawable drawable) {

        saveIcon = drawable;
    }

    /**
     * Request code 2 is the zone manager opened from onItemClick. The screen is rebuilt only while
     * InicioJuegosApps is 0; the flag is set to 1 first, so later returns with the same request
     * code do not recreate it again unless the flag goes back to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && SettingsStore.getInstance(getApplicationContext()).getInicioJuegosApps() == 0) {
            SettingsStore.getInstance(getApplicationContext()).setInicioJuegosApps(1);

            // recreate rebuilds the activity, so onCreate and onCreateOptionsMenu reload labels
            // and styling from SettingsStore.
            recreate();
            recreateCount++;
        }

    }

    /**
     * The ZonasSeguras pending flag is set from whether the save item is enabled, so unsaved
     * changes are remembered for the next visit; when nothing is pending, the GestZonas flag is
     * cleared as well.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        if (getSaveMenuItem().isEnabled()) {
            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(true);
        } else {

            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(false);
            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteGestZonas(false);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters: the layout is set first, then views are bound and lists created, and only
        // then does initMenuList run, because it uses listView and elementos.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zonas_seguras);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            ActionBar actionBar = getSupportActionBar();
            TextView txtView = new TextView(this);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

            txtView.setLayoutParams(params);
            txtView.setText(getString(R.string.zonasseguras));
            txtView.setTextColor(getResources().getColor(R.color.colorAccent));
            txtView.setGravity(Gravity.LEFT);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Converts 30 dp to pixels using the system density: at density 2.0 this gives a
            // 60-pixel right margin for the title.
            int margin = (int) (30 * metrics.density);
            params.rightMargin = margin;
            txtView.setLayoutParams(params);
            txtView.setTextSize(24f);
            txtView.setMaxLines(1);
            txtView.setEllipsize(TextUtils.TruncateAt.END);
            txtView.setTypeface(ResourcesCompat.getFont(this, R.font.barlow_bold));

            actionBar.setDisplayOptions(16);
            // txtView, styled above in accent colour, bold font and a single ellipsized line, is
            // shown as the action bar title.
            actionBar.setCustomView(txtView);

            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_back2);
            // SRC_ATOP tints the back arrow's visible pixels with the accent colour and keeps its
            // transparency.
            drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(drawable);

        } catch (Exception e) {
            Log.d("Genio", e.toString());
        }

        // Views are bound after the action-bar block, so an exception inside that try does not
        // leave these fields null.
        zonaLayout = (LinearLayout) findViewById(R.id.linzona);
        fechaLayout = (LinearLayout) findViewById(R.id.linfecha);
        ratLayout = (LinearLayout) findViewById(R.id.linrat);
        listView = (ListView) findViewById(R.id.lista);
        elementos = new ArrayList<Elementos>();
        serverGeoItems = new ArrayList<GeoItem>();
        geoItems = new ArrayList<GeoItem>();
        zonas = new ArrayList<Elementos>();

        setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

        zonaButton = (Button) findViewById(R.id.spinnerzona);

        // An empty stored label is replaced by "0" plus the plural word, so the button never shows
        // an empty text.
        if (SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec().isEmpty())
            SettingsStore.getInstance(ZonasSeguras.this).setZonaSelec(String.format("%d %s", 0, getString(R.string.variaszonas)));

        zonaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getZonaSelec());

        fechaButton = (Button) findViewById(R.id.spinnerfecha);

        // An empty stored end date defaults to the indefinite text, which saveZonas sends as "1".
        if (SettingsStore.getInstance(ZonasSeguras.this).getFechaFinalZona().isEmpty())
            SettingsStore.getInstance(ZonasSeguras.this).setFechaFinalZona(getString(R.string.indefinida));

        fechaButton.setText(SettingsStore.getInstance(ZonasSeguras.this).getFechaFinalZona());

        // A stored check level of resetCode marks changes as pending, and onCreateOptionsMenu then
        // shows the save item.
        if (SettingsStore.getInstance(ZonasSeguras.this).getZonasSegurasCheck() == resetCode)
            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(true);
        initMenuList();
    }

    /**
     * Runs after onCreate, so the option rows and buttons it restyles already exist. It applies
     * the stored on/off value to the toggle item and the rows, and shows or hides save from the
     * stored pending flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_zonasegura, menu);
        // The load item stays hidden. The save item starts hidden and is kept so later steps can
        // enable and show it.
        MenuItem item = (MenuItem) menu.findItem(R.id.mnuCargar);
        item.setVisible(false);
        item = menu.findItem(R.id.mnuGuardar).setVisible(false);
        setSaveMenuItem(item);

        item = menu.findItem(R.id.mnuActivar);
        setActivarMenuItem(item);

        // Only noneCode shows the disabled style; any other stored value, including 1 from a
        // fetch, shows the enabled style.
        if (SettingsStore.getInstance(ZonasSeguras.this).getGestionarZonas() == noneCode) {

            getActivarMenuItem().setIcon(R.drawable.desactivated);
            getActivarMenuItem().setChecked(false);
            zonaLayout.setBackgroundResource(R.drawable.layerlist_disabled);
            fechaLayout.setBackgroundResource(R.drawable.layerlist_disabled);
            ratLayout.setBackgroundResource(R.drawable.layerlist_disabled);
            zonaButton.setEnabled(false);
            fechaButton.setEnabled(false);

            TextView textView = zonaLayout.findViewById(R.id.txtOpc2);
            textView.setTextColor(getResources().getColor(R.color.grey_700));
            textView.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular), Typeface.ITALIC));

            textView = fechaLayout.findViewById(R.id.txtOpc2);
            textView.setTextColor(getResources().getColor(R.color.grey_700));
            textView.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular), Typeface.ITALIC));

            ImageView imageView = zonaLayout.findViewById(R.id.imgLogo);
            imageView.setImageResource(R.drawable.ic_add_location_disabled_black_24dp);
            imageView.setTag(R.id.help_show_item, R.drawable.ic_add_location_disabled_black_24dp);

            imageView = fechaLayout.findViewById(R.id.imgLogo);
            imageView.setImageResource(R.drawable.ic_timer_disabled_black_24dp);
            imageView.setTag(R.id.help_show_item, R.drawable.ic_timer_disabled_black_24dp);

            imageView = ratLayout.findViewById(R.id.imgLogo);
            imageView.setImageResource(R.drawable.ic_adjust_disabled_black_24dp);
            imageView.setTag(R.id.help_show_item, R.drawable.ic_adjust_disabled_black_24dp);
        } else {
            getActivarMenuItem().setIcon(R.drawable.activated);
            getActivarMenuItem().setChecked(true);
            zonaLayout.setBackgroundResource(R.drawable.layerlist);
            fechaLayout.setBackgroundResource(R.drawable.layerlist);
            ratLayout.setBackgroundResource(R.drawable.layerlist);
            zonaButton.setEnabled(true);
            fechaButton.setEnabled(true);

            TextView textView = zonaLayout.findViewById(R.id.txtOpc2);
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular), Typeface.NORMAL));

            textView = fechaLayout.findViewById(R.id.txtOpc2);
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular), Typeface.NORMAL));

            ImageView imageView = zonaLayout.findViewById(R.id.imgLogo);
            imageView.setImageResource(R.drawable.ic_add_location_black_24dp);
            imageView.setTag(R.id.help_show_item, R.drawable.ic_add_location_black_24dp);

            imageView = fechaLayout.findViewById(R.id.imgLogo);
            imageView.setImageResource(R.drawable.ic_timer_black_24dp);
            imageView.setTag(R.id.help_show_item, R.drawable.ic_timer_black_24dp);

            imageView = ratLayout.findViewById(R.id.imgLogo);
            imageView.setImageResource(R.drawable.ic_adjust_black_24dp);
            imageView.setTag(R.id.help_show_item, R.drawable.ic_adjust_black_24dp);
        }

        // Restores the save item across visits: it is visible exactly when the ZonasSeguras
        // pending flag is set.
        if (SettingsStore.getInstance(ZonasSeguras.this).isDisqueteZonasSeguras()) {

            getSaveMenuItem().setEnabled(true);
            getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);
        } else {

            Drawable myDrawable = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
            getSaveMenuItem().setIcon(myDrawable);
            getSaveMenuItem().setEnabled(false);
            getSaveMenuItem().setVisible(false);

        }

        return true;
    }

    /**
     * The zone manager opens when the adapter reports id 0 for the clicked row; its result comes
     * back to onActivityResult under request code 2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {

        try {

            if (listView.getItemIdAtPosition(posicion) == 0L) {

                Intent intent = new Intent(this, GestionarZonasActivity.class);
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            Log.d("Genio", e.toString());
        }

    }

    /**
     * Handles the three menu items; any other item, including the home arrow, goes to the
     * superclass, which ends up in onSupportNavigateUp.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        AlertDialog.Builder alert;
        CharSequence yesLabel = ButtonLabels.getYesLabel(ZonasSeguras.this);
        CharSequence noLabel = ButtonLabels.getNoLabel(ZonasSeguras.this);

        switch (item.getItemId()) {

            case R.id.mnuActivar:

                // The toggle is decided by the item's checked state, which onCreateOptionsMenu and
                // fetchZonasFromServer keep in step with the stored value.
                if (item.isChecked()) {

                    item.setIcon(R.drawable.desactivated);
                    item.setChecked(false);
                    zonaLayout.setBackgroundResource(R.drawable.layerlist_disabled);
                    fechaLayout.setBackgroundResource(R.drawable.layerlist_disabled);
                    ratLayout.setBackgroundResource(R.drawable.layerlist_disabled);
                    zonaButton.setEnabled(false);
                    fechaButton.setEnabled(false);

                    TextView textView = zonaLayout.findViewById(R.id.txtOpc2);
                    textView.setTextColor(getResources().getColor(R.color.grey_700));
                    textView.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular), Typeface.ITALIC));

                    textView = fechaLayout.findViewById(R.id.txtOpc2);
                    textView.setTextColor(getResources().getColor(R.color.grey_700));
                    textView.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular), Typeface.ITALIC));

                    ImageView imageView = zonaLayout.findViewById(R.id.imgLogo);
                    imageView.setImageResource(R.drawable.ic_add_location_disabled_black_24dp);
                    imageView.setTag(R.id.help_show_item, R.drawable.ic_add_location_disabled_black_24dp);

                    imageView = fechaLayout.findViewById(R.id.imgLogo);
                    imageView.setImageResource(R.drawable.ic_timer_disabled_black_24dp);
                    imageView.setTag(R.id.help_show_item, R.drawable.ic_timer_disabled_black_24dp);

                    imageView = ratLayout.findViewById(R.id.imgLogo);
                    imageView.setImageResource(R.drawable.ic_adjust_disabled_black_24dp);
                    imageView.setTag(R.id.help_show_item, R.drawable.ic_adjust_disabled_black_24dp);

                    getSaveMenuItem().setEnabled(true);
                    getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);
                    // The new value is stored at once, but only saveZonas sends it; the item here
                    // shows save, and the back and up handlers turn that into the pending flag.
                    SettingsStore.getInstance(ZonasSeguras.this).setGestionarZonas(noneCode);
                } else {
                    item.setIcon(R.drawable.activated);
                    item.setChecked(true);
                    zonaLayout.setBackgroundResource(R.drawable.layerlist);
                    fechaLayout.setBackgroundResource(R.drawable.layerlist);
                    ratLayout.setBackgroundResource(R.drawable.layerlist);
                    zonaButton.setEnabled(true);
                    fechaButton.setEnabled(true);

                    TextView textView = zonaLayout.findViewById(R.id.txtOpc2);
                    textView.setTextColor(getResources().getColor(R.color.black));
                    textView.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular), Typeface.NORMAL));

                    textView = fechaLayout.findViewById(R.id.txtOpc2);
                    textView.setTextColor(getResources().getColor(R.color.black));
                    textView.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular), Typeface.NORMAL));

                    ImageView imageView = zonaLayout.findViewById(R.id.imgLogo);
                    imageView.setImageResource(R.drawable.ic_add_location_black_24dp);
                    imageView.setTag(R.id.help_show_item, R.drawable.ic_add_location_black_24dp);

                    imageView = fechaLayout.findViewById(R.id.imgLogo);
                    imageView.setImageResource(R.drawable.ic_timer_black_24dp);
                    imageView.setTag(R.id.help_show_item, R.drawable.ic_timer_black_24dp);

                    imageView = ratLayout.findViewById(R.id.imgLogo);
                    imageView.setImageResource(R.drawable.ic_adjust_black_24dp);
                    imageView.setTag(R.id.help_show_item, R.drawable.ic_adjust_black_24dp);

                    getSaveMenuItem().setEnabled(true);
                    getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);
                    SettingsStore.getInstance(ZonasSeguras.this).setGestionarZonas(enabledCode);
                }

                return true;

            case R.id.mnuGuardar:

                // Asks for confirmation, then writes to Firebase through saveZonas.
                alert = new AlertDialog.Builder(this);

                alert.setTitle(getString(R.string.confirm));
                alert.setMessage(getString(R.string.areyousurenorm));
                alert.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        saveZonas();

                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton(noLabel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                alert.create().show();

                return true;

            case R.id.mnuCargar:

                // Asks for confirmation, then reloads from the server, which replaces local zones,
                // labels and pending flags.
                alert = new AlertDialog.Builder(this);

                alert.setTitle(getString(R.string.confirm));
                alert.setMessage(getString(R.string.areyousurenorm));
                alert.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        fetchZonasFromServer();

                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton(noLabel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                alert.create().show();

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Date-only counterpart of showFechaZonasDialog: "select date" opens showDateTimeDialog, and
     * "indefinite" stores the indefinite end date and marks it pending without touching the zones
     * or the zone label.
     */
    public void selecFecha(View view) {

        try {

            final Dialog dialog = new Dialog(ZonasSeguras.this);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_nuevoregistro);

            TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
            txtTitulo.setVisibility(View.GONE);

            TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
            txtMsg.setText(R.string.pedirfecha);

            EditText nuevo = (EditText) dialog.findViewById(R.id.nuevoRegistro);
            nuevo.setVisibility(View.GONE);

            Button okButton = (Button) dialog.findViewById(R.id.btnOk);
            okButton.setText(getString(R.string.selecfecha));
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    showDateTimeDialog();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
            cancelButton.setText(getString(R.string.indefinida));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    fechaSeleccionada = getString(R.string.indefinida);

                    fechaButton.setText(fechaSeleccionada);

                    SettingsStore.getInstance(ZonasSeguras.this).setFechaFinalZona(fechaSeleccionada);

                    getSaveMenuItem().setEnabled(true);
                    getSaveMenuItem().setIcon(getSaveIcon()).setVisible(true);
                    SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(true);
                }
            });

            dialog.show();
        } catch (Exception e) {
            Log.d("Genio", e.toString());
        }

    }

    /**
     * Same pending-flag rule as onBackPressed, applied to the action bar's up arrow.
     */
    @Override
    public boolean onSupportNavigateUp() {

        if (getSaveMenuItem().isEnabled())
            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(true);
        else {
            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteZonasSeguras(false);
            SettingsStore.getInstance(ZonasSeguras.this).setDisqueteGestZonas(false);
        }

        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, and clearing the field makes getRequestQueue
        // build a fresh queue if it is called again.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    /**
     * Created lazily on first use; it is only called from the main thread, so no locking is
     * needed.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
