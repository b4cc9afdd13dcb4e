/*
 * Shows the analysis screen for the selected child phone as three swipeable tab pages. The
 * activity first looks up a session through ServiceManager.getInstanceOrRedirect; when that
 * returns null, no views are built and most later callbacks fail into their empty catch blocks.
 * With a session, onCreate runs a history sync through SyncUtils.runIfOnline and subscribes the
 * activity to HistorySync2 as a SyncListener, so onReady, onCompleted, onUpdated and onCanceled
 * show or dismiss the loading indicator as the sync reports progress. sessionListener is added in
 * onResume and removed in onPause, so it drives the offline wait dialog, toolbar refreshes and the
 * launcher restart only while the screen is in the foreground.
 */
package com.pelrelio.parent.audit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.genio.R;
import com.google.android.material.tabs.TabLayout;

import app.analysis.AnalysisFragment;
import app.analysis.AppsAnalysisFragment;
import app.analysis.WebAnalysisFragment;
import app.common.SettingsStore;
import app.sync.ServiceManager;
import app.sync.HistorySync2;
import app.sync.IconDownloader;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncUtils;
import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import app.help.HelpDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Listado de Análisis
 */

public class AnalisisActivity extends AppCompatActivity implements SyncListener, BackListener {

    private final int stateLoading = 7;
    private final int stateReady = 8;
    private final int stateEmpty = 2;
    private final int stateError = 6;
    private final int stateDone = 5;

    private int selectedTab = 0;
    private Toolbar toolbar;
    private TextView statusText;
    private View baseLayout = null;
    private LoadingIndicator loadingHelper = null;
    private WaitDialog connectionChecker = null;
    /**
     * Set to true in onResume; sessionListener.onChanged ignores connection status changes until
     * then.
     */
    private boolean resumed = false;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ServiceManager sessionStore = null;
    ActivityInternetHistory.HistoryAdapter historyAdapter = null;

    /**
     * Adds the analysis tabs to the pager
     * @param viewPager
     */

    private void setupViewPager(ViewPager viewPager) {

        // Pages appear in the order they are added, so tab 0 holds WebAnalysisFragment, tab 1
        // AnalysisFragment and tab 2 AppsAnalysisFragment, each paired with the title string
        // passed in the same call.
        TabAdapter adapter = new TabAdapter(this.getSupportFragmentManager());
        adapter.addFragment(new WebAnalysisFragment(), getString(R.string.topsitios));
        adapter.addFragment(new AnalysisFragment(), getString(R.string.topapps));
        adapter.addFragment(new AppsAnalysisFragment(), getString(R.string.topbusquedas));
        viewPager.setAdapter(adapter);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Show connection status in the toolbar
     */

    private void updateToolbarStatus() {

        // Reads the child name and connection flag for PhoneList.SELECTED from SettingsStore and
        // renders them into the status view that setupToolbar returned; any exception is swallowed
        // and the toolbar keeps what it showed before.
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            final String title = settings.getHijoNombre(PhoneList.SELECTED);
            final boolean status = settings.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this, statusText, title, status);

        } catch (final Exception e) {
            //
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Nothing to do here
     */

    public void onAfterSetup() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReady() {

        // loadingHelper stays null when onCreate found no session, so the call can throw a
        // NullPointerException, which the empty catch ignores.
        try {
            loadingHelper.show();

        } catch (final Exception e) {
            //
        }
    }

    @Override
    public void onCompleted() {

        // Completion, update and cancellation of the history sync all end the same way: the
        // loading indicator shown when the sync started is dismissed.
        try {
            loadingHelper.dismiss(true);

        } catch (final Exception e) {
            //
        }
    }

    @Override
    public void onUpdated() {

        try {
            loadingHelper.dismiss(true);

        } catch (final Exception e) {
            //
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();

    }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCanceled() {

        try {
            loadingHelper.dismiss(true);

        } catch (final Exception e) {
            //
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the session storage or interrupt
        sessionStore = ServiceManager.getInstanceOrRedirect(this);
        // Created whether or not a session exists, so onResume may show it even when no views were
        // built.
        connectionChecker = new WaitDialog(this, this);

        if (sessionStore != null) {

            // Set the layout
            setContentView(R.layout.activity_analisis2);

            // Get the base layout view
            baseLayout = findViewById(R.id.baseLayout);

            // Get the toolbar
            toolbar = (Toolbar) findViewById(R.id.toolbar);

            // Create the loading indicator
            loadingHelper = new LoadingIndicator(this, this);

            // Set up the toolbar title and status view
            statusText = UiHelper.setupToolbar(toolbar, this, getString(R.string.analisis), toolbarListener);

            // Must come after setupToolbar, because statusText is only assigned there and is still
            // null before that call.
            updateToolbarStatus();

            // Configure the viewpager
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // A limit of 3 pages on each side covers both other tabs of the three, so the
            // ViewPager keeps all three fragments alive instead of destroying off-screen ones
            // while swiping.
            viewPager.setOffscreenPageLimit(3);
            setupViewPager(viewPager);

            // Configure the tablayout controls
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);

            // TabLayout keeps its tab views in a single strip at child index 0, so child i of that
            // strip is the view for tab i. Each gets left and right margins of 15 raw pixels,
            // because setMargins takes pixels, not dp, and requestLayout applies the change.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                final View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                p.setMargins(15, 0, 15, 0);
                tab.requestLayout();
            }

            // Start the history synchronization
            SyncUtils.runIfOnline(this, new LoginCallback() {

                @Override
                public boolean isSkipped() {
                    return false;
                }

                @Override
                public void execute() {

                    // Show loading progress indicator
                    loadingHelper.show();

                    // Start history synchronization
                    HistorySync2.subscribe(AnalisisActivity.this, PhoneList.SELECTED, true, AnalisisActivity.this);

                    // Resume the icon downloads
                    IconDownloader.resume();
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This method sets the content and processes in the actionBar menu
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // If findItem returns null for either item, the exception is caught and the method still
        // returns true, so the menu is shown.
        try {

            // Get the inflater
            final MenuInflater inflater = getMenuInflater();

            // Inflate the menu
            inflater.inflate(R.menu.menu_main, menu);

            // Menu: Hide all unused options
            menu.findItem(R.id.mnuGuardar).setVisible(false);
            menu.findItem(R.id.mnuCargar).setVisible(false);

        } catch (final Exception e) {
            //
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This method set the destroy events
     */

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Kept in its own try block so an exception from IconDownloader.cancel does not prevent
        // the dismiss and the HistorySync2 unsubscribe below.
        try {
            IconDownloader.cancel();

        } catch (final Exception e) {
            //
        }

        try {
            // Stop the loading indicator
            loadingHelper.dismiss(true);
            // Unregister as history listener
            HistorySync2.unsubscribe(this);

        } catch (final Exception e) {
            //
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This method set the events of the action bar collection
     */

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        try {

            // Check the selected menu item
            if (item.getItemId() == R.id.mnuCargar) {
                // Returning true consumes mnuCargar with no further action; every other item goes
                // to the default handling in super.
                return true;
            }

        } catch (Exception e) {
            //
        }

        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Unregister listeners when the activity pauses
     */

    @Override
    public void onPause() {
        super.onPause();

        // Together with addListener in onResume, this limits sessionListener to the foreground.
        // When no session was found, sessionStore is null and the exception is swallowed.
        try {
            // Stop listening for controller events
            sessionStore.removeListener(sessionListener);

        } catch (final Exception e) {
            //
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Listener events in the device controller
     */

    SyncCallback sessionListener = new SyncCallback() {

        // Only acts when the wait dialog exists and onResume has set resumed; status true
        // dismisses the dialog that status false shows.
        @Override
        public void onChanged(boolean status) {

            try {

                // Show the wait dialog while the status is off
                if (connectionChecker != null && resumed) {
                    if (!status) {
                        connectionChecker.show();

                    }

                    else {
                        connectionChecker.dismiss(true);
                    }
                }
            }

            catch (final Exception e) {
                //
            }
        }

        // Rereads the toolbar status, shows the latest cached notification for the selected phone
        // and subscribes to HistorySync2 again. This time the flag is false instead of the true
        // used at startup, and onAfterSetup is then called, which does nothing.
        @Override
        public void onFailed() {

            try {
                updateToolbarStatus();
                NotificationCache cache = new NotificationCache(AnalisisActivity.this, PhoneList.SELECTED);
                cache.showLatest(AnalisisActivity.this);

                HistorySync2.subscribe(AnalisisActivity.this, PhoneList.SELECTED, false, AnalisisActivity.this);
                onAfterSetup();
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
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Toolbar help actions
     */

    UiHelper.ToolbarListener toolbarListener = new UiHelper.ToolbarListener() {

        // Help dialog
        @Override
        public void onInfoClick() {

            // Field initializers run when the activity is constructed, so toolbarListener is
            // already set when onCreate passes it to setupToolbar. The dialog is shown only when
            // its shouldShow check returns true, and any exception while building or showing it is
            // ignored.
            try {
                final HelpDialog helpDialog = new HelpDialog(AnalisisActivity.this, 512);

                if (helpDialog.shouldShow()) {
                    helpDialog.show();
                }

            } catch (Exception e) {
                //
            }
        }

        // Help explorer
        @Override
        public void onHelpClick() {

            try {
                // Opens help content from the help_audit array resource, with an anonymous
                // HighlightListener that overrides nothing.
                UiHelper.showHelp(
                        AnalisisActivity.this, 64,
                        R.array.help_audit, new HighlightLayout.HighlightListener() {
                        });

            } catch (Exception e) {
                //
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Activity back to front.
     */

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Set before the listener is added below, so sessionListener.onChanged can react to
            // status events as soon as they arrive.
            resumed = true;
            UiHelper.onActivityResumed(this);

            // Show the wait dialog while offline
            if (!NetworkReceiver.isOnline(this)) {
                // When NetworkReceiver reports no connectivity on resume, the wait dialog is shown
                // at once instead of waiting for a status change event.
                connectionChecker.show();
            }

            // Listen for controller events
            sessionStore.addListener(sessionListener);

        } catch (final Exception e) {
            //
        }
    }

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
        // Returning true tells AppCompat that up navigation was handled, so no parent activity is
        // started after finishing.
        this.finish();
        return true;
    }


    /**
     * Keeps pages in two parallel lists that addFragment grows together, so index i in fragments
     * and in titles always describes the same tab.
     */
    class TabAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        // Number of pages
        @Override
        public int getCount() {
            return this.fragments.size();
        }

        // Title of a page
        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes titles directly; a position outside 0 to getCount() - 1 throws
            // IndexOutOfBoundsException.
            return this.titles.get(position);
        }

        // Fragment of a page
        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in setupViewPager rather than a new one.
            // FragmentPagerAdapter asks for it only when the FragmentManager does not already hold
            // that page's fragment.
            return this.fragments.get(position);
        }

        public void addFragment(final Fragment fragment, final String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }
    }








}
