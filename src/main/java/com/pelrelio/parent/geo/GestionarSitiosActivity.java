package com.pelrelio.parent.geo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;

import java.util.ArrayList;

import app.common.SettingsStore;
import app.sync.PhoneList;
import app.sync.PlaceSync;
import app.ui.UiHelper;
import geo.ui.PlaceItemAdapter;
import geo.ui.PlaceItemStore;

/**
 * Place manager of the compass (opened by BrujulaActivity): lists the child's places, the active
 * target highlighted. The button adds one and a tap edits one, both through
 * GeoMarcarSitiosActivity; each change is stored (PlaceItemStore) and sent (PlaceSync). Names are
 * unique, ignoring case.
 */
public class GestionarSitiosActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private PlaceItemStore store;
    private PlaceItemAdapter adapter;
    private int editIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) editIndex = savedInstanceState.getInt("editIndex", -1);
        setContentView(R.layout.activity_gestionar);
        UiHelper.setupToolbar(null, this, getString(R.string.gestionarsitios), null);
        store = new PlaceItemStore(this, PhoneList.SELECTED);
        adapter = new PlaceItemAdapter(this, store.getSortedItems(), 1);
        ListView list = findViewById(R.id.lista);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        showActive();
        Button add = findViewById(R.id.btnAnadir);
        add.setText(R.string.addsite);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editIndex = -1;
                startActivityForResult(new Intent(GestionarSitiosActivity.this, GeoMarcarSitiosActivity.class), 1);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("editIndex", editIndex);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editIndex = position;
        PlaceItem p = store.getSortedItems().get(position);
        // A copy, so the list keeps the old place until the edit comes back.
        PlaceItem copy = new PlaceItem(p.getName(), p.getLatitude(), p.getLongitude(), 0, p.isActive());
        startActivityForResult(new Intent(this, GeoMarcarSitiosActivity.class).putExtra("dire", copy), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || resultCode != RESULT_OK) return;
        PlaceItem place = data.getParcelableExtra("result");
        ArrayList<PlaceItem> items = store.getSortedItems();
        // An edit replaces the place it was opened on; the old name is deleted when it changed.
        PlaceItem old = data.getIntExtra("resultop", 0) == 1 ? items.remove(editIndex) : null;
        if (!store.addIfAbsent(place)) {
            if (old != null) items.add(old);
            Toast.makeText(this, R.string.nombreexiste, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<PlaceItem> removed = new ArrayList<>();
        if (old != null && !old.getName().equals(place.getName())) removed.add(old);
        store.save(this, PhoneList.SELECTED);
        PlaceSync.savePlaces(PhoneList.SELECTED, store.getSortedItems(), removed);
        // BrujulaActivity rebuilds itself once on return when this is 0.
        SettingsStore.getInstance(this).setInicioEstudioApps(0);
        showActive();
    }

    private void showActive() {
        ArrayList<PlaceItem> items = store.getSortedItems();
        adapter.clearChecked();
        for (int i = 0; i < items.size(); i++) adapter.setChecked(i, items.get(i).isActive());
        adapter.notifyDataSetChanged();
    }
}
