package com.pelrelio.parent.geo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

import app.common.SettingsStore;
import app.ui.UiHelper;
import geo.ui.ElementosAdapter;

/**
 * Zone manager of ZonasSeguras: lists the zones (GeoItem JSON, SettingsStore "arraygestzonas",
 * address = name). The button draws a new one and a tap shows one, both in GeoMarcarZonas; a zone
 * drawn there replaces the zone of the same name. A change is kept for ZonasSeguras to send (the
 * row is marked pending, 8).
 */
public class GestionarZonasActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private ArrayList<GeoItem> zones;
    private final ArrayList<Elementos> rows = new ArrayList<>();
    private ElementosAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestionar);
        UiHelper.setupToolbar(null, this, getString(R.string.gestionarzonas), null);
        zones = gson.fromJson(SettingsStore.getInstance(this).getArrayGestZonas(), new TypeToken<ArrayList<GeoItem>>() {
        }.getType());
        if (zones == null) zones = new ArrayList<>();
        adapter = new ElementosAdapter(this, rows);
        ListView list = findViewById(R.id.lista);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        showZones();
        Button add = findViewById(R.id.btnAnadir);
        add.setText(R.string.addzone);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoMarcarZonas.existingZoneMode = 0;
                startActivityForResult(new Intent(GestionarZonasActivity.this, GeoMarcarZonas.class), 1);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GeoMarcarZonas.existingZoneMode = 1;
        startActivityForResult(new Intent(this, GeoMarcarZonas.class).putExtra("direc", zones.get(position)), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || resultCode != RESULT_OK) return;
        GeoItem zone = data.getParcelableExtra("result");
        for (int i = zones.size() - 1; i >= 0; i--) {
            if (zones.get(i).getAddress().equals(zone.getAddress())) zones.remove(i);
        }
        zones.add(zone);
        SettingsStore store = SettingsStore.getInstance(this);
        store.setArrayGestZonas(gson.toJson(zones));
        store.setInicioGestZonas(7);
        store.setDisqueteGestZonas(true);
        store.setZonasSegurasCheck(8);
        // ZonasSeguras rebuilds itself once on return when this is 0.
        store.setInicioJuegosApps(0);
        showZones();
    }

    private void showZones() {
        rows.clear();
        for (GeoItem zone : zones) rows.add(new Elementos(zone.getAddress(), R.drawable.ic_edit_location_black_24dp, 0));
        adapter.notifyDataSetChanged();
    }
}
