/*
 * Shows a menu of location features for the selected child phone and opens the matching screen
 * when an entry is tapped. onCreate gets a session, registers a listener on it and builds the
 * list. Entries for safe zones and the compass appear only when the settings report them for
 * PhoneList.SELECTED. The session listener shows or dismisses a wait dialog, restarts at the
 * launcher when the session completes, and refreshes the toolbar status when it fails. The resumed
 * flag, set in onResume and cleared in onPause, limits the dialog changes to the time the screen
 * is in the foreground.
 */
package com.pelrelio.parent.geo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import geo.ui.ElementosAdapter;
import app.common.SettingsStore;
import app.help.HelpDialog;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import java.util.ArrayList;

public class GeoMenuListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, BackListener {
  private TextView statusView;

  private ListView listView;
  private ArrayList<Elementos> menuItems;
  private ElementosAdapter menuAdapter;
  private ServiceManager session = null;
  private WaitDialog gpsController = null;
  /**
   * Read by sessionListener, so callbacks that arrive while the activity is paused leave the wait
   * dialog alone.
   */
  private boolean resumed = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    session = ServiceManager.getInstanceOrRedirect(this);
    gpsController = new WaitDialog(this, this);
    // Without a session (signed out, the launcher opens instead), no layout is inflated and listView
    // stays null. The try blocks in onResume and onPause absorb the resulting failures.
    if (session != null) {
      session.addListener(sessionListener);
      setContentView(R.layout.activity_geo_family);
      try {
        statusView = UiHelper.setupToolbar(null, this, getString(R.string.geoschool),
            menuListener);
        refreshStatus();
      } catch (Exception e) {
        Log.d("Genio", Log.getStackTraceString(e));
      }
      listView = findViewById(R.id.lista);
      menuItems = new ArrayList<>();
      loadMenu();
    }
  }

  /**
   * Puts the selected child's name and connection state into statusView. Any failure, such as
   * statusView being null after toolbar setup threw, is swallowed and the status stays as it was.
   */
  private void refreshStatus() {
    try {
      SettingsStore settingsStore = SettingsStore.getInstance(this);
      String name = settingsStore.getHijoNombre(PhoneList.SELECTED);
      boolean active = settingsStore.isConectado(PhoneList.SELECTED);
      UiHelper.showChildStatus(GeoMenuListActivity.this, statusView, name, active);
    } catch (Exception ignored) {
    }
  }

  /**
   * The third constructor argument is the level that onItemClick switches on. Levels 0 and 1 are
   * always added, while 2 and 3 depend on settings. Example: with no safe zones but a compass,
   * rows 0, 1 and 2 carry levels 0, 1 and 3. menuItems is never cleared, so a second call would
   * append duplicate rows.
   */
  public void loadMenu() {
    Elementos mluno = new Elementos(getString(R.string.geolocalizer),
        R.drawable.ic_gps_fixed_black_24dp, 0);
    menuItems.add(mluno);
    Elementos mtel = new Elementos(getString(R.string.sigueme),
        R.drawable.ic_directions2_walk_black_24dp, 1);
    menuItems.add(mtel);
    if (SettingsStore.getInstance(this).isExisteZs(PhoneList.SELECTED)) {
      Elementos msec = new Elementos(getString(R.string.zonasseguras),
          R.drawable.ic_secure_zones, 2);
      menuItems.add(msec);
    }
    if (SettingsStore.getInstance(this).isExisteCompass(PhoneList.SELECTED)) {
      Elementos mbrujula = new Elementos(getString(R.string.brujula),
          R.drawable.ic_explore2_black_24dp, 3);
      menuItems.add(mbrujula);
    }

    menuAdapter = new ElementosAdapter(GeoMenuListActivity.this, menuItems);

    listView.setOnItemClickListener(this);
    listView.setAdapter(menuAdapter);
  }

  SyncCallback sessionListener = new SyncCallback() {
    @Override
    public void onChanged(boolean recibiendo) {
      try {
        if (gpsController != null && resumed)
          if (!recibiendo) {
            gpsController.show();
          } else {
            gpsController.dismiss(true);
          }
      } catch (Exception e) {
      }
    }

    @Override
    public void onCompleted() {
      try {
        if (session != null) {
          // On completion the app restarts at the launcher, and this task is removed so the back
          // stack does not return here.
          session.restartAtLauncher();
          finishAndRemoveTask();
        }
      } catch (Exception e) {
      }
    }

    @Override
    public void onFailed() {
      try {
        refreshStatus();
      } catch (Exception e) {
      }
    }
  };

  UiHelper.ToolbarListener menuListener = new UiHelper.ToolbarListener() {
    @Override
    public void onInfoClick() {
      try {
        HelpDialog dialog = new HelpDialog(GeoMenuListActivity.this, 128);
        if (dialog.shouldShow()) {
          dialog.show();
        }
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onHelpClick() {
      try {
        UiHelper.showHelp(GeoMenuListActivity.this, 64, R.array.help_menugeo, new HighlightLayout.HighlightListener() {
        });
      } catch (Exception ignored) {
      }
    }
  };

  @Override
  public void finish() {
    super.finish();
    // slide out to the right when closing
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  @Override
  public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    // The adapter's item id is used as the index into menuItems, so ids must match list positions.
    // The branch then follows the entry's level, not its row. Example: in the three-row menu
    // above, row 2 has level 3 and opens BrujulaActivity.
    id = a.getItemIdAtPosition(position);

    int tipo = menuItems.get((int) id).getLevel();
    Intent myIntent;
    switch (tipo) {
      case 0:
        listView.setOnItemClickListener(this);
        myIntent = new Intent(this, GeoActivity.class);
        startActivity(myIntent);
        break;
      case 1:
        listView.setOnItemClickListener(this);
        myIntent = new Intent(this, GeoVigilame.class);
        startActivity(myIntent);
        break;
      case 2:
        // The setting is checked again at tap time, so a feature turned off since the menu was
        // built does not open.
        if(!SettingsStore.getInstance(this).isExisteZs(PhoneList.SELECTED))
          return;
        listView.setOnItemClickListener(this);
        myIntent = new Intent(this, ZonasSeguras.class);
        startActivity(myIntent);
        break;
      case 3:
        if(!SettingsStore.getInstance(this).isExisteCompass(PhoneList.SELECTED))
          return;
        listView.setOnItemClickListener(this);
        myIntent = new Intent(this, BrujulaActivity.class);
        startActivity(myIntent);
        break;
      // Reached only by a level outside 0 to 3, which loadMenu never creates.
      default:
        final Toast toast = Toast.makeText(GeoMenuListActivity.this,
            getString(R.string.msgvigilame),
            Toast.LENGTH_SHORT);
        toast.show();
        break;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      // The flag is cleared before the dismiss, so a late session callback cannot show the dialog
      // again while paused.
      resumed = false;
      gpsController.dismiss(true);
    } catch (Exception e) {
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      // Throws when no session was found, because listView was never set; the catch keeps the
      // second block running.
      listView.setAdapter(menuAdapter);
    } catch (Exception e) {
    }
    try {
      resumed = true;
      UiHelper.onActivityResumed(this);
      // When offline, the wait dialog appears at once instead of waiting for a session callback.
      if (!NetworkReceiver.isOnline(this)) {
        gpsController.show();
      }
    } catch (Exception e) {
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      // session is null when onCreate found none; the catch absorbs that case.
      session.removeListener(sessionListener);
    } catch (Exception e) {
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override
  public void onBackPressed2() {
    finish();
  }
}
