/*
 * Shows a two-row menu that opens ActivityInternetHistory or AnalisisActivity when a row is
 * tapped. onCreate first looks up a session through ServiceManager.getInstanceOrRedirect and
 * builds nothing when that returns null. The session listener registered there drives a wait
 * dialog on connection changes, refreshes the toolbar status and shows the latest cached
 * notification on failure, and calls restartAtLauncher before closing the task on completion. The
 * toolbar listener supplies the info dialog and the help content.
 */
package com.pelrelio.parent.audit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import app.calls.MenuItemAdapter;
import app.common.SettingsStore;
import app.sync.ServiceManager;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.SyncCallback;
import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import app.help.HelpDialog;

import java.util.ArrayList;

public class MonitorizacionActivityMenu extends AppCompatActivity implements AdapterView.OnItemClickListener, BackListener {

    private final int stateLoading = 7;
    private final int stateReady = 8;
    private final int stateEmpty = 2;

    private TextView titleView;
    private ArrayList<Elementos> items;
    private MenuItemAdapter adapter;
    private ListView listView;

    private ServiceManager sessionStore = null;
    private View baseLayout = null;
    private WaitDialog waitDialog = null;
    private boolean syncEnabled = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the session storage or interrupt
        sessionStore = ServiceManager.getInstanceOrRedirect(this);
        waitDialog = new WaitDialog(this, this);

        if (sessionStore != null) {
            // This listener is registered once in onCreate and removed only in onDestroy, so it
            // also receives events while the activity is in the background.
            sessionStore.addListener(sessionListener);

            // Render the screen layout
            setContentView(R.layout.activity_monitorizacion);

            // Get the base layout view
            baseLayout = findViewById(R.id.baseLayout);

            // Load settings
            SettingsStore.getInstance(getApplicationContext());

            // Set up the title and status view
            titleView = UiHelper.setupToolbar(null, this, getString(R.string.monitorizacion), toolbarListener);

            // Runs after setupToolbar, because titleView is assigned there and is null before.
            updateToolbarStatus();

            // Get the list view
            listView = (ListView) findViewById(R.id.lista);
            // The list must exist before setupList runs, since setupList appends to it.
            items = new ArrayList<>();

            setupList();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateToolbarStatus() {

        // Reads the child name and connection flag for PhoneList.SELECTED and renders them into
        // titleView. Any exception is swallowed, leaving the title as it was; this is called from
        // onCreate and from sessionListener.onFailed.
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            final String title = settings.getHijoNombre(PhoneList.SELECTED);
            final boolean status = settings.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this, titleView, title, status);

        } catch (final Exception e) {
            //
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setupList() {

        // Get the list of menu items to set to the adapter
        items.add(new Elementos(getString(R.string.historialinternet), R.drawable.ic_http_black_24dp, 2));
        // Rows appear in insertion order, so the history entry above is row 0 and this analysis
        // entry is row 1.
        items.add(new Elementos(getString(R.string.analisis), R.drawable.ic_insert_chart_black_24dp, 2));

        // Create the adapter
        adapter = new MenuItemAdapter(this, items);

        // Asign its events
        listView.setOnItemClickListener(this);

        // Set the adapter
        listView.setAdapter(adapter);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when onCreate found no session, because the listener was never added in that
        // case.
        if (sessionStore != null) {
            sessionStore.removeListener(sessionListener);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // getItemIdAtPosition returns the adapter's id for the tapped row: id 0 opens
        // ActivityInternetHistory, id 1 opens AnalisisActivity, and any other id does nothing.
        if (adapterView.getItemIdAtPosition(position) == 0) {
            final Intent intent = new Intent(MonitorizacionActivityMenu.this, ActivityInternetHistory.class);
            startActivity(intent);
        }

        else if (adapterView.getItemIdAtPosition(position) == 1) {
            final Intent intent = new Intent(MonitorizacionActivityMenu.this, AnalisisActivity.class);
            startActivity(intent);

        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Listener events in the device controller
     */

    SyncCallback sessionListener = new SyncCallback() {

        // Only acts when the wait dialog exists and syncEnabled is true; status true dismisses the
        // dialog that status false shows.
        @Override
        public void onChanged(boolean status) {

            try {

                // Show the wait dialog while the status is off
                if (waitDialog != null && syncEnabled) {
                    if (!status) {
                        waitDialog.show();

                    }

                    else {
                        waitDialog.dismiss(true);
                    }
                }
            }

            catch (final Exception e) {
                //
            }
        }

        @Override
        public void onCompleted() {

            try {

                if (sessionStore != null) {

                    // restartAtLauncher runs before finishAndRemoveTask, which closes this activity and
                    // removes its task from recents.
                    sessionStore.restartAtLauncher();

                    finishAndRemoveTask();
                }
            }

            catch (final Exception e) {
                //
            }
        }

        // Refreshes the toolbar status and shows the latest cached notification for the selected
        // phone; this screen does not subscribe to a history sync afterwards.
        @Override
        public void onFailed() {

            try {
                updateToolbarStatus();
                NotificationCache cache = new NotificationCache(MonitorizacionActivityMenu.this, PhoneList.SELECTED);
                cache.showLatest(MonitorizacionActivityMenu.this);
            }

            catch (final Exception e) {
                //
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Toolbar help actions
     */

    UiHelper.ToolbarListener toolbarListener = new UiHelper.ToolbarListener() {

        @Override
        public void onInfoClick() {

            try {
                // The dialog is shown only when its shouldShow check returns true, and any
                // exception is ignored.
                final HelpDialog helpDialog = new HelpDialog(MonitorizacionActivityMenu.this, 512);

                if (helpDialog.shouldShow()) {
                    helpDialog.show();
                }

            } catch (Exception e) {
                //
            }
        }

        @Override
        public void onHelpClick() {

            try {
                // Opens help content from the help_menumonitoring array resource, with an
                // anonymous HighlightListener that overrides nothing.
                UiHelper.showHelp(
                        MonitorizacionActivityMenu.this, 64,
                        R.array.help_menumonitoring, new HighlightLayout.HighlightListener() {
                        });

            } catch (Exception e) {
                //
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Closes the activity.
     */

    @Override
    public void onBackPressed2() {
        // BackListener callback; unlike onBackPressed, it only calls finish and skips super.
        this.finish();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Closes the activity when navigating up.
     */

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells AppCompat that up navigation was handled after finishing, so no
        // parent activity is started.
        this.finish();
        return true;
    }
}
