/*
 * Shows the compass settings for the phone in PhoneList.SELECTED: a spinner of stored places, a
 * site panel whose look follows the stored activation flag, and a one-row list that opens place
 * management. onCreate fills the spinner from PlaceItemStore and, when online, registers with
 * PlaceSync, whose SyncListener callbacks (onReady, onUpdated, onCompleted, onCanceled) show or
 * hide trackingHelper. onUpdated then reloads the places and the activation look. Picking a place
 * in the spinner saves which place is active, and the activate menu item sets the accuracy through
 * PlaceSync. sessionListener is attached to the ServiceManager session only between onResume and
 * onPause, and the listening flag gates its offline dialog.
 */
package com.pelrelio.parent.geo;

import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.PlaceSync;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncUtils;
import geo.ui.PlaceItemStore;
import app.help.HelpDialog;
import menu.MenuAdapter;
import app.ui.BackListener;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;
import app.common.SettingsStore;

/**
 * Serves as click listener for the management list, as the SyncListener passed to
 * PlaceSync.register, and as the BackListener given to the WaitDialog and LoadingIndicator.
 */
public class BrujulaActivity extends AppCompatActivity implements android.widget.AdapterView.OnItemClickListener, app.sync.SyncListener,
        BackListener
{
    private android.widget.Spinner spinner;
    private MenuItem saveMenuItem;
    private MenuItem activateMenuItem;
    private android.widget.ArrayAdapter<String> spinnerAdapter;
    private android.widget.ListView listView;
    /**
     * Backing list of spinnerAdapter; refreshPlaces clears and refills this same instance, so the
     * adapter sees the new names once notifyDataSetChanged runs.
     */
    private java.util.ArrayList<String> placeNames;
    private MenuAdapter itemAdapter;
    private android.widget.LinearLayout siteLayout;
    private android.widget.TextView titleView;
    private int selectedIndex = 0;
    /**
     * Rows shown by itemAdapter in listView, rebuilt by refreshPlaces with a single management
     * row.
     */
    private java.util.ArrayList<Elementos> items;
    private final int stateActive = 7;
    private final int stateInactive = 8;
    private final int stateNone = 0;
    private final int stateDefault = 1;
    private ServiceManager session = null;
    /**
     * Dialog shown while the device is offline, from onResume or from sessionListener on a
     * disconnect, and dismissed on reconnect or in onPause.
     */
    private WaitDialog locationHelper = null;
    /**
     * Created only when a session exists; visible while PlaceSync is working and hidden by the
     * SyncListener callbacks.
     */
    private LoadingIndicator trackingHelper = null;
    /**
     * True only between onResume and onPause, so connectivity changes reported while the screen is
     * not in front never show or hide locationHelper.
     */
    private boolean listening = false;
    /**
     * Added to the session in onResume and removed in onPause; every callback swallows its own
     * exceptions.
     */
    SyncCallback sessionListener = new SyncCallback()
    {
        @Override
        public void onChanged(boolean connected)
        {
            try
            {
                // locationHelper is null until onCreate runs, and changes are ignored while
                // paused.
                if (BrujulaActivity.this.locationHelper != null && listening == true)
                {
                    if (!connected)
                    {
                        BrujulaActivity.this.locationHelper.show();
                    }
                    else
                    {
                        BrujulaActivity.this.locationHelper.dismiss(true);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        @Override
        public void onCompleted()
        {
            try
            {
                if (BrujulaActivity.this.session != null)
                {
                    // restartAtLauncher runs before the task is closed, while the activity is still a valid
                    // context.
                    BrujulaActivity.this.session.restartAtLauncher();
                    // Closes the whole task, so the launcher started just above is what remains.
                    BrujulaActivity.this.finishAndRemoveTask();
                }
            }
            catch (Exception e)
            {
            }
        }
        @Override
        public void onFailed()
        {
            try
            {
                updateTitle();
                // Registers with PlaceSync again, passing false where onCreate passes true, then
                // shows the latest cached notification for the selected phone.
                PlaceSync.register(BrujulaActivity.this, PhoneList.SELECTED, false, BrujulaActivity.this);
                new NotificationCache(BrujulaActivity.this, PhoneList.SELECTED).showLatest(BrujulaActivity.this);
            }
            catch (Exception e)
            {
            }
        }
    };
    /**
     * Toolbar callbacks handed to UiHelper.setupToolbar in onCreate.
     */
    UiHelper.ToolbarListener helpListener = new UiHelper.ToolbarListener()
    {
        @Override
        public void onInfoClick()
        {
            try
            {
                HelpDialog helpDialog = new HelpDialog(BrujulaActivity.this, 128);
                // The info dialog opens only when HelpDialog.shouldShow allows it.
                if (helpDialog.shouldShow())
                {
                    helpDialog.show();
                }
            }
            catch (Exception e)
            {
            }
        }
        @Override
        public void onHelpClick()
        {
            try
            {
                UiHelper.showHelp(BrujulaActivity.this, 64, R.array.help_compass,
                        new app.ui.HighlightLayout.HighlightListener()
                        {
                        });
            }
            catch (Exception e)
            {
            }
        }
    };

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // May return null. In that case only locationHelper is created and no layout is set, and
        // the later lifecycle methods reach their null fields inside try blocks whose exceptions
        // are swallowed.
        session = ServiceManager.getInstanceOrRedirect(this);
        locationHelper = new WaitDialog(this, this);
        if (session != null)
        {
            setContentView(R.layout.activity_brujula);
            try
            {
                // A toolbar failure is only logged, and the rest of the screen is still built.
                titleView = UiHelper.setupToolbar(null, this, getString(R.string.brujula), helpListener);
                updateTitle();
            }
            catch (Exception ex)
            {
                android.util.Log.d("Genio", android.util.Log.getStackTraceString(ex));
            }
            trackingHelper = new LoadingIndicator(this, this);
            siteLayout = (android.widget.LinearLayout) findViewById(R.id.linsitio);
            listView = (android.widget.ListView) findViewById(R.id.lista);
            spinner = (android.widget.Spinner) findViewById(R.id.spinnerven);
            placeNames = new java.util.ArrayList<String>();
            items = new java.util.ArrayList<>();
            spinnerAdapter = new android.widget.ArrayAdapter<>(this, R.layout.spinner_item, placeNames);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item3);
            // Runs on user picks and also after refreshPlaces calls setSelection.
            spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
                {
                    SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
                    // Changes are written only while the compass is activated;
                    // updateActivationState also disables the spinner otherwise.
                    if (settingsStore.isCompassActivado(PhoneList.SELECTED))
                    {
                        PlaceItemStore store = new PlaceItemStore(BrujulaActivity.this, PhoneList.SELECTED);
                        // This local list shadows the items field. Its order matches the spinner
                        // because refreshPlaces fills placeNames from the same getSortedItems.
                        java.util.ArrayList<PlaceItem> items = store.getSortedItems();
                        boolean changed = false;
                        // Only the chosen place stays active; save when anything changed
                        if (position >= 0 && position < items.size())
                        {
                            // Example: with three places where index 0 is active, picking position
                            // 2 clears item 0, sets item 2, and saves once. Picking position 0
                            // again changes nothing, so nothing is saved.
                            for (int i = 0; i < items.size(); i++)
                            {
                                PlaceItem item = items.get(i);
                                boolean active = i == position;
                                if (active != item.isActive())
                                {
                                    item.setActive(active);
                                    changed = true;
                                }
                            }
                        }
                        if (changed)
                        {
                            PlaceSync.savePlaces(PhoneList.SELECTED, items, new java.util.ArrayList<>());
                        }
                    }
                }
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent)
                {
                }
            });
            // The adapter is attached after the listener is set; refreshPlaces then loads local
            // data before any sync result arrives.
            spinner.setAdapter(spinnerAdapter);
            refreshPlaces();
            // Sync runs only when online. execute shows the indicator first, because PlaceSync
            // then reports through onReady, onUpdated, onCompleted or onCanceled, which hide it
            // again.
            SyncUtils.runIfOnline(this, new LoginCallback()
            {
                @Override
                public boolean isSkipped()
                {
                    return false;
                }
                @Override
                public void execute()
                {
                    trackingHelper.show();
                    PlaceSync.register(BrujulaActivity.this, PhoneList.SELECTED, true, BrujulaActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        // Load and save items stay hidden on this screen. The activate item is stored before
        // updateActivationState runs, because that method sets its icon and checked state.
        getMenuInflater().inflate(R.menu.menu_zonasegura, menu);
        MenuItem loadItem = menu.findItem(R.id.mnuCargar);
        loadItem.setVisible(false);
        MenuItem saveItem = menu.findItem(R.id.mnuGuardar);
        saveItem.setVisible(false);
        setSaveMenuItem(saveItem);
        setActivateMenuItem(menu.findItem(R.id.mnuActivar));
        updateActivationState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The checked state mirrors the stored compass flag set by updateActivationState. A
        // checked item means the compass is on, so tapping sends accuracy 0, and an unchecked item
        // sends 1. The icon changes only when updateActivationState runs again, for example from
        // onUpdated.
        if (id == R.id.mnuActivar)
        {
            LoginCallback callback;
            if (item.isChecked())
            {
                callback = (new LoginCallback()
                {
                    @Override
                    public boolean isSkipped()
                    {
                        return false;
                    }
                    @Override
                    public void execute()
                    {
                        PlaceSync.setAccuracy(PhoneList.SELECTED, 0);
                    }
                });
            }
            else
            {
                // With no stored places there is nothing to activate, so the tap is consumed
                // without any request.
                if (placeNames.size() <= 0)
                {
                    return true;
                }
                callback = (new LoginCallback()
                {
                    @Override
                    public boolean isSkipped()
                    {
                        return false;
                    }
                    @Override
                    public void execute()
                    {
                        PlaceSync.setAccuracy(PhoneList.SELECTED, 1);
                    }
                });
            }
            // Both branches run their request only when SyncUtils finds the device online.
            SyncUtils.runIfOnline(this, callback);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Reattaches the current management adapter and refreshes the spinner after returning
            // from another screen.
            listView.setAdapter(itemAdapter);
            spinnerAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
        }
        try
        {
            // Set before the online check so that sessionListener reacts to changes from now on.
            listening = true;
            UiHelper.onActivityResumed(this);
            if (!NetworkReceiver.isOnline(this))
            {
                locationHelper.show();
            }
            // When the session is null this throws, and the catch leaves the screen without
            // connectivity updates.
            session.addListener(sessionListener);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            listening = false;
            // Hides the offline dialog and stops connectivity callbacks while the screen is not in
            // front.
            locationHelper.dismiss(true);
            session.removeListener(sessionListener);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Every exit path goes through finish, including back, up and onBackPressed2, so all of
        // them get this slide transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the request used in onItemClick when launching GestionarSitiosActivity.
        if (requestCode == 2)
        {
            SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
            // Only on the first return is the flag raised to 1 and the activity recreated; later
            // returns leave the screen as it is.
            if (settingsStore.getInicioEstudioApps() == 0)
            {
                settingsStore.setInicioEstudioApps(1);
                recreate();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent == listView)
        {
            long itemId = listView.getItemIdAtPosition(position);
            // Only a row whose adapter id is 0 starts place management with request code 2.
            if (itemId == 0)
            {
                android.content.Intent launcher =
                        new android.content.Intent(this, com.pelrelio.parent.geo.GestionarSitiosActivity.class);
                startActivityForResult(launcher, 2);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Hides the indicator and detaches this activity from PlaceSync so no callbacks reach
            // a destroyed screen.
            trackingHelper.dismiss(true);
            PlaceSync.unregister(this);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Rebuilds the management row and the spinner names from PlaceItemStore. The spinner selects
     * the last active place in sorted order. With no active place, index stays -1 and the current
     * selection is kept.
     */
    private void refreshPlaces()
    {
        items.clear();
        items.add(new Elementos(getString(R.string.gestionarsitios), R.drawable.ic_location_city_black_24dp,
                SettingsStore.getInstance(this).getGestSitiosCheck()));
        // A new adapter is created on each refresh; onResume reattaches whichever adapter is
        // current.
        itemAdapter = new MenuAdapter(BrujulaActivity.this, items, 2);
        listView.setOnItemClickListener(this);
        listView.setAdapter(itemAdapter);
        placeNames.clear();
        int index = -1;
        PlaceItemStore itemStore = new PlaceItemStore(this, PhoneList.SELECTED);
        java.util.ArrayList<PlaceItem> placeItems = itemStore.getSortedItems();
        for (int i = 0; i < placeItems.size(); i++)
        {
            PlaceItem item = placeItems.get(i);
            placeNames.add(item.getName());
            if (item.isActive())
            {
                index = i;
            }
        }
        if (index >= 0)
        {
            // Selecting the stored active index fires the selection listener. Because that place
            // is already active, the listener normally finds nothing to save.
            spinner.setSelection(index);
        }
        spinnerAdapter.notifyDataSetChanged();
    }

    private void updateTitle()
    {
        try
        {
            SettingsStore settingsStore = SettingsStore.getInstance(this);
            String hijo = settingsStore.getHijoNombre(PhoneList.SELECTED);
            boolean conectado = settingsStore.isConectado(PhoneList.SELECTED);
            // Shows the selected child's name and connection state in the toolbar title; any
            // failure is ignored.
            UiHelper.showChildStatus(this, titleView, hijo, conectado);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Must run after onCreateOptionsMenu, since it uses activateMenuItem. Before that, the null
     * item throws and the catch leaves the view unchanged.
     */
    private void updateActivationState()
    {
        try
        {
            SettingsStore settingsStore = SettingsStore.getInstance(this);
            ImageView imageView;
            // Defaults to the disabled icon; the active branch replaces it so the tag below
            // matches the image shown.
            int resourceId = R.drawable.ic_watch_later_disabled_black_24dp;
            boolean activated = settingsStore.isCompassActivado(PhoneList.SELECTED);
            if (!activated)
            {
                getActivateMenuItem().setIcon(R.drawable.desactivated);
                getActivateMenuItem().setChecked(false);
                siteLayout.setBackgroundResource(R.drawable.layerlist_disabled);
                spinner.setEnabled(false);
                TextView displayText = (TextView) siteLayout.findViewById(R.id.txtOpc2);
                displayText.setTextColor(getResources().getColor(R.color.grey_700));
                displayText.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular),
                        Typeface.ITALIC));
                imageView = (ImageView) siteLayout.findViewById(R.id.imgLogo);
                imageView.setImageResource(R.drawable.ic_watch_later_disabled_black_24dp);
            }
            else
            {
                resourceId = R.drawable.ic_watch_later_black_24dp;
                getActivateMenuItem().setIcon(R.drawable.activated);
                getActivateMenuItem().setChecked(true);
                siteLayout.setBackgroundResource(R.drawable.layerlist);
                spinner.setEnabled(true);
                TextView displayText = (TextView) siteLayout.findViewById(R.id.txtOpc2);
                displayText.setTextColor(getResources().getColor(R.color.black));
                displayText.setTypeface(Typeface.create(ResourcesCompat.getFont(this, R.font.barlow_regular),
                        Typeface.NORMAL));
                imageView = (ImageView) siteLayout.findViewById(R.id.imgLogo);
                imageView.setImageResource(R.drawable.ic_watch_later_black_24dp);
            }
            // Records the displayed icon under help_show_item on imgLogo.
            imageView.setTag(R.id.help_show_item, resourceId);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    public MenuItem getSaveMenuItem()
    {
        return saveMenuItem;
    }

    public MenuItem getActivateMenuItem()
    {
        return activateMenuItem;
    }

    public void setSaveMenuItem(MenuItem saveShow)
    {
        saveMenuItem = saveShow;
    }

    public void setActivateMenuItem(MenuItem saveShow)
    {
        activateMenuItem = saveShow;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        getSaveMenuItem().isEnabled();
        finish();
        return true;
    }

    @Override
    public void onBackPressed2()
    {
        // Called through BackListener, and closes the screen through finish.
        finish();
    }

    @Override
    public void onReady()
    {
        try
        {
            // PlaceSync reports that work has started.
            trackingHelper.show();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onCompleted()
    {
        try
        {
            // Sync ended without new data, so only the indicator is hidden.
            trackingHelper.dismiss(true);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onUpdated()
    {
        try
        {
            trackingHelper.dismiss(true);
            // Places are reloaded before the activation look is refreshed, so the spinner has its
            // new names when it is enabled or disabled.
            refreshPlaces();
            updateActivationState();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onCanceled()
    {
        try
        {
            // A cancelled sync only hides the indicator.
            trackingHelper.dismiss(true);
        }
        catch (Exception e)
        {
        }
    }
}
