/*
 * Shows a screen of on/off tiles for the modes of use stored for the phone in PhoneList.SELECTED,
 * and sends each toggle through AlertSettingsSync. loadModes reads flags from SettingsStore and
 * the planner into one main tile and eight option tiles. Each tile gets a flag that is false while
 * the planner covers the current hour. onItemClick flips a tile's activated state, writes the
 * change and enables the save menu item. onCreate builds the views before loadModes runs and, when
 * online, starts the alert-settings and planner syncs, whose SyncListener callbacks drive the
 * loader and reload the tiles. A separate SyncCallback, attached only between onResume and
 * onPause, reacts to session failure, completion and connectivity.
 */
package com.pelrelio.parent.modeofuse;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.planner.PlannerGrid;

import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import app.common.SettingsStore;

import app.help.HelpDialog;

import menu.MenuAdapter;

import java.util.ArrayList;
import java.util.Calendar;

import app.sync.AlertSettingsSync;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.PlannerSync;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncUtils;

public class ModeOfUseActivity extends AppCompatActivity implements SyncListener, AdapterView.OnItemClickListener, BackListener {
    private GridView mainGrid;
    private GridView optionsGrid;
    private ArrayList<Elementos> mainItems;
    private ArrayList<Elementos> optionItems;
    private MenuAdapter mainAdapter;
    private MenuAdapter optionsAdapter;
    private Drawable saveIcon;
    private MenuItem saveMenuItem;
    private TextView titleView;
    private TextView rightNotice;
    private TextView leftNotice;
    private LinearLayout notificationLayout;
    /**
     * Planner cells for the selected phone; eventListener.onFailed replaces it, and each loadModes
     * call refills it before asking whether the current hour is covered.
     */
    private PlannerGrid scheduleHelper;
    /**
     * Created in onCreate only when a session exists, so it is still null if onCreate stops early.
     */
    private LoadingIndicator loader = null;
    private int selectedPosition = -1;
    private ServiceManager session = null;
    private View baseView = null;
    /**
     * Wait dialog shown while the device is offline; it is created before the session check in
     * onCreate so that onPause and onResume can reach it.
     */
    private WaitDialog networkHelper = null;
    /**
     * True only between onResume and onPause; eventListener.onChanged reads it so the wait dialog
     * is not shown on a paused screen.
     */
    private boolean resumed = false;
    /**
     * Session callbacks, added to session in onResume and removed in onPause, so they run only
     * while this screen is in the foreground.
     */
    SyncCallback eventListener = new SyncCallback() {
        @Override
        public void onFailed() {
            try {
                updateHeader();
                // A fresh PlannerGrid replaces the one loadModes reads. Both syncs are then
                // registered again with false, not the true used in onCreate, with this activity
                // as listener.
                scheduleHelper = new PlannerGrid(ModeOfUseActivity.this, PhoneList.SELECTED);
                AlertSettingsSync.register(ModeOfUseActivity.this, PhoneList.SELECTED, false, ModeOfUseActivity.this);
                PlannerSync.register(ModeOfUseActivity.this, PhoneList.SELECTED, false, ModeOfUseActivity.this);
                new NotificationCache(ModeOfUseActivity.this, PhoneList.SELECTED).showLatest(ModeOfUseActivity.this);
            } catch (Exception exception) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                if (session != null) {
                    // Acts only when a session exists: it restarts at the launcher and closes this
                    // task.
                    session.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception exception) {
            }
        }

        @Override
        public void onChanged(boolean connected) {
            try {
                // Ignored while paused; onResume makes its own online check when the screen comes
                // back.
                if (networkHelper != null && resumed) {
                    if (!connected) {
                        networkHelper.show();
                    } else {
                        networkHelper.dismiss(true);
                    }
                }
            } catch (Exception exception) {
            }
        }
    };
    UiHelper.ToolbarListener toolbarListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                // The dialog is built on every click but shown only when shouldShow approves it.
                HelpDialog helpDialog = new HelpDialog(ModeOfUseActivity.this, 8);
                if (helpDialog.shouldShow()) {
                    helpDialog.show();
                }
            } catch (Exception exception) {
            }
        }

        @Override
        public void onHelpClick() {
            try {
                UiHelper.showHelp(ModeOfUseActivity.this, 64, R.array.help_modeofuse, new HighlightLayout.HighlightListener() {
                });
            } catch (Exception exception) {
            }
        }
    };

    /**
     * Rebuilds both grids from stored settings. Each call makes new lists and adapters, so tile
     * state set by clicks is replaced with what SettingsStore and the planner hold. A tile gets
     * level 10 when its stored flag equals 1 and level 9 otherwise, and onItemClick reads and
     * writes the same levels.
     */
    private void loadModes() {
        Elementos elementos;
        Elementos elementos2;
        Elementos elementos3;
        Elementos elementos4;
        Elementos elementos5;
        Elementos elementos6;
        Elementos elementos7;
        Elementos elementos8;
        Elementos elementos9;
        SettingsStore obj = SettingsStore.getInstance(this);
        // The stored planner cells are loaded only when isPlannerExpired returns true; otherwise
        // the grid gets an empty cell list with the same delimiter.
        if (PlannerActivity.isPlannerExpired(this)) {
            this.scheduleHelper.loadCells(obj.getPlannerForGeniora(PhoneList.SELECTED), obj.getPlannerForGenioraDelimiter(PhoneList.SELECTED));
        } else {
            this.scheduleHelper.loadCells(new ArrayList<>(), obj.getPlannerForGenioraDelimiter(PhoneList.SELECTED));
        }
        boolean isModeTime = false;
        // When the planner covers the current day and hour, the notice row shows the scheduler
        // text and every tile is built with !isModeTime, which is false. Visibility values 0 and 8
        // are View.VISIBLE and View.GONE.
        if (this.scheduleHelper.hasModeOfUse(currentDayIndex(), currentHour())) {
            this.notificationLayout.setVisibility(0);
            this.leftNotice.setText(getString(R.string.scheduleractive));
            this.rightNotice.setText("");
            this.rightNotice.setVisibility(8);
            isModeTime = true;
        } else {
            this.rightNotice.setVisibility(0);
            this.notificationLayout.setVisibility(8);
        }
        this.mainItems = new ArrayList<>();
        this.optionItems = new ArrayList<>();
        // The main tile's level and icon come from getModoTodo; it is the only entry in mainItems,
        // at position 0.
        int modoTodo = obj.getModoTodo(PhoneList.SELECTED);
        ArrayList<Elementos> arrayList = this.mainItems;
        if (modoTodo == 1) {
            elementos = new Elementos(getString(R.string.modefull), R.drawable.completo, 10, !isModeTime);
        } else {
            elementos = new Elementos(getString(R.string.mode_alllimitedmain), R.drawable.completo_disabled, 9, !isModeTime);
        }
        arrayList.add(elementos);
        this.mainAdapter = new MenuAdapter(this, this.mainItems, 5);
        this.mainGrid.setOnItemClickListener(this);
        this.mainGrid.setAdapter(this.mainAdapter);
        // Option tiles read getModoRecentlyInstalled with an index that is also passed as the
        // tile's mode: 0, 1, 3, 4, 5, 6, 7 and 8. Index 2 has no tile, so the list holds eight
        // entries.
        int modoRecentlyInstalled = obj.getModoRecentlyInstalled(PhoneList.SELECTED, 0);
        ArrayList<Elementos> arrayList2 = this.optionItems;
        if (modoRecentlyInstalled == 1) {
            elementos2 = new Elementos(getString(R.string.modorecentylyinstalled), R.drawable.recieninstall, 10, 0, !isModeTime);
        } else {
            elementos2 = new Elementos(getString(R.string.modorecentylyinstalled), R.drawable.recieninstall_disabled, 9, 0, !isModeTime);
        }
        arrayList2.add(elementos2);
        int modoRecentlyInstalled2 = obj.getModoRecentlyInstalled(PhoneList.SELECTED, 1);
        ArrayList<Elementos> arrayList3 = this.optionItems;
        if (modoRecentlyInstalled2 == 1) {
            elementos3 = new Elementos(getString(R.string.modefeatured), R.drawable.destacadas, 10, 1, !isModeTime);
        } else {
            elementos3 = new Elementos(getString(R.string.modefeatured), R.drawable.destacadas_disabled, 9, 1, !isModeTime);
        }
        arrayList3.add(elementos3);

        int modoRecentlyInstalled3 = obj.getModoRecentlyInstalled(PhoneList.SELECTED, 3);
        ArrayList<Elementos> arrayList4 = this.optionItems;
        if (modoRecentlyInstalled3 == 1) {
            elementos4 = new Elementos(getString(R.string.modoestudio), R.drawable.estudio, 10, 3, !isModeTime);
        } else {
            elementos4 = new Elementos(getString(R.string.modoestudio), R.drawable.estudio_disabled, 9, 3, !isModeTime);
        }
        arrayList4.add(elementos4);

        int modoRecentlyInstalled4 = obj.getModoRecentlyInstalled(PhoneList.SELECTED, 4);
        ArrayList<Elementos> arrayList5 = this.optionItems;
        if (modoRecentlyInstalled4 == 1) {
            elementos5 = new Elementos(getString(R.string.modegames), R.drawable.juegoonline, 10, 4, !isModeTime);
        } else {
            elementos5 = new Elementos(getString(R.string.modegames), R.drawable.juegoonline_disabled, 9, 4, !isModeTime);
        }
        arrayList5.add(elementos5);

        int modoRecentlyInstalled5 = obj.getModoRecentlyInstalled(PhoneList.SELECTED, 5);
        ArrayList<Elementos> arrayList6 = this.optionItems;
        if (modoRecentlyInstalled5 == 1) {
            elementos6 = new Elementos(getString(R.string.modeebook), R.drawable.ebook, 10, 5, !isModeTime);
        } else {
            elementos6 = new Elementos(getString(R.string.modeebook), R.drawable.ebook_disabled, 9, 5, !isModeTime);
        }
        arrayList6.add(elementos6);
        int modoRecentlyInstalled6 = obj.getModoRecentlyInstalled(PhoneList.SELECTED, 6);
        ArrayList<Elementos> arrayList7 = this.optionItems;
        if (modoRecentlyInstalled6 == 1) {
            elementos7 = new Elementos(getString(R.string.modemedialplayer), R.drawable.musica, 10, 6, !isModeTime);
        } else {
            elementos7 = new Elementos(getString(R.string.modemedialplayer), R.drawable.musica_disabled, 9, 6, !isModeTime);
        }
        arrayList7.add(elementos7);
        int modoRecentlyInstalled7 = obj.getModoRecentlyInstalled(PhoneList.SELECTED, 7);
        ArrayList<Elementos> arrayList8 = this.optionItems;
        if (modoRecentlyInstalled7 == 1) {
            elementos8 = new Elementos(getString(R.string.modecamera), R.drawable.camara, 10, 7, !isModeTime);
        } else {
            elementos8 = new Elementos(getString(R.string.modecamera), R.drawable.camara_disabled, 9, 7, !isModeTime);
        }
        arrayList8.add(elementos8);
        int modoRecentlyInstalled8 = obj.getModoRecentlyInstalled(PhoneList.SELECTED, 8);
        ArrayList<Elementos> arrayList9 = this.optionItems;
        if (modoRecentlyInstalled8 == 1) {
            elementos9 = new Elementos(getString(R.string.modesocialnetworks), R.drawable.snapchat, 10, 8, !isModeTime);
        } else {
            elementos9 = new Elementos(getString(R.string.modesocialnetworks), R.drawable.snapchat_disabled, 9, 8, !isModeTime);
        }
        arrayList9.add(elementos9);
        // The adapter and click listener are attached only after all eight entries are added.
        this.optionsAdapter = new MenuAdapter(this, this.optionItems, 4);
        this.optionsGrid.setOnItemClickListener(this);
        this.optionsGrid.setAdapter(this.optionsAdapter);
    }

    // Day index with Monday as 0 and Sunday as 6
    public static int currentDayIndex() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so Tuesday gives 3 - 2 = 1, Saturday
        // gives 5, and Sunday gives -1, which maps to 6.
        int dayNumber = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
        return dayNumber < 0 ? 6 : dayNumber;
    }

    public static int currentHour() {
        Calendar calander = Calendar.getInstance();
        // Field 11 is Calendar.HOUR_OF_DAY, which gives 0 to 23 in local time; loadModes passes it
        // to hasModeOfUse with currentDayIndex.
        return calander.get(11);
    }

    /**
     * Passes the stored name and connection flag for PhoneList.SELECTED to
     * UiHelper.showChildStatus for the toolbar title view. Any failure is swallowed, so the header
     * may simply stay unchanged.
     */
    private void updateHeader() {
        try {
            SettingsStore instance = SettingsStore.getInstance(this);
            UiHelper.showChildStatus(this, this.titleView, instance.getHijoNombre(PhoneList.SELECTED), instance.isConectado(PhoneList.SELECTED));
        } catch (Exception exception) {
        }
    }

    public MenuItem getSaveMenuItem() {
        return this.saveMenuItem;
    }

    public Drawable getSaveIcon() {
        return this.saveIcon;
    }

    /**
     * Returns the on-screen child for a position inside the computed range, or else a new view
     * built by the adapter and not attached to the grid.
     */
    public View getViewAt(int pos, GridView gridView) {
        int firstListItemPosition = gridView.getFirstVisiblePosition();
        // The range runs from the first visible position to that position plus getCount minus one.
        // For example, first visible 0 with 1 item gives 0..0, so position 0 returns child 0.
        int lastListItemPosition = (gridView.getCount() + firstListItemPosition) - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return gridView.getAdapter().getView(pos, null, gridView);
        }
        return gridView.getChildAt(pos - firstListItemPosition);
    }

    public void setSaveMenuItem(MenuItem saveMenuItem2) {
        this.saveMenuItem = saveMenuItem2;
    }

    public void setSaveIcon(Drawable saveIcon2) {
        this.saveIcon = saveIcon2;
    }

    /**
     * SyncListener callbacks from the syncs registered with this activity: onReady shows the
     * loader, and onCompleted, onUpdated and onCanceled hide it.
     */
    @Override
    public void onReady() {
        try {
            this.loader.show();
        } catch (Exception exception) {
        }
    }

    @Override
    public void onCompleted() {
        try {
            this.loader.dismiss(true);
        } catch (Exception exception) {
        }
    }

    /**
     * loadModes and dismiss sit in separate try blocks, so the loader is hidden even when
     * rebuilding the grids throws.
     */
    @Override
    public void onUpdated() {
        try {
            loadModes();
        } catch (Exception exception) {
        }
        try {
            this.loader.dismiss(true);
        } catch (Exception exception2) {
        }
    }

    /**
     * Back, up navigation and the BackListener exit all call this, so each one plays the slide
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, then both branches call finish, so the save item's
        // enabled state does not change the outcome.
        super.onBackPressed();
        if (getSaveMenuItem().isEnabled()) {
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onCanceled() {
        try {
            this.loader.dismiss(true);
        } catch (Exception exception) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns null, only the wait dialog is created, no layout is set and no sync
        // starts.
        this.session = ServiceManager.getInstanceOrRedirect(this);
        this.networkHelper = new WaitDialog(this, this);
        if (this.session != null) {
            try {
                // The views and scheduleHelper must be assigned before loadModes, which reads all
                // of them. Any exception is logged and ends onCreate before the syncs start.
                setContentView(R.layout.activity_modos_uso);
                this.baseView = findViewById(R.id.baseLayout);
                this.loader = new LoadingIndicator(this, this);
                this.titleView = UiHelper.setupToolbar(null, this, getString(R.string.modesofuse), this.toolbarListener);
                updateHeader();
                this.scheduleHelper = new PlannerGrid(this, PhoneList.SELECTED);
                this.notificationLayout = (LinearLayout) findViewById(R.id.layNotification);
                this.leftNotice = (TextView) findViewById(R.id.leftNotification);
                this.rightNotice = (TextView) findViewById(R.id.rightNotification);
                this.mainGrid = (GridView) findViewById(R.id.listaMain);
                setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
                this.optionsGrid = (GridView) findViewById(R.id.listaOpc);
                loadModes();
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
                return;
            }
            try {
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        // The loader stays up until one of this activity's SyncListener callbacks
                        // hides it.
                        loader.show();
                        // Both syncs are registered with true here, unlike the false used after a
                        // session failure.
                        AlertSettingsSync.register(ModeOfUseActivity.this, PhoneList.SELECTED, true, ModeOfUseActivity.this);
                        PlannerSync.register(ModeOfUseActivity.this, PhoneList.SELECTED, true, ModeOfUseActivity.this);
                    }
                });
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hazmecaso, menu);
        menu.findItem(R.id.mnuTime).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        // MenuItem.setVisible returns the item, so the hidden save item is kept for later enabling
        // by clicks.
        setSaveMenuItem(menu.findItem(R.id.mnuGuardar).setVisible(false));
        // The stored flag, set by a main-grid click, restores the icon and enabled state on a new
        // menu. The item's visibility is not changed here.
        if (SettingsStore.getInstance(this).isDisqueteModoSuso()) {
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.loader.dismiss(true);
            // Stops the alert-settings and planner syncs started for this activity after the
            // loader is hidden.
            AlertSettingsSync.unregister(this);
            PlannerSync.unregister(this);
        } catch (Exception exception) {
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        try {
            // Clicks on disabled tiles do nothing, and the change itself runs only through
            // runIfOnline.
            if (view.isEnabled()) {
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        try {
                            // The main grid holds one tile at position 0. Its activated state is
                            // flipped, and the matching value, 1 or 0, is sent through
                            // setAlertsEnabled.
                            if (parent == ModeOfUseActivity.this.mainGrid) {
                                if (position == 0) {
                                    if (view.isActivated()) {
                                        AlertSettingsSync.setAlertsEnabled(PhoneList.SELECTED, 0);
                                        view.setActivated(false);
                                    } else {
                                        AlertSettingsSync.setAlertsEnabled(PhoneList.SELECTED, 1);
                                        view.setActivated(true);
                                    }
                                }
                                // Unlike the option branch, this branch also persists the flag
                                // that onCreateOptionsMenu reads.
                                getSaveMenuItem().setIcon(getSaveIcon());
                                getSaveMenuItem().setEnabled(true);
                                SettingsStore.getInstance(getApplicationContext()).setDisqueteModoSuso(true);
                            } else if (parent == optionsGrid) {
                                // -1 when no option was on yet, 1 when this one completes all of them, else 0
                                int state3 = -1;
                                // mode is the index the tile was built with in loadModes (0, 1 or
                                // 3 to 8), not its grid position.
                                int state2 = ((Elementos) optionItems.get(position)).mode;
                                if (!view.isActivated()) {
                                    // Counts level-10 tiles before this one is switched on. With 7
                                    // of the 8 already on, state3 becomes 1; with 3 on, it is 0;
                                    // with none on, it stays -1.
                                    int level10Items = 0;
                                    for (int i = 0; i < optionItems.size(); i++) {
                                        if (((Elementos) optionItems.get(i)).getLevel() == 10) {
                                            level10Items++;
                                            state3 = 0;
                                        }
                                    }
                                    if (level10Items == 7) {
                                        state3 = 1;
                                    }
                                    view.setActivated(true);
                                    ((Elementos) optionItems.get(position)).setLevel(10);
                                    AlertSettingsSync.setAlertValue(PhoneList.SELECTED, state3, state2, 1);
                                } else {
                                    // Switching any option off also switches the main tile off,
                                    // both on its view and at level 9, and sends 0 as the first
                                    // value.
                                    View mainView = getViewAt(0, mainGrid);
                                    mainView.setActivated(false);
                                    ((Elementos) mainItems.get(0)).setLevel(9);
                                    view.setActivated(false);
                                    ((Elementos) optionItems.get(position)).setLevel(9);
                                    AlertSettingsSync.setAlertValue(PhoneList.SELECTED, 0, state2, 0);
                                }
                                // The save item is enabled, but the stored flag that restores it
                                // on a new menu is not written here.
                                getSaveMenuItem().setIcon(getSaveIcon());
                                getSaveMenuItem().setEnabled(true);
                            }
                        } catch (Exception UiHelper) {
                        }
                    }
                });
            }
        } catch (Exception localSQLiteException) {
            Log.d("Genio", Log.getStackTraceString(localSQLiteException));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Labels are fetched on every call, even for items passed to super.
        CharSequence yes = ButtonLabels.getYesLabel(this);
        CharSequence no = ButtonLabels.getNoLabel(this);
        int itemId = item.getItemId();
        // The load and save items each show only a confirmation dialog whose two buttons just
        // dismiss it; no settings are written here.
        if (itemId == R.id.mnuCargar) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.confirm));
            builder.setMessage(getString(R.string.areyousurenorm));
            builder.setPositiveButton(yes,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(no,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (itemId != R.id.mnuGuardar) {
            // Any other item, including home, goes to the default handling.
            return super.onOptionsItemSelected(item);
        } else {

            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle(getString(R.string.confirm));
            builder2.setMessage(getString(R.string.areyousurenorm));
            builder2.setPositiveButton(yes,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder2.setNegativeButton(no,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder2.create().show();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // resumed is cleared and the listener removed, so eventListener no longer shows the
            // wait dialog or acts on session events while paused.
            this.resumed = false;
            this.networkHelper.dismiss(true);
            this.session.removeListener(this.eventListener);
        } catch (Exception exception) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // resumed is set before the listener is added, so an onChanged that arrives right away
            // can act. The explicit online check covers a connection lost while paused.
            this.resumed = true;
            UiHelper.onActivityResumed(this);
            if (!NetworkReceiver.isOnline(this)) {
                this.networkHelper.show();
            }
            this.session.addListener(this.eventListener);
        } catch (Exception exception) {
        }
    }

    /**
     * BackListener callback; it closes the screen without the super.onBackPressed call that
     * onBackPressed makes.
     */
    @Override
    public void onBackPressed2() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Both branches finish and return true, so up navigation closes this screen whatever the
        // save item's state.
        if (getSaveMenuItem().isEnabled()) {
            finish();
            return true;
        }
        finish();
        return true;
    }
}
