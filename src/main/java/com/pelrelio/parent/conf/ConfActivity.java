/*
 * Shows and edits the restrictions of the child device in PhoneList.SELECTED. It reads each
 * setting from SettingsStore into toggle buttons, seek bars, two call-mode labels and a grid of
 * feature tiles. Each user action is wrapped in a LoginCallback given to SyncUtils.runIfOnline,
 * and its execute body calls a SyncManager save method. As a SyncListener, the activity shows a
 * spinner when a sync starts, refreshes every control on onUpdated and hides the spinner when the
 * sync ends. A separate connection listener, attached only between onResume and onPause, shows or
 * hides a blocking WaitDialog as the connection drops or returns. onCreate registers with
 * SyncManager and onDestroy unregisters.
 */
package com.pelrelio.parent.conf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import menu.MenuAdapter;

import app.help.HelpDialog;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.HighlightLayout;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import java.util.ArrayList;

import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncManager;
import app.sync.SyncUtils;

import app.common.SettingsStore;

/**
 * Three roles: SyncManager callbacks (onReady, onUpdated, onCompleted, onCanceled), clicks on the
 * feature grid (onItemClick), and BackListener's onBackPressed2.
 */
public class ConfActivity extends AppCompatActivity implements SyncListener, AdapterView.OnItemClickListener, BackListener {
    private SeekBar volumeBar, brightnessBar;
    /**
     * Each button's isActivated flag is its on/off state. refreshStates sets that flag from the
     * store, and the click handlers read it to choose which value to send. A click does not flip
     * the flag itself; it changes only after the next refreshStates.
     */
    private ImageButton silenceButton, limitButton, freeLockButton, phoneAccessButton;
    private GridView gridConfig;
    private TextView incomingLabel, outgoingLabel,titleBar;
    /**
     * Rebuilt by loadItems on every refresh. onItemClick reads it by grid position, so it must
     * stay the same list the current adapter was built from.
     */
    private ArrayList<Elementos> items;
    private MenuAdapter adapter;
    /**
     * The save menu item captured in onCreateOptionsMenu. It stays null until the options menu
     * exists, which is why refreshStates checks it first.
     */
    private MenuItem menuItem;
    private Drawable iconDrawable;
    /**
     * Holds at most one spinner; showProgress dismisses any earlier one before making a new one,
     * and dismissProgress sets the field back to null.
     */
    private android.app.ProgressDialog progressDialog;
    private ArrayList<String> incomingList, outgoingList;
    private LinearLayout brightLayout;
    /**
     * onItemClick compares a tile's getLevel() with levelNone to choose between two values to
     * send. loadItems gives plain tiles the store value as their level, so a stored 0 matches
     * levelNone.
     */
    private final int levelNone=0,levelPartial=1,levelFull=2;
    /**
     * Null when ServiceManager.getInstanceOrRedirect returns null. onCreate then skips all view
     * setup, and later uses of this field sit inside try blocks.
     */
    private ServiceManager sessionManager = null;
    private View baseLayout = null;
    /**
     * Created in onCreate even when sessionManager is null, so onPause and stateListener can
     * reference it.
     */
    private WaitDialog screenLock = null;
    /**
     * True only between onResume and onPause. showProgress and stateListener check it so no dialog
     * is shown over a paused screen.
     */
    private boolean resumed=false;

    /**
     * Added to sessionManager in onResume and removed in onPause, so it reacts to session events
     * only while this screen is in front.
     */
    SyncCallback stateListener=new SyncCallback() {
        @Override
        public void onChanged(boolean connected) {
            try {
                // When resumed, a lost connection shows screenLock over the screen and a restored
                // one dismisses it; while paused, events are ignored.
                if (screenLock!=null && resumed) {
                    if (connected==false) {
                        screenLock.show();
                    }
                    else {
                        screenLock.dismiss(true);
                    }
                }
            }
            catch (Exception e) {}
        }

        @Override
        public void onCompleted() {
            try {
                if (sessionManager != null) {
                    // Sends the app back to its launcher through sessionManager.
                    // finishAndRemoveTask then closes this activity and drops its task from the
                    // recents list.
                    sessionManager.restartAtLauncher();
                    finishAndRemoveTask();
                }
            }
            catch (Exception e) {}
        }

        @Override
        public void onFailed() {
            try {
                // Rebuilds the title with the current connection flag, registers with SyncManager
                // again (with false, where onCreate passes true) and shows the latest cached
                // notification for the selected child.
                refreshTitle();
                SyncManager.register(ConfActivity.this,PhoneList.SELECTED,false,ConfActivity.this);
                new NotificationCache(ConfActivity.this,PhoneList.SELECTED).showLatest(ConfActivity.this);
            }
            catch (Exception e) {}
        }
    };

    UiHelper.ToolbarListener helpListener=new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                // 64: help section of the configuration screen
                HelpDialog dialog=new HelpDialog(ConfActivity.this,64);
                // The info dialog appears only when shouldShow returns true, so the help section
                // can be suppressed.
                if (dialog.shouldShow()) {
                    dialog.show();
                }
            }
            catch (Exception e) {}
        }

        @Override
        public void onHelpClick() {
            try {
                // Uses the same help section number 64 as onInfoClick, together with the
                // help_configuration string array.
                UiHelper.showHelp(ConfActivity.this,64,R.array.help_configuration,new HighlightLayout.HighlightListener() {
                });
            }
            catch (Exception e) {}
        }
    };

    /**
     * Setting the field to null makes repeated calls harmless. onCompleted, onUpdated, onCanceled
     * and onDestroy can all reach this after one sync.
     */
    private void dismissProgress() {
        try {
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog=null;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Does nothing while paused. Otherwise it replaces any spinner still showing, so two never
     * stack. The spinner is indeterminate and ignores touches outside it.
     */
    private void showProgress() {
        try {
            if (resumed) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new android.app.ProgressDialog(ConfActivity.this);
                progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.mensDialogProgressLoad));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Reads the child's name and connected flag for PhoneList.SELECTED and hands both to
     * UiHelper.showChildStatus to draw the toolbar title.
     */
    private void refreshTitle() {
        try {
            SettingsStore store = SettingsStore.getInstance(ConfActivity.this);
            String title=store.getHijoNombre(PhoneList.SELECTED);
            boolean reg=store.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this,titleBar,title,reg);
        }
        catch (Exception e) {}
    }

    /**
     * Copies every stored setting of the selected child into the controls, then rebuilds the grid.
     * Most sections have their own try, so a failed read leaves that control at a fallback and the
     * rest still update. The volume block has no inner try: an exception there skips the free-lock
     * button, the menu icon and loadItems.
     */
    private void refreshStates() {
        try {
            String strInc="";
            String strOut="";
            SettingsStore store = SettingsStore.getInstance(getApplicationContext());

            try {
                boolean phoneValue=store.isAccesoTlfnoPerm(PhoneList.SELECTED);

                // The flag is written only when it differs. The icon and the help_show_item tag
                // then always follow the flag, so the tag holds the same drawable id as the image.
                if (phoneAccessButton.isActivated()!=phoneValue)
                    phoneAccessButton.setActivated(phoneValue);
                if (phoneAccessButton.isActivated()) {
                    phoneAccessButton.setImageResource(R.drawable.activated);
                    phoneAccessButton.setTag(R.id.help_show_item,R.drawable.activated);
                }
                else {
                    phoneAccessButton.setImageResource(R.drawable.desactivated);
                    phoneAccessButton.setTag(R.id.help_show_item,R.drawable.desactivated);
                }
                // When phone access is not permitted, mode 0 is sent for the child; this is the
                // same value the phoneAccessButton click sends when the button is off.
                if (phoneValue==false) {
                    SyncManager.saveMode(PhoneList.SELECTED,0);
                }
            } catch (Exception e) {
                Log.d("Genio", Log.getStackTraceString(e));
                // If the store read fails, the button falls back to activated.
                phoneAccessButton.setActivated(true);
            }
            try {
                // The first flag equal to 1 wins, in this order: permitirLlamadasEnt,
                // permitirTodoEnt, whitelist, blacklist. For example, with both permitirTodoEnt
                // and the blacklist flag at 1, the label shows permitirtodoent. With no flag at 1,
                // the label becomes empty.
                if (store.getPermitirLlamadasEnt(PhoneList.SELECTED)==1) {
                    strInc = getString(R.string.permitirentrantes);
                } else if (store.getPermitirTodoEnt(PhoneList.SELECTED)==1) {
                    strInc = getString(R.string.permitirtodoent);
                } else if (store.getBloqueWhitelistEnt(PhoneList.SELECTED)==1) {
                    strInc = getString(R.string.bloquewhitelistent);
                } else if (store.getBloqueoBlacklistEnt(PhoneList.SELECTED)==1) {
                    strInc = getString(R.string.bloqueoblacklistent);
                }
                // setText runs only when the text changes, so repeated refreshes do not reset an
                // unchanged label.
                if (!strInc.equals(incomingLabel.getText().toString()))
                    incomingLabel.setText(strInc);
            }
            catch (Exception e) {
            }
            try {
                // Same precedence as the incoming chain: allow calls, allow all, whitelist, then
                // blacklist; an empty label if none is 1.
                if (store.getPermitirLlamadasSal(PhoneList.SELECTED)==1) {
                    strOut = getString(R.string.permitirsalientes);
                } else if (store.getPermitirTodoSal(PhoneList.SELECTED)==1) {
                    strOut = getString(R.string.permitirtodosal);
                } else if (store.getBloqueWhitelistSal(PhoneList.SELECTED)==1 ) {
                    strOut = getString(R.string.bloquewhitelistsal);
                } else if (store.getBloqueoBlacklistSal(PhoneList.SELECTED)==1) {
                    strOut = getString(R.string.bloqueoblacklistsal);
                }
                if (!strOut.equals(outgoingLabel.getText().toString()))
                    outgoingLabel.setText(strOut);
            }
            catch (Exception e) {
            }
            // brightLayout ends up GONE whatever getBrillo returns, and loadItems hides it again
            // in both of its branches.
            try {
                if (store.getBrillo(PhoneList.SELECTED) == 0) {
                }
                brightLayout.setVisibility(View.GONE);
            }
            catch (Exception e) {
            }
            try {
                // A stored brightness of -1 marks the limit as active. While active, brightnessBar
                // is disabled and the button shows the activated icon.
                boolean brightValue = store.getBrillo(PhoneList.SELECTED)==-1? true: false;
                if (limitButton.isActivated()!=brightValue) {
                    limitButton.setActivated(brightValue);
                }
                if (limitButton.isActivated()) {
                    brightnessBar.setEnabled(false);
                    limitButton.setImageResource(R.drawable.activated);
                    limitButton.setTag(R.id.help_show_item, R.drawable.activated);
                } else {
                    brightnessBar.setEnabled(true);
                    limitButton.setImageResource(R.drawable.desactivated);
                    limitButton.setTag(R.id.help_show_item, R.drawable.desactivated);
                }
                // Sets the brightness bar range to 0..254.
                brightnessBar.setMax(254);
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
                limitButton.setActivated(false);
            }
            // A stored volume of -1 means silenced. For example, getVolumen -1 with getVolumenSave
            // 40 gives an activated button and a disabled bar at 40. getVolumen 60 gives an
            // enabled bar at 60. The bar range is 0..100.
            int sValue = store.getVolumen(PhoneList.SELECTED);
            boolean silenceValue = sValue == -1 ? true : false;
            try {
                if (silenceButton.isActivated() != silenceValue) {
                    silenceButton.setActivated(silenceValue);
                }
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
                silenceButton.setActivated(false);
            }
            volumeBar.setMax(100);
            if (silenceButton.isActivated()) {
                volumeBar.setEnabled(false);
                // While silenced, the bar shows the saved level instead of the -1 marker, so it
                // never gets a negative progress.
                int val = store.getVolumenSave(PhoneList.SELECTED);
                volumeBar.setProgress(val);
                silenceButton.setImageResource(R.drawable.activated);
                silenceButton.setTag(R.id.help_show_item, R.drawable.activated);
            } else {
                volumeBar.setEnabled(true);
                volumeBar.setProgress(sValue);
                silenceButton.setImageResource(R.drawable.desactivated);
                silenceButton.setTag(R.id.help_show_item, R.drawable.desactivated);
            }


            try {
                // The button is activated when getDiffHorano equals "@@", ignoring case. The click
                // handler sends "@@" when the button is off and "@" when it is on, so each click
                // asks for the opposite state.
                if (store.getDiffHorano(PhoneList.SELECTED).equalsIgnoreCase("@@")) {

                    freeLockButton.setActivated(true);
                } else {
                    freeLockButton.setActivated(false);
                }
            }
            catch (Exception e) {
                Log.d("Genio",Log.getStackTraceString(e));
                // A failed read leaves the button activated.
                freeLockButton.setActivated(true);
            }

            if (freeLockButton.isActivated()) {
                freeLockButton.setImageResource(R.drawable.activated);
                freeLockButton.setTag(R.id.help_show_item,R.drawable.activated);
            }
            else {
                freeLockButton.setImageResource(R.drawable.desactivated);
                freeLockButton.setTag(R.id.help_show_item,R.drawable.desactivated);
            }
            try {
                // The save icon is enabled here when either stored flag (isDisqueteConf or
                // isDisqueteHorario) is set; this method never disables it. Before the options
                // menu exists, getMenuItem is null and this step is skipped.
                if (getMenuItem()!=null) {
                    if (store.isDisqueteConf(PhoneList.SELECTED) || store.isDisqueteHorario(PhoneList.SELECTED)) {
                        getMenuItem().setIcon(getIconDrawable());
                        getMenuItem().setEnabled(true);
                    }
                }
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }
            // Rebuilds the grid last, from the same store state the other controls were just read
            // from.
            loadItems();
        }
        catch (Exception e) {
        }
    }

    /**
     * Clears items and appends nine tiles in a fixed order: webcam, playstore, ajustes, bluetooth,
     * modoavion, modonoche, configinternet, almacenamientoext, cablepc. A plain tile's level is
     * the stored value, and its icon is the normal one only when that value is 1. Needs gridConfig
     * and brightLayout from onCreate.
     */
    public void loadItems() {
        items.clear();
        SettingsStore store = SettingsStore.getInstance(this);
        if (store.getWebcam(PhoneList.SELECTED) == 1)
            items.add(new Elementos(getString(R.string.webcam), R.drawable.ic_camera_alt_black_24dp, store.getWebcam(PhoneList.SELECTED)));
        else
            items.add(new Elementos(getString(R.string.webcam), R.drawable.ic_camera_alt_disabled_black_24dp, store.getWebcam(PhoneList.SELECTED)));
        if (store.getMp(PhoneList.SELECTED) == 1)
            items.add(new Elementos(getString(R.string.playstore), R.drawable.ic_shop_black_24dp, store.getMp(PhoneList.SELECTED)));
        else
            items.add(new Elementos(getString(R.string.playstore), R.drawable.ic_shop_disabled_black_24dp, store.getMp(PhoneList.SELECTED)));
        if (store.getAjustes(PhoneList.SELECTED) == 1)
            items.add(new Elementos(getString(R.string.ajustes), R.drawable.ic_confsettings_black_24dp, store.getAjustes(PhoneList.SELECTED)));
        else
            items.add(new Elementos(getString(R.string.ajustes), R.drawable.ic_confsettings_disabled_black_24dp, store.getAjustes(PhoneList.SELECTED)));

        if (store.getBt(PhoneList.SELECTED) == 1)
            items.add(new Elementos(getString(R.string.bluetooth), R.drawable.ic_bluetooth_black_24dp, store.getBt(PhoneList.SELECTED)));
        else
            items.add(new Elementos(getString(R.string.bluetooth), R.drawable.ic_bluetooth_disabled_black_24dp, store.getBt(PhoneList.SELECTED)));
        if (store.getActiModoAvion(PhoneList.SELECTED) == 1)
            items.add(new Elementos(getString(R.string.modoavion), R.drawable.ic_flight_black_24dp, store.getActiModoAvion(PhoneList.SELECTED)));
        else
            items.add(new Elementos(getString(R.string.modoavion), R.drawable.ic_flight_disabled_black_24dp, store.getActiModoAvion(PhoneList.SELECTED)));

        // The night-mode tile is inverted. getBrillo 0 gives level 1 with the normal icon, and any
        // other value gives level 0 with the disabled icon. In both cases flags is 1 and setCode
        // holds the other icon of the pair.
        if (store.getBrillo(PhoneList.SELECTED) == 0) {
            brightLayout.setVisibility(View.GONE);
            Elementos elemento=new Elementos(getString(R.string.modonoche), R.drawable.ic_brightness_4_black_24dp, 1);
            elemento.flags=1;
            elemento.setCode(R.drawable.ic_brightness_disabled_4_black_24dp);
            items.add(elemento);
        } else {
            brightLayout.setVisibility(View.GONE);
            Elementos elemento=new Elementos(getString(R.string.modonoche), R.drawable.ic_brightness_disabled_4_black_24dp, 0);
            elemento.flags=1;
            elemento.setCode(R.drawable.ic_brightness_4_black_24dp);
            items.add(elemento);
        }
        if (store.getSinInternet(PhoneList.SELECTED) == 1)
            items.add(new Elementos(getString(R.string.configinternet), R.drawable.baseline_perm_data_setting_black_24, store.getSinInternet(PhoneList.SELECTED)));
        else
            items.add(new Elementos(getString(R.string.configinternet), R.drawable.baseline_perm_data_disabled_setting_black_24, store.getSinInternet(PhoneList.SELECTED)));
        if (store.getAlmaExt(PhoneList.SELECTED) == 1)
            items.add(new Elementos(getString(R.string.almacenamientoext), R.drawable.ic_sd_storage_black_24dp, store.getAlmaExt(PhoneList.SELECTED)));
        else
            items.add(new Elementos(getString(R.string.almacenamientoext), R.drawable.ic_sd_storage_disabled_black_24dp, store.getAlmaExt(PhoneList.SELECTED)));
        if (store.getUsbPc(PhoneList.SELECTED) == 1)
            items.add(new Elementos(getString(R.string.cablepc), R.drawable.ic_usb_black_24dp, store.getUsbPc(PhoneList.SELECTED)));
        else
            items.add(new Elementos(getString(R.string.cablepc), R.drawable.ic_usb_disabled_black_24dp, store.getUsbPc(PhoneList.SELECTED)));


        // A new adapter is built on every call so the grid shows the rebuilt list; this activity
        // is set again as the click listener.
        adapter = new MenuAdapter(ConfActivity.this, items, 10);
        gridConfig.setOnItemClickListener(this);
        gridConfig.setAdapter(adapter);
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    /**
     * Called from onCreateOptionsMenu with the mnuGuardar item.
     */
    public void setMenuItem(MenuItem item) {
        this.menuItem = item;
    }

    public void setIconDrawable(Drawable drawable) {
        this.iconDrawable = drawable;
    }

    /**
     * SyncManager callback at the start of a sync; the spinner stays up until onUpdated,
     * onCompleted or onCanceled dismisses it.
     */
    @Override
    public void onReady() {
        try {
            showProgress();
        }
        catch (Exception e) {
        }
    }

    /**
     * Opens the incoming-call screen. Request code 100 sends its result to the saveInMode branch
     * of onActivityResult.
     */
    public void abrirEntrantes(View view) {
        Intent intent = new Intent(ConfActivity.this, ConfLlamadasEnt.class);
        startActivityForResult(intent,100);
    }
    /**
     * Opens the outgoing-call screen. Request code 101 sends its result to the saveOutMode branch.
     */
    public void abrirSalientes(View view) {
        Intent intent = new Intent(ConfActivity.this, ConfLlamadasSal.class);
        startActivityForResult(intent,101);
    }

    /**
     * End of a sync with no update reported: only the spinner is hidden.
     */
    @Override
    public void onCompleted() {
        try {
            dismissProgress();
        }
        catch (Exception e) {
        }
    }

    /**
     * Refreshes before dismissing, so the spinner stays until the controls show the new data.
     */
    @Override
    public void onUpdated() {
        refreshStates();
        dismissProgress();
    }

    /**
     * Every exit path (back, up, onBackPressed2, onCompleted's finishAndRemoveTask aside) goes
     * through here and gets the left-to-right slide.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reads the "value" extra, defaulting to -1. A missing or negative value sends nothing. Code
     * 100 calls saveInMode and code 101 calls saveOutMode, each for the selected child, and the
     * completion callback reloads the grid. A result with RESULT_OK but a null Intent throws
     * inside the try and is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode==100) {
                if (resultCode== Activity.RESULT_OK) {
                    final int value=data.getIntExtra("value",-1);
                    if (value>=0) {
                        SyncUtils.runIfOnline(this, new LoginCallback() {
                            @Override
                            public boolean isSkipped() {
                                return(false);
                            }

                            @Override
                            public void execute() {
                                SyncManager.saveInMode(PhoneList.SELECTED, value, new LoginCallback() {
                                    @Override
                                    public boolean isSkipped() {
                                        return(false);
                                    }

                                    @Override
                                    public void execute() {
                                        loadItems();
                                    }
                                },5);
                            }
                        });
                    }
                }
            }
            if (requestCode==101) {
                if (resultCode== Activity.RESULT_OK) {
                    final int value=data.getIntExtra("value",-1);
                    if (value>=0) {
                        SyncUtils.runIfOnline(this, new LoginCallback() {
                            @Override
                            public boolean isSkipped() {
                                return(false);
                            }

                            @Override
                            public void execute() {
                                SyncManager.saveOutMode(PhoneList.SELECTED, value, new LoginCallback() {
                                    @Override
                                    public boolean isSkipped() {
                                        return(false);
                                    }

                                    @Override
                                    public void execute() {
                                        loadItems();
                                    }
                                },5);
                            }
                        });
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * Both branches call finish, so the slide transition from finish follows the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!getMenuItem().isEnabled()) {
            finish();

        } else {
            finish();
        }
    }

    /**
     * A cancelled sync only hides the spinner.
     */
    @Override
    public void onCanceled() {
        try {
            dismissProgress();
        }
        catch (Exception e) {
        }
    }

    /**
     * Sets up in a fixed order. First the session is checked, and with none, nothing else is
     * built. Then the layout, toolbar and views are found, and registration with SyncManager
     * starts behind a spinner. Click handlers are attached next, and refreshStates runs last, once
     * every view field is set. The phone-access row is hidden from the start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = ServiceManager.getInstanceOrRedirect(this);
        screenLock=new WaitDialog(this,this);

        if (sessionManager!=null) {
            setContentView(R.layout.activity_config);
            baseLayout = findViewById(R.id.baseLayout);
            final SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
            titleBar= UiHelper.setupToolbar(null,ConfActivity.this,getString(R.string.configuracion),helpListener);
            refreshTitle();
            gridConfig = (GridView) findViewById(R.id.listaConfig);
            limitButton = (ImageButton) findViewById(R.id.limitar);
            phoneAccessButton = (ImageButton)findViewById(R.id.accessotlfno);
            LinearLayout phoneAccessLayout = (LinearLayout)findViewById(R.id.layoutAccesoTelefono);
            phoneAccessLayout.setVisibility(View.GONE);
            freeLockButton = (ImageButton) findViewById(R.id.fechalibre);
            brightnessBar = (SeekBar) findViewById(R.id.seekBar);
            silenceButton = (ImageButton) findViewById(R.id.silenciar);
            volumeBar = (SeekBar) findViewById(R.id.vol);
            incomingLabel = (TextView) findViewById(R.id.txtEntrantes);
            outgoingLabel = (TextView) findViewById(R.id.txtSalientes);
            // Kept so refreshStates and onCreateOptionsMenu can show the same save icon.
            setIconDrawable(getResources().getDrawable(R.drawable.ic_save_black_24dp));
            incomingList = new ArrayList<>();
            outgoingList = new ArrayList<>();

            items = new ArrayList<>();
            progressDialog = null;
            try {
                // Registers for the selected child with true, after showing the spinner, so the
                // load is covered until a SyncListener callback ends it.
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return(false);
                    }

                    @Override
                    public void execute() {
                        showProgress();
                        SyncManager.register(ConfActivity.this, PhoneList.SELECTED, true, ConfActivity.this);
                    }
                });
            }
            catch (Exception e) {
                Log.d("Genio", Log.getStackTraceString(e));
            }
            // Sends mode 0 when the button is off and 3 when it is on, always for
            // PhoneList.SELECTED. The button's look changes only on the next refreshStates.
            phoneAccessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SyncUtils.runIfOnline(ConfActivity.this, new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return(false);
                        }

                        @Override
                        public void execute() {
                            String id=null;
                            int value=0;

                            if (phoneAccessButton.isActivated()==false) {
                                value=0;
                                id=PhoneList.SELECTED;
                            }
                            else {
                                value=3;
                                id=PhoneList.SELECTED;
                            }
                            SyncManager.saveMode(id,value);
                        }
                    });
                }
            });
            // When the limit is off, sends (-1, stored getBrillo, 1). When it is on, sends (stored
            // getBrilloEstado, -1, 0). Both use the store instance captured in onCreate.
            limitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SyncUtils.runIfOnline(ConfActivity.this, new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return(false);
                        }

                        @Override
                        public void execute() {
                            if (limitButton.isActivated() == false) {
                                int valBs = settings.getBrillo(PhoneList.SELECTED);
                                SyncManager.saveIntervalBlock(PhoneList.SELECTED, -1, valBs, 1);
                            } else {
                                int valBs = settings.getBrilloEstado(PhoneList.SELECTED);
                                SyncManager.saveIntervalBlock(PhoneList.SELECTED, valBs, -1, 0);
                            }
                        }
                    });
                }
            });

            brightLayout = (LinearLayout) findViewById(R.id.brightLayout);
            brightLayout.setVisibility(View.GONE);


            // When not silenced, sends -1 with the stored volume. For example, a stored volume of
            // 40 sends (-1, 40).
            silenceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SyncUtils.runIfOnline(ConfActivity.this, new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return(false);
                        }

                        @Override
                        public void execute() {
                            if (silenceButton.isActivated() == false) {
                                int value = settings.getVolumen(PhoneList.SELECTED);
                                SyncManager.saveIntervalNextTime(PhoneList.SELECTED,-1 ,value);
                            } else {
                                // Turning silence off sends the bar position as both the current
                                // and the saved volume, the same as the seek bar handler below.
                                int value = volumeBar.getProgress();
                                SyncManager.saveIntervalNextTime(PhoneList.SELECTED, value, value);
                            }
                        }
                    });
                }
            });

            // Only onStopTrackingTouch sends anything, so one save goes out per drag, not per
            // step. The final position is sent as both arguments.
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    SyncUtils.runIfOnline(ConfActivity.this, new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return(false);
                        }

                        @Override
                        public void execute() {
                            final int value = seekBar.getProgress();
                            SyncManager.saveIntervalNextTime(PhoneList.SELECTED, value, value);
                        }
                    });
                }
            });

            // The value is the opposite of what refreshStates derived the button from: "@@" marks
            // the activated state.
            freeLockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SyncUtils.runIfOnline(ConfActivity.this, new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return(false);
                        }

                        @Override
                        public void execute() {
                            String id;
                            String value;
                            if (freeLockButton.isActivated() == false) {
                                id=PhoneList.SELECTED;
                                value="@@";
                            }
                            else {
                                id=PhoneList.SELECTED;
                                value="@";
                            }
                            SyncManager.saveIntervalDays(id,value);
                        }
                    });
                }
            });

            refreshStates();
        }
    }

    /**
     * Inflates the shared menu and hides both load and save. setVisible returns the item itself,
     * so mnuGuardar is what setMenuItem stores. The save icon and enabled state are set when
     * either stored flag is on, as in refreshStates.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_usodisp, menu);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        setMenuItem(menu.findItem(R.id.mnuGuardar).setVisible(false));
        SettingsStore store = SettingsStore.getInstance(this);
        if (store.isDisqueteConf(PhoneList.SELECTED) || store.isDisqueteHorario(PhoneList.SELECTED)) {
            getMenuItem().setIcon(getIconDrawable());
            getMenuItem().setEnabled(true);
        }
        return true;
    }

    /**
     * Dismisses the spinner so its window does not outlive the activity, then unregisters from
     * SyncManager, ending the registration made in onCreate or onFailed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            dismissProgress();
            SyncManager.unregister(this);
        }
        catch (Exception e) {
        }
    }


    /**
     * The tapped tile is identified by comparing its name with localized strings, not by position,
     * so every name in loadItems must be distinct. For most tiles, levelNone sends 1 and any other
     * level sends 0 through that tile's own SyncManager method. The work runs inside the
     * runIfOnline callback.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

        try {
            final SettingsStore settings = SettingsStore.getInstance(ConfActivity.this);
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    return(false);
                }

                @Override
                public void execute() {
                    if (parent == gridConfig) {

                        if (items.get(position).getName().equals(getString(R.string.modonoche))) {
                            // Night-mode tile at levelNone, meaning stored brightness not 0: sends
                            // (0, value, estado), where estado is 0 for a positive value and 1
                            // otherwise. For example, 120 gives (0, 120, 0) and -1 gives (0, -1,
                            // 1).
                            if (items.get(position).getLevel() == levelNone) {
                                int value = settings.getBrillo(PhoneList.SELECTED);
                                int estado = value > 0 ? 0 : 1;
                                SyncManager.saveIntervalBlock(PhoneList.SELECTED, levelNone, value, estado);
                            } else {
                                // At level 1, when getBrilloValor is 1, sends (-1, -1, 1);
                                // otherwise it sends the stored getBrilloEstado twice with state
                                // 0.
                                if (settings.getBrilloValor(PhoneList.SELECTED) == 1)
                                    SyncManager.saveIntervalBlock(PhoneList.SELECTED, -1, -1, 1);
                                else {
                                    int bright = settings.getBrilloEstado(PhoneList.SELECTED);
                                    SyncManager.saveIntervalBlock(PhoneList.SELECTED, bright, bright, 0);
                                }
                            }
                        }

                        if (items.get(position).getName().equals(getString(R.string.modoavion))) {
                            if (items.get(position).getLevel() == levelNone) {
                                // Before sending 1 for airplane mode, shows a dialog with the
                                // msgavion warning that cannot be dismissed by back or outside
                                // touch. The text field is hidden and so is the cancel button.
                                // saveIntervalTime(…, 1) runs only when OK is pressed. Sending 0
                                // needs no confirmation.
                                final Dialog dialog = new Dialog(ConfActivity.this);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.dialogo_nuevoregistro);
                                TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
                                txtTitulo.setText(R.string.aviso);
                                TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
                                txtMsg.setText(R.string.msgavion);
                                EditText nuevoReg = (EditText) dialog.findViewById(R.id.nuevoRegistro);
                                nuevoReg.setVisibility(View.GONE);
                                final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                                ButtonLabels.setOkButton(ConfActivity.this,btnOk);
                                btnOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SyncManager.saveIntervalTime(PhoneList.SELECTED,1);
                                        dialog.dismiss();
                                    }
                                });
                                Button btnCanelar = (Button) dialog.findViewById(R.id.btnCancel);
                                ButtonLabels.setCancelButton(ConfActivity.this,btnCanelar);
                                btnCanelar.setVisibility(View.INVISIBLE);
                                btnCanelar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                            else {
                                SyncManager.saveIntervalTime(PhoneList.SELECTED,0);
                            }
                        }
                        // configinternet maps to saveInterval, webcam to saveAppMode, bluetooth to
                        // saveIntervalBanner, ajustes to saveTimeToBlockLauncher, playstore to
                        // savePauseForFullChoice, almacenamientoext to saveIntervalExtendedHours
                        // and cablepc to saveUnblockAlerts.
                        if (items.get(position).getName().equals(getString(R.string.configinternet))) {
                            if (items.get(position).getLevel()==levelNone) {
                                SyncManager.saveInterval(PhoneList.SELECTED,1);
                            }
                            else {
                                SyncManager.saveInterval(PhoneList.SELECTED,0);
                            }
                        }
                        if (items.get(position).getName().equals(getString(R.string.webcam))) {
                            if (items.get(position).getLevel() == levelNone) {
                                SyncManager.saveAppMode(PhoneList.SELECTED, 1);
                            } else {
                                SyncManager.saveAppMode(PhoneList.SELECTED, 0);
                            }
                        }
                        if (items.get(position).getName().equals(getString(R.string.bluetooth))) {
                            if (items.get(position).getLevel() == levelNone) {
                                SyncManager.saveIntervalBanner(PhoneList.SELECTED, 1);
                            } else {
                                SyncManager.saveIntervalBanner(PhoneList.SELECTED, 0);
                            }
                        }
                        if (items.get(position).getName().equals(getString(R.string.ajustes))) {
                            if (items.get(position).getLevel() == levelNone) {
                                SyncManager.saveTimeToBlockLauncher(PhoneList.SELECTED,1 );
                            } else {
                                SyncManager.saveTimeToBlockLauncher(PhoneList.SELECTED, 0);
                            }
                        }

                        if (items.get(position).getName().equals(getString(R.string.playstore))) {
                            if (items.get(position).getLevel() == levelNone) {
                                SyncManager.savePauseForFullChoice(PhoneList.SELECTED, 1);
                            } else {
                                SyncManager.savePauseForFullChoice(PhoneList.SELECTED, 0);
                            }
                        }

                        if (items.get(position).getName().equals(getString(R.string.almacenamientoext))) {
                            if (items.get(position).getLevel() == levelNone) {
                                SyncManager.saveIntervalExtendedHours(PhoneList.SELECTED, 1);
                            } else {
                                SyncManager.saveIntervalExtendedHours(PhoneList.SELECTED, 0);
                            }
                        }

                        if (items.get(position).getName().equals(getString(R.string.cablepc))) {
                            if (items.get(position).getLevel() == levelNone) {
                                SyncManager.saveUnblockAlerts(PhoneList.SELECTED, 1);
                            } else {
                                SyncManager.saveUnblockAlerts(PhoneList.SELECTED, 0);
                            }
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            Log.d("Genio",Log.getStackTraceString(e));
        }
    }

    /**
     * Load and save each show a confirm dialog with the areyousurenorm message and yes/no labels
     * from ButtonLabels. Returning true marks an item as handled, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final CharSequence yesLabel= ButtonLabels.getYesLabel(this);
        final CharSequence noLabel= ButtonLabels.getNoLabel(this);
        switch (item.getItemId()) {
            case R.id.mnuCargar:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(getString(R.string.confirm));
                builder2.setMessage(getString(R.string.areyousurenorm));
                builder2.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder2.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder2.create().show();
                return true;
            case R.id.mnuGuardar:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.confirm));
                builder.setMessage(getString(R.string.areyousurenorm));
                builder.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
            case R.id.mnuHorario:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears resumed first, so connection events and showProgress calls arriving afterwards show
     * nothing. It then hides screenLock and detaches the listener added in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            resumed=false;
            screenLock.dismiss(true);
            sessionManager.removeListener(stateListener);
        }
        catch (Exception e) {}
    }

    /**
     * Sets resumed before anything else so stateListener acts. Connectivity is checked once here
     * because stateListener is attached only at the end of this method.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed=true;
            UiHelper.onActivityResumed(this);
            if (!NetworkReceiver.isOnline(this)) {
                screenLock.show();
            }
            sessionManager.addListener(stateListener);
        }
        catch (Exception e) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * BackListener callback: closes the screen through finish, so it gets the same slide
     * transition.
     */
    @Override
    public void onBackPressed2() {
        finish();
    }

    /**
     * The toolbar's up arrow closes this screen; returning true tells the framework the navigation
     * was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return(true);
    }


}
