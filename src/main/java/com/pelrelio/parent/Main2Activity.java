/*
 * Main menu of the parent side. It builds the list of feature entries for the selected child
 * device, filtered by the admin flags of that device's parent record, and opens the matching
 * activity when an entry is tapped. buildMenu is the shared refresh path: it reruns on resume,
 * when a pull-to-refresh sync ends, on chat room changes, on session failure and after a pending
 * admin change reloads the device's parents. Session, sync and chat listeners are attached in
 * onResume and removed in onPause, and the resumed flag limits the offline dialog to the visible
 * activity. Back or up must be pressed twice to exit, and exiting stores a flag that makes the
 * next resume kill the process.
 */
package com.pelrelio.parent;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.model.ParentAction;
import com.pelrelio.genio.R;
import com.pelrelio.parent.advanced.MenuAdvancedActivity;
import com.pelrelio.parent.apps.ActivityApps;
import com.pelrelio.parent.calls.MenuCallActivity;
import com.pelrelio.parent.conf.ConfActivity;
import com.pelrelio.parent.devices.ElegirDispositivo;
import com.pelrelio.parent.geo.GeoMenuListActivity;
import com.pelrelio.parent.listentome.ListentomeActivity;
import com.pelrelio.parent.modeofuse.ModeOfUseActivity;
import com.pelrelio.parent.navigator.MenuNavigatorActivity;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.sync.ParentData;

import app.chat.ChatNotifier;
import app.chat.PhotoCache;
import app.chat.RoomListener;
import app.common.MainOptionAdapter;
import app.common.SettingsStore;
import app.sync.DeviceApi;
import app.sync.FirebaseSync;
import app.sync.IconDownloader;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.ParentList;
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

import app.help.HelpDialog;

import java.util.ArrayList;

public class Main2Activity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener, BackListener {

    private ListView menuList=null;
    private GridView menuGrid=null;
    private ArrayList<MainOption> options;
    /**
     * Shared by onBackPressed and onSupportNavigateUp. It is only ever incremented, so after the
     * first press every later press exits, however much later it comes.
     */
    private int backPressCount=0;


    private MainOptionAdapter adapter;


    /**
     * Created on the main thread with the activity, so posted tasks run there; it carries the
     * delayed finish and the process kill.
     */
    private Handler handler = new Handler();
    private ServiceManager serviceManager=null;
    private View baseLayout=null;
    /**
     * Wait dialog shown while the parent connection is down.
     */
    private WaitDialog parentSyncHelper=null;
    private LoadingIndicator childSyncHelper=null;
    /**
     * True only between onResume and onPause, so connection changes that arrive while paused do
     * not pop up the dialog.
     */
    private boolean resumed=false;

    private MainOption messagesOption=null;

    /**
     * Session callbacks from the service manager; registered in onResume and removed in onPause.
     */
    SyncCallback sessionListener=new SyncCallback() {
        @Override
        public void onFailed() {
            // Refreshes the child status tip, shows the latest cached notification for the
            // selected device and rebuilds the menu; onResume also calls this directly to draw the
            // initial state.
            try {
                showTip();
                NotificationCache store=new NotificationCache(Main2Activity.this, PhoneList.SELECTED);
                store.showLatest(Main2Activity.this);
                buildMenu();
            }
            catch (Exception ex){

            }
        }

        @Override
        public void onChanged(boolean connected) {
            try {
                // Ignored before the helper exists or while paused; otherwise the dialog follows
                // the connection state.
                if (parentSyncHelper!=null&&resumed) {
                    if (!connected) {
                        parentSyncHelper.show();
                    } else {
                        parentSyncHelper.dismiss(true);
                    }
                }
            }
            catch (Exception ex){

            }
        }

        @Override
        public void onCompleted() {
            try {
                // Hands the restart to the service manager and then finishes this activity and
                // removes its task.
                if (serviceManager!=null) {
                    serviceManager.restartAtLauncher();
                    finishAndRemoveTask();
                }
            }
            catch (Exception ex){

            }
        }
    };


    private SwipeRefreshLayout swipeRefresh;
    private TextView greetingText;
    private TextView tipView;

    UiHelper.ToolbarListener helpListener=new UiHelper.ToolbarListener(){

        @Override
        public void onHelpClick() {
            try {
                UiHelper.showHelp(Main2Activity.this, 64, R.array.help_main, new HighlightLayout.HighlightListener() {

                });
            }
            catch (Exception ex){

            }
        }

        @Override
        public void onInfoClick() {
            try {
                HelpDialog dialog=new HelpDialog(Main2Activity.this,0);
                // The info dialog appears only when its own shouldShow check allows it.
                if (dialog.shouldShow()){
                    dialog.show();
                }
            }
            catch (Exception ex){

            }
        }
    };

    /**
     * Kills this app's own process; posted from onResume once exitApp has stored its exit flag.
     */
    private Runnable killProcessTask=new Runnable() {
        @Override
        public void run() {
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            catch (Exception ex){

            }
        }
    };

    private RoomListener dataListener=new RoomListener() {
        @Override
        public void onChanged() {
            try {
                // Switches to the UI thread because buildMenu changes the list the adapter shows.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            buildMenu();
                        }
                        catch (Exception ex){

                        }
                    }
                });
            }
            catch (Exception ex){

            }
        }
    };
    /**
     * Scroll position of the menu, saved when an item is tapped and restored on the next resume so
     * the user returns to the same spot.
     */
    Parcelable listState=null;

    /**
     * Every sync outcome ends the same way: stop listening, rebuild the menu and stop the refresh
     * spinner.
     */
    private SyncListener syncCallback=new SyncListener() {
        @Override
        public void onReady() {
            onSyncFinished();
        }

        @Override
        public void onCompleted() {
            onSyncFinished();
        }

        @Override
        public void onUpdated() {
            onSyncFinished();
        }

        @Override
        public void onCanceled() {
            onSyncFinished();
        }
    };



    /**
     * Reloads the parents of the given child device through runIfOnline, with a loading indicator.
     * On success it rebuilds the menu and stores an empty pending admin change for that child. On
     * failure it only hides the indicator, so the stored pending change remains for onResume to
     * find again.
     */
    private void refreshChildren(final String childId) {
        LoginCallback callback=new LoginCallback() {
            @Override
            public boolean isSkipped() {
                return false;
            }

            @Override
            public void execute() {
                childSyncHelper.show();

                DeviceApi.listParents(Main2Activity.this, childId, new DeviceApi.ListCallback() {

                    @Override
                    public void onFailure() {
                        try {
                            childSyncHelper.dismiss(true);
                        }
                        catch (Exception ex){

                        }
                    }
                    @Override
                    public void onLoaded(ArrayList<ParentData> items) {
                        try {
                            childSyncHelper.dismiss(true);
                            buildMenu();
                            SettingsStore.getInstance(Main2Activity.this).setChangeAdminPending(childId, "");
                        }
                        catch (Exception ex){

                        }
                    }
                });
            }
        };
        SyncUtils.runIfOnline(this,callback);
    }

    private void onSyncFinished(){
        try {
            // Unsubscribing on the first callback makes each refresh a one-shot subscription;
            // onRefresh subscribes again on the next pull.
            FirebaseSync.unsubscribe(syncCallback);
            buildMenu();
            swipeRefresh.setRefreshing(false);
        }
        catch (Exception ex){

        }
    }
    /**
     * Puts the selected child's name and sync state into the toolbar tip view returned by
     * setupToolbar.
     */
    private void showTip() {
        try {
            SettingsStore store=SettingsStore.getInstance(Main2Activity.this);

            PhoneList phone=new PhoneList(this);
            String childName=store.getHijoNombre(PhoneList.SELECTED);
            boolean isSynchronized=store.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this,tipView,childName,isSynchronized);
        }
        catch (Exception ex){

        }

    }
    /**
     * Clears and refills options from the admin flags of the selected device's parent record, then
     * invalidates the adapter, which shows that same list. It must run after onCreate has created
     * options and the adapter. Each entry gets a name, description, icon, badge value (2 or a
     * stored check value) and a type that onItemClick maps to a screen. Messages and advanced
     * settings are always added. Example: if canAllow is true only for 2 and 64, the list is
     * listen-to-me, configuration, messages, advanced settings.
     */
    public void buildMenu(){

        options.clear();
        ParentList parent=new ParentList(this, PhoneList.SELECTED);
        ParentData item=parent.getParent();
        // each entry is shown only when the admin flags allow it
        if (ParentList.canAllow(item.admin,2)){
            String description=getString(R.string.descansoysalud);
            String name= getString(R.string.listentome);
            options.add(new MainOption(name,description,R.drawable.ic_settings_remote_black_24dp,2,0));
        }
        if (ParentList.canAllow(item.admin,8)){
            String description=getString(R.string.modesofusetranslated);
            String name=getString(R.string.modesofusetranslated);
            options.add(new MainOption(name,description,R.drawable.ic_smartphone_black_24dp,SettingsStore.getInstance(this).getModoSusoCheck(),1));
        }
        if (ParentList.canAllow(item.admin,16)){
            options.add(new MainOption(getString(R.string.apps),"",R.drawable.ic_android_black_24dp,2, 2));
        }
        // The schedule entry appears when either flag 32 or flag 4 allows it.
        if (ParentList.canAllow(item.admin,32)||ParentList.canAllow(item.admin,4)){
            options.add(new MainOption(getString(R.string.horario),"",R.drawable.ic_insert_invitation_black_24dp,2,3));
        }
        if (ParentList.canAllow(item.admin,64)){
            options.add(new MainOption(getString(R.string.configuracion),"",R.drawable.ic_settings_black_24dp,SettingsStore.getInstance(this).getConfigCheckServer(),4));
        }
        messagesOption=new MainOption(getString(R.string.mensajes),"",R.drawable.ic_chat_black_24dp,2,5);
        // The badge only marks that something is unread: any positive total, such as 7, becomes 1,
        // and 0 stays 0.
        int unread= ChatNotifier.getTotalUnread();
        messagesOption.setUnreadCount((unread>0)?1:0);
        options.add(messagesOption);
        if (ParentList.canAllow(item.admin,128)) {
            options.add(new MainOption(getString(R.string.geoschool),"",R.drawable.ic_explore_black_24dp,2,6));
        }
        if (ParentList.canAllow(item.admin,256)) {
            options.add(new MainOption(getString(R.string.llamadas),"",R.drawable.ic_call_black_24dp,SettingsStore.getInstance(this).getLlamadasCheckServer(),7));
        }
        if (ParentList.canAllow(item.admin,32768)){

        }

        options.add(new MainOption(getString(R.string.ajustesavanzados),"",R.drawable.ic_build_black_24dp,SettingsStore.getInstance(this).getAjustesAvanCheck(),9));
        // The internet filter needs both a navigator stored for the selected device and flag 512.
        if (SettingsStore.getInstance(this).isExisteNav(PhoneList.SELECTED)&&ParentList.canAllow(item.admin,512)) {
            options.add(new MainOption(getString(R.string.filtroint),"",R.drawable.ic_security_black_24dp,SettingsStore.getInstance(this).getInternetFilterCheck(),10));
        }

        adapter.notifyDataSetInvalidated();

    }

    @Override
    public void onRefresh() {
        // Subscribes to a sync for the selected device; the spinner stops in onSyncFinished when
        // any of the four sync callbacks arrives.
        FirebaseSync.subscribe(this, PhoneList.SELECTED,true,syncCallback);
    }

    /**
     * Stores the flag that makes the next onResume kill the process, then finishes the activity
     * 100 ms later through the handler.
     */
    public void exitApp(){
        try {
            SettingsStore.getInstance(this).setInicioPhoneKid(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Main2Activity.this.finish();
                }
            },100);

        }
        catch (Exception ex){

        }

    }
    @Override
    public void onBackPressed() {
        // The first press only shows a toast asking for a second press.
        if (backPressCount==0){
            backPressCount++;
            Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
        }
        else {
            // Runs the default back handling, then exitApp stores the exit flag and posts its
            // delayed finish.
            super.onBackPressed();
            exitApp();

        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IconDownloader.init(getApplicationContext());
        PhotoCache.init(getApplicationContext());
        // The code checks it for null before every later use.
        serviceManager=ServiceManager.getInstanceOrRedirect(this);

        // Created before the try, so onPause and onResume still find them if layout setup fails.
        parentSyncHelper=new WaitDialog(this,this);
        childSyncHelper =new LoadingIndicator(this,this);

        try {

            ServiceManager.setAutoUpdate(true);
            setContentView(R.layout.activity_main2);
            baseLayout=findViewById(R.id.baseLayout);
            SettingsStore store=SettingsStore.getInstance(this.getApplicationContext());
            try {
                if (store.isDemo()){
                    baseLayout.setBackground(getDrawable(R.drawable.backdemo));
                }
            }
            catch (Exception ex){

            }

            String parentName = store.getPadreNombre();

            // setupToolbar returns the tip view that showTip writes to, so this must come before
            // showTip.
            tipView=UiHelper.setupToolbar(null,this,String.format("%s, %s",getString(R.string.hola),parentName),helpListener);

            UiHelper.dimBackground(this,0);

            showTip();//si es la primera vez que lo va a ver si no se actualizará en onResume

            greetingText=findViewById(R.id.bar_top_title);

            swipeRefresh=findViewById(R.id.swipeRefreshLayout);
            // Only the list layout is used. menuGrid stays null, so the grid branches in the other
            // methods do nothing.
            swipeRefresh.setVisibility(View.VISIBLE);
            findViewById(R.id.swipeRefreshLayoutGrid).setVisibility(View.GONE);
            menuList = (ListView) findViewById(R.id.listaMenu);
            options=new ArrayList<>();
            // The adapter wraps the same options list that buildMenu clears and refills.
            adapter=new MainOptionAdapter(this,0,options);
            menuList.setAdapter(adapter);

            menuList.setOnItemClickListener(this);
            buildMenu();
            if (store.isShowHelp(0)) {
                UiHelper.showHelp(this, 64, R.array.help_start, new HighlightLayout.HighlightListener() {

                });
            }


            return;


        }

        catch (Exception ex){
            // A setup failure is only logged and can leave later fields unset; the lifecycle
            // methods wrap their uses in try blocks.
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_principal, menu);
        menu.findItem(R.id.mnuSnumber);
        MenuItem salir=menu.findItem(R.id.mnuSalir);
        // The exit item is hidden, so leaving goes through the double back or up press.
        salir.setVisible(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the scroll state and detaches the click listeners, so a second tap cannot launch
     * another screen before onResume reattaches them. It then opens the activity that matches the
     * option's type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
           if (menuList!=null){
               listState=menuList.onSaveInstanceState();
           }
            if (menuGrid!=null){
                listState=menuGrid.onSaveInstanceState();
            }
        }
        catch (Exception ex){

        }
        if (menuList!=null){
            menuList.setOnItemClickListener(null);
        }
        if (menuGrid!=null){
            menuGrid.setOnItemClickListener(null);
        }
        // The adapter's item id, not the raw position, is used as the index into options.
        int pos=(int)parent.getItemIdAtPosition(position);
        Intent intent=null;
        // Types as set in buildMenu: 0 listen-to-me, 1 mode of use, 2 apps, 3 schedule, 4
        // configuration, 5 chat, 6 geo, 7 calls, 9 advanced, 10 navigator. Any other type opens
        // nothing, and the listeners stay detached until the next resume.
        switch (options.get(pos).type){
            case 0: {
                intent=new Intent(this,ListentomeActivity.class);
                startActivity(intent);
            }
            break;
            case 7:
            {
                intent=new Intent(this,MenuCallActivity.class);
                startActivity(intent);
            }
            break;
            case 1:
            {
                intent=new Intent(this,ModeOfUseActivity.class);
                startActivity(intent);
            }
            break;
            case 3:
            {
                intent=new Intent(this,PlannerActivity.class);
                startActivity(intent);
            }
            break;
            case 4: {
                intent=new Intent(this,ConfActivity.class);
                startActivity(intent);
            }
            break;
            case 5: {
                intent=new Intent(this,MainChatActivity.class);
                startActivity(intent);
            }
            break;
            case 6: {
                intent=new Intent(this,GeoMenuListActivity.class);
                startActivity(intent);
            }
            break;
            case 9: {
                intent=new Intent(this,MenuAdvancedActivity.class);
                startActivity(intent);
            }
            break;
            case 2: {
                intent=new Intent(this,ActivityApps.class);
                overridePendingTransition(0,0);
                startActivity(intent);
            }
            break;
            case 10: {
                intent=new Intent(this,MenuNavigatorActivity.class);
                startActivity(intent);
            }
            break;

        }
        // Applies the slide transition after whichever activity was started.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.mnuSalir: {
                exitApp();
                return true;
            }
            // Opens the device picker with the same slide transition.
            case R.id.mnuSnumber: {

                Intent intent=new Intent(this,ElegirDispositivo.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Undoes everything onResume attached and hides both progress UIs. Each step has its own try,
     * so one failure does not skip the rest.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            swipeRefresh.setOnRefreshListener(null);
            swipeRefresh.setRefreshing(false);

            serviceManager.removeListener(sessionListener);
        }
        catch (Exception ex){

        }
        try {
            FirebaseSync.unsubscribe(syncCallback);
        }
        catch (Exception ex){

        }
        try {
            // Cleared before dismissing, so a late session change cannot reopen the dialog while
            // paused.
            resumed=false;
            parentSyncHelper.dismiss(true);
        }
        catch (Exception ex){

        }
        try {
            childSyncHelper.dismiss(true);
        }
        catch (Exception ex){

        }
        try{
            ChatNotifier.getInstance(this).removeRoomListener(dataListener);
        }
        catch (Exception ex){

        }

    }
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // After exitApp has stored its flag, the next resume posts the process kill; the rest
            // of this method still runs before the posted task executes.
            if (SettingsStore.getInstance(Main2Activity.this).isInicioPhoneKid()) {
                handler.post(killProcessTask);
            }
            swipeRefresh.setOnRefreshListener(this);
            if (serviceManager!=null) {
                serviceManager.addListener(sessionListener);
                // Calls onFailed directly to draw the tip, the cached notification and the menu
                // right away.
                sessionListener.onFailed();
            }
            ChatNotifier.getInstance(this).addRoomListener(dataListener);
        }
        catch (Exception ex){

        }

        try {
            // Rebuilds even when no service manager exists, in which case the onFailed call above
            // was skipped.
            buildMenu();
        }
        catch (Exception ex){

        }
        try {
            String parentName = SettingsStore.getInstance(getApplicationContext()).getPadreNombre();
            String com=String.format("%s, %s",this.getString(R.string.hola),parentName);
            greetingText.setText(com);
        }
        catch (Exception ex){

        }

        try {
            if (listState != null) {
                if (menuList!=null) {
                    menuList.onRestoreInstanceState(listState);
                }
                if (menuGrid!=null) {
                    menuGrid.onRestoreInstanceState(listState);
                }
            }
        }
        catch (Exception ex){

        }
        // Reattaches the click listeners that onItemClick removed.
        try{
            if (menuList!=null) {
                menuList.setOnItemClickListener(this);
            }
            if (menuGrid!=null) {
                menuGrid.setOnItemClickListener(this);
            }
        }
        catch (Exception ex){

        }
        try {
            resumed=true;
            UiHelper.onActivityResumed(this);
            // Being offline at resume shows the wait dialog at once; later changes arrive through
            // sessionListener.onChanged.
            if (!NetworkReceiver.isOnline(this)){
                parentSyncHelper.show();
            }
        }
        catch (Exception ex){

        }
        try {
            String phoneId=PhoneList.SELECTED;
            SettingsStore settings=SettingsStore.getInstance(this);
            // Any pending admin change that parses as a ParentAction triggers a reload of that
            // device's parents.
            String data=settings.getChangeAdminPending(phoneId);
            ParentAction action=ParentAction.fromJson(data);
            if (action!=null){
                refreshChildren(phoneId);
            }
        }
        catch (Exception ex){

        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Callback of BackListener, which this activity passes to both progress helpers; it finishes
     * at once with no double-press check.
     */
    @Override
    public void onBackPressed2() {
        finish();
    }
    @Override
    public boolean onSupportNavigateUp() {
        {
            // Uses the same counter as onBackPressed, so one back press followed by one up press
            // also exits.
            if (backPressCount==0){
                backPressCount++;
                Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
                return false;
            }
            else {
                super.onSupportNavigateUp();
                exitApp();
                return true;

            }
        }
    }


}
