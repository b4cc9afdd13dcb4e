/*
 * Shows a two-tab screen of allowed and blocked call lists for the phone selected in
 * PhoneList.SELECTED, with the lists and layout chosen by the "kind" value (1 gives the outgoing
 * pair, any other value the incoming pair). onCreate builds the pager and, when online, registers
 * the activity as a SyncListener with BlockListSync and AllowListSync, whose callbacks show or
 * dismiss the loading indicator and reload the current page. callListener is attached to the
 * ServiceManager only between onResume and onPause; it toggles the offline wait dialog, restarts
 * at the launcher on completion, and on failure re-registers the sync listeners and reloads every
 * page. Whether the save menu item is enabled is written to SettingsStore on back or up navigation
 * and read back in onCreateOptionsMenu.
 */
package com.pelrelio.parent.calls;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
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

import app.calls.AllowedIncomingList;
import app.calls.AllowedOutgoingList;
import app.calls.BlockedIncomingList;
import app.calls.BlockedOutgoingList;
import app.calls.CallListFragment;
import app.help.HelpDialog;
import app.sync.AllowListSync;
import app.sync.BlockListSync;
import app.sync.HistorySync;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncUtils;
import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;
import app.common.SettingsStore;

import com.pelrelio.genio.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivityConfCall extends AppCompatActivity
        implements SyncListener, BackListener {

    /**
     * Stays null when ServiceManager.getInstanceOrRedirect returns null; onCreate then stops
     * early, and the try blocks in the lifecycle methods absorb the resulting null fields.
     */
    private ServiceManager callManager = null;
    private View baseView = null;
    /**
     * Static, so it holds the pager of whichever instance ran onCreate last.
     */
    public static ViewPager viewPager;
    private TabsAdapter pagerAdapter = null;
    /**
     * 1 selects the outgoing layout and lists; any other value selects incoming. Kept across
     * recreation under the "kind" key.
     */
    private int callKind;

    /**
     * Page that receives FAB clicks and onUpdated reloads; null until setCurrentFragment is
     * called.
     */
    private CallListFragment listFragment = null;
    private WaitDialog screenHelper = null;
    /**
     * True only between onResume and onPause, so callListener.onChanged does not toggle the wait
     * dialog while the screen is paused.
     */
    private boolean resumed = false;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private LoadingIndicator controller;
    private TextView titleView;
    private FloatingActionButton addButton = null;
    private Drawable saveIcon;
    private MenuItem saveItem;

    /**
     * Does nothing when no page has been registered yet.
     */
    private void onFabClick() {
        try {
            if (listFragment != null)
                listFragment.onAddClicked();
        } catch (Exception e) {
        }
    }

    public MenuItem getSaveItem() {
        return saveItem;
    }

    public android.graphics.drawable.Drawable getSaveIcon() {
        return saveIcon;
    }

    public void setCurrentFragment(CallListFragment value) {
        listFragment = value;
    }

    public void setSaveItem(MenuItem value) {
        saveItem = value;
    }

    public void setSaveIcon(android.graphics.drawable.Drawable value) {
        saveIcon = value;
    }

    @Override
    public void onReady() {
        try {
            controller.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCompleted() {
        try {
            controller.dismiss(true);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads only the current page; refreshFragments is the path that reloads all pages.
     */
    @Override
    public void onUpdated() {
        try {
            if (listFragment != null)
                listFragment.reloadListOnUiThread();
            controller.dismiss(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish makes every exit path use the slide-out animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stores the save item's enabled state so the next onCreateOptionsMenu can enable it again
        // with the save icon.
        if (getSaveItem().isEnabled()) {
            SettingsStore.getInstance(ActivityConfCall.this).setDisqueteLlamadasEnt(true);
        } else {
            SettingsStore.getInstance(ActivityConfCall.this).setDisqueteLlamadasEnt(false);
        }
        finish();
    }

    @Override
    public void onCanceled() {
        try {
            controller.dismiss(true);
        } catch (Exception e) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved state is read first and then used as the default for the intent extra, so an
            // extra present in the intent wins; with neither, the value is 0 (incoming).
            callKind = savedInstanceState.getInt("kind", 0);
        }

        callManager = ServiceManager.getInstanceOrRedirect(this);
        screenHelper = new WaitDialog(this, this);
        // Without a manager the activity stops here, before any layout is set.
        if (callManager == null) return;

        callKind = this.getIntent().getIntExtra("kind", callKind);
        setContentView(callKind == 1 ? R.layout.conf_salientes : R.layout.conf_entrantes);
        toolbar = findViewById(R.id.toolbar);
        controller = new LoadingIndicator(this, this);
        SettingsStore.getInstance(getApplicationContext());
        titleView = UiHelper.setupToolbar(toolbar,
                this, getString(callKind == 1 ? R.string.llamadassalientes : R.string.llamadasentrantes), toolbarListener);
        baseView = findViewById(R.id.baseLayout);

        updateHeader();
        // Loaded before the menu exists because onCreateOptionsMenu applies this icon to the save
        // item.
        setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

        addButton = findViewById(R.id.btn_item_float_add);
        viewPager = findViewById(R.id.viewpager);
        // With two pages, a limit of 1 keeps both pages alive while either one is shown.
        viewPager.setOffscreenPageLimit(1);
        setupPager(viewPager);
        // Defaults to 1 so that a failed font-scale read leaves the tab bar size unchanged.
        float f = 1;
        try {
            f = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE);
        } catch (Exception e) {
        }
        tabLayout = findViewById(R.id.tabs);
        // Enlarged system font: make the tab bar taller so the titles fit
        if (f > 1.0) {
            ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
            // Adds 0.2 to the scale; for example a 100 px bar at font scale 1.3 becomes (int)(100
            // × 1.5) = 150 px.
            layoutParams.height = (int) (layoutParams.height * (float) (f + 0.2));
            tabLayout.setLayoutParams(layoutParams);
        }
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The tab views are children of the TabLayout's first child, so margins are set there;
            // each tab gets 15 px on the left and right.
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(15, 0, 15, 0);
            tab.requestLayout();
        }

        // The list listeners are registered here with true only when online; callListener.onFailed
        // registers them again with false.
        SyncUtils.runIfOnline(this, new LoginCallback() {
            @Override
            public boolean isSkipped() {
                return false;
            }

            @Override
            public void execute() {
                BlockListSync.addListener(ActivityConfCall.this, PhoneList.SELECTED, true, ActivityConfCall.this);
                AllowListSync.addListener(ActivityConfCall.this, PhoneList.SELECTED, true, ActivityConfCall.this);
            }
        });

        // Layouts without a FAB leave this null, which setupPager also reads as dialog mode.
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFabClick();
                }
            });
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The load item is hidden. The save item is hidden too and gets the icon and enabled state
        // only when the stored flag is set.
        MenuItem gear = menu.findItem(R.id.mnuCargar);
        gear.setVisible(false);
        setSaveItem(menu.findItem(R.id.mnuGuardar));
        getSaveItem().setVisible(false);
        if (SettingsStore.getInstance(this).isDisqueteLlamadasEnt()) {
            getSaveItem().setIcon(getSaveIcon());
            getSaveItem().setEnabled(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes the list and history listeners added in onCreate and in callListener.onFailed.
        super.onDestroy();
        try {
            controller.dismiss(true);
            BlockListSync.removeListener(this);
            AllowListSync.removeListener(this);
            HistorySync.removeListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result is discarded, so every item falls through to the default handling.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            resumed = false;
            screenHelper.dismiss(true);
            // Removing the listener here means callListener receives events only while the
            // activity is in the foreground.
            callManager.removeListener(callListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        callKind = savedInstanceState.getInt("kind", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            UiHelper.onActivityResumed(this);
            // If offline on resume, the wait dialog is shown at once instead of waiting for an
            // onChanged call.
            if (!NetworkReceiver.isOnline(this)) screenHelper.show();
            callManager.addListener(callListener);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Written before super so the value is part of the state the framework stores.
        bundle.putInt("kind", callKind);
        super.onSaveInstanceState(bundle);

    }

    /**
     * Closes without recording the save item's state, unlike onBackPressed and
     * onSupportNavigateUp.
     */
    @Override
    public void onBackPressed2() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (getSaveItem().isEnabled()) {
            SettingsStore.getInstance(ActivityConfCall.this).setDisqueteLlamadasEnt(true);
        } else {
            SettingsStore.getInstance(ActivityConfCall.this).setDisqueteLlamadasEnt(false);
        }
        finish();
        return true;
    }

    private void setupPager(ViewPager viewPager) {
        // Depends on addButton already being looked up; onCreate assigns it before calling this
        // method.
        boolean dialogMode = addButton == null;
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        // Tab order is always allowed first, then blocked, each with its own title.
        if (callKind == 1) {
            pagerAdapter.addFragment(new AllowedOutgoingList(dialogMode),
                    getString(R.string.permitidas));
            pagerAdapter.addFragment(new BlockedOutgoingList(dialogMode),
                    getString(R.string.bloqueadas));
        } else {
            pagerAdapter.addFragment(new AllowedIncomingList(dialogMode),
                    getString(R.string.permitidas));
            pagerAdapter.addFragment(new BlockedIncomingList(dialogMode),
                    getString(R.string.bloqueadas));
        }
        viewPager.setAdapter(pagerAdapter);

    }

    private void updateHeader() {
        try {
            SettingsStore store = SettingsStore.getInstance(this);
            String name = store.getHijoNombre(PhoneList.SELECTED);
            boolean connected = store.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this, titleView, name, connected);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads every page. Pages are taken from the fragment manager, so pages restored after
     * recreation are the ones reloaded.
     */
    private void refreshFragments() {
        try {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CallListFragment)
                    ((CallListFragment) fragment).reloadListOnUiThread();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registered in onResume and removed in onPause.
     */
    SyncCallback callListener = new SyncCallback() {
        @Override
        public void onChanged(boolean connected) {
            try {
                if (screenHelper != null && resumed) {
                    if (!connected) screenHelper.show();
                    else screenHelper.dismiss(true);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                if (callManager != null) {
                    // After the restart request the whole task is removed, not just this activity.
                    callManager.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailed() {
            try {
                updateHeader();
                // Re-registers the history, block list and allow list listeners with false, shows
                // the newest cached notification, then reloads every page.
                HistorySync.addListener(ActivityConfCall.this, PhoneList.SELECTED, false, ActivityConfCall.this);
                new NotificationCache(ActivityConfCall.this, PhoneList.SELECTED).showLatest(ActivityConfCall.this);
                BlockListSync.addListener(ActivityConfCall.this, PhoneList.SELECTED, false, ActivityConfCall.this);
                AllowListSync.addListener(ActivityConfCall.this, PhoneList.SELECTED, false, ActivityConfCall.this);
                refreshFragments();
            } catch (Exception e) {
            }
        }
    };

    UiHelper.ToolbarListener toolbarListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                // The dialog is shown only when its shouldShow check passes.
                HelpDialog helpDialog = new HelpDialog(ActivityConfCall.this, 256);
                if (helpDialog.shouldShow()) helpDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onHelpClick() {
            try {
                UiHelper.showHelp(ActivityConfCall.this, 64, R.array.help_confcall, new HighlightLayout.HighlightListener() {
                });
            } catch (Exception e) {
            }
        }
    };

    /**
     * Keeps fragments and titles in two parallel lists, so entry i of each belongs to the same
     * tab; both must be filled before setAdapter. Passing 1 to super selects the androidx behavior
     * where only the current page reaches the resumed state.
     */
    class TabsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, 1);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Tab title for a page; the index must be below getCount().
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when no fragment for the position is in the
            // manager, so after recreation the restored instances are used, not these.
            return fragments.get(i);
        }

    }

}
