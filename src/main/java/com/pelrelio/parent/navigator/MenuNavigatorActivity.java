/*
 * Shows a two-row menu that opens either the internet-filter screen or the monitoring menu, under
 * a toolbar label that shows the selected child's name and connection state. onCreate gets the
 * shared ServiceManager session and builds the layout and list only when that session is not null.
 * onResume and onPause attach and detach syncCallback, whose notifications show or hide a wait
 * dialog, restart at the launcher, or refresh the label and show the latest notification. Each
 * click detaches the list's click listener and onResume attaches it again, so further taps do
 * nothing until the user comes back.
 */
package com.pelrelio.parent.navigator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.SettingsStore;
import app.dialog.CheckableFilterAdapter;
import app.help.HelpDialog;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.audit.MonitorizacionActivityMenu;

import java.util.ArrayList;

public class MenuNavigatorActivity extends AppCompatActivity implements OnItemClickListener, BackListener
{
    /**
     * Display mode handed to every Elementos row built in populateMenu; both rows use the same
     * value.
     */
    private final int menuMode = 2;
    private ArrayList<Elementos> menuItems;
    private CheckableFilterAdapter menuAdapter;
    private ListView listView;
    private ServiceManager session = null;
    private View baseLayout = null;
    private WaitDialog lockController = null;
    /**
     * True only between onResume and onPause; syncCallback checks it so that sync changes don't
     * open the wait dialog while the screen is in the background.
     */
    private boolean isResumed = false;
    private TextView filterLabel;

    public MenuNavigatorActivity() {
        super();
    }


    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish() so the slide animation replaces the default exit transition;
        // back, up and onBackPressed2 all close through this method.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When this is null, no layout is set and listView, baseLayout and filterLabel stay null;
        // the try blocks in onPause and onResume catch the exceptions that follow.
        session = ServiceManager.getInstanceOrRedirect(this);
        lockController = new WaitDialog(this, this);
        if( session != null )
        {
            setContentView(R.layout.activity_menu_navigator);
            baseLayout = findViewById(R.id.baseLayout);

            // The returned instance is discarded, so only the call itself matters: it creates the
            // shared store with the application context before refreshFilterLabel reads from it.
            SettingsStore.getInstance(getApplicationContext());

            filterLabel = UiHelper.setupToolbar(null, this, getString(R.string.filtroint), filterListener);
            refreshFilterLabel();
            listView = (ListView) findViewById(R.id.lista);
            menuItems = new ArrayList<Elementos>();

            populateMenu();
        }
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row id picks the screen: 0 opens ActivityInternetFilter, 1 opens the monitoring
        // menu, and any other id starts nothing.
        int id2 = (int)parent.getItemIdAtPosition(position);

        // Detached before starting the next screen so a second tap can't launch it twice; onResume
        // attaches the listener again when the user returns.
        listView.setOnItemClickListener(null); // remove listener

        Intent i = null;

        switch(id2)
        {
            case 0: // filtro internet
                i = new Intent(this, ActivityInternetFilter.class);
                break;
                
            case 1: // monitorizacion
                i = new Intent(this, MonitorizacionActivityMenu.class);
                break;
                
        }
        
        if(i != null)
            startActivity(i);
    }


    /**
     * Clears and refills menuItems with configuration first and monitoring second, so their
     * positions match cases 0 and 1 in onItemClick. It then installs a new adapter and the click
     * listener, which needs listView to be set already.
     */
    public void populateMenu()
    {
        menuItems.clear();
        
        menuItems.add(new Elementos(getString(R.string.configuracion), R.drawable.ic_build_black_24dp, menuMode));
        menuItems.add(new Elementos(getString(R.string.monitorizacion), R.drawable.ic_search_black_24dp, menuMode));
                
        menuAdapter = new CheckableFilterAdapter(this,menuItems);
        listView.setOnItemClickListener(this);
        listView.setAdapter(menuAdapter);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        try{
            // Each step sits in its own try, so a failure here still lets isResumed be cleared and
            // the dialog be dismissed below.
            session.removeListener(syncCallback);
        }
        catch (Exception e){
        }

        try{
            // Cleared before dismissing, so an onChanged call that arrives later can't show the
            // dialog again over another screen.
            isResumed = false;
            lockController.dismiss(true);
        }
        catch (Exception e){
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        try{
            session.addListener(syncCallback);
            listView.setOnItemClickListener(this);
        }
        catch (Exception e){
        }

        try{
            isResumed = true;
            UiHelper.onActivityResumed(this);

            // When the device is offline on resume, the wait dialog appears at once instead of
            // waiting for a sync callback.
            if( !NetworkReceiver.isOnline(this) ){
                lockController.show();
            }
            session.addListener(syncCallback);
        }
        catch (Exception e){
        }
    }


    /**
     * onChanged(false) shows the wait dialog and onChanged(true) dismisses it, both only while
     * resumed. onCompleted restarts at the launcher and closes the whole task. onFailed refreshes
     * the child label and shows the latest cached notification for the selected phone.
     */
    SyncCallback syncCallback = new SyncCallback() {
        @Override
        public void onChanged(boolean ready)
        {
            try{
                if( lockController != null && isResumed )
                {
                    if( !ready )
                        lockController.show();
                    else
                        lockController.dismiss(true);
                }
            }
            catch(Exception e) {
                //lo ignoramos
            }
        }


        @Override
        public void onCompleted()
        {
            try{
                if( session != null )
                {
                    session.restartAtLauncher();
                    // finishAndRemoveTask ends this activity and removes its task from the recents
                    // list as well.
                    finishAndRemoveTask();
                }
            }
            catch(Exception e) {
                //lo ignoramos
            }
        }


        @Override
        public void onFailed() {
            try{
                refreshFilterLabel();
                NotificationCache cache = new NotificationCache(MenuNavigatorActivity.this, PhoneList.SELECTED);
                cache.showLatest(MenuNavigatorActivity.this);

            } catch(Exception e) {
                //lo ignoramos
            }
        }
    };


    @Override
    public void onBackPressed2()
    {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    /**
     * Reads the selected child's name and connected flag and passes them to UiHelper to draw the
     * label; any exception leaves the label as it was.
     */
    private void refreshFilterLabel()
    {
        try{
            SettingsStore settings = SettingsStore.getInstance(this);
            String name = settings.getHijoNombre(PhoneList.SELECTED);
            boolean flag = settings.isConectado(PhoneList.SELECTED);

            UiHelper.showChildStatus(this, filterLabel, name, flag);
        }
        catch (Exception e){
        }
    }
    
    
    //TOOLBAR
    
    UiHelper.ToolbarListener filterListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick()
        {
            try{
                HelpDialog dialog = new HelpDialog(MenuNavigatorActivity.this, 512);
                // The dialog opens only when shouldShow() returns true.
                if( dialog.shouldShow() )
                    dialog.show();
            }
            catch (Exception e){}
        }
        @Override
        public void onHelpClick()
        {
            try{
                UiHelper.showHelp(MenuNavigatorActivity.this, 64, R.array.help_menunavigator,
                    new HighlightLayout.HighlightListener() {});
            }
            catch (Exception e){
            }
        }
        
        
    };
    

}
