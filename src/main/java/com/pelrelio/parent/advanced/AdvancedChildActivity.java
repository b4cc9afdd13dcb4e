/*
 * Builds the advanced-settings screen for the selected child phone (PhoneList.SELECTED). The
 * screen is a list of options chosen from the parent's record, and onItemClick sends each tap
 * either to another screen or to a chain of dialogs. Destructive steps run through
 * SyncUtils.runIfOnline and usually a PinDialog first. The work then continues from the PIN
 * callback's onDismiss, through one or two confirmations, before SettingSync, DeviceApi or the
 * history classes are called. The ServiceManager listener is added in onCreate and onResume and
 * removed in onPause and onDestroy; it shows or hides the WaitDialog as sync state changes.
 * syncData reloads the parent list and rebuilds the options, and several unlink paths end there.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.OptionsAdapter;
import app.chat.PhotoCache;
import app.data.ChatDatabase;
import app.help.HelpDialog;
import app.sync.DeviceApi;
import app.sync.HistorySync;
import app.sync.HistorySync2;
import app.sync.LocationTracker;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.ParentList;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SettingSync;
import app.sync.SyncCallback;
import app.sync.SyncUtils;
import app.ui.ActionCallback;
import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.ConfirmDialog;
import app.ui.ConfirmListener;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.PinDialog;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import com.pelrelio.genio.R;
import com.pelrelio.parent.sos.ActivitySOS;
import com.pelrelio.sync.ParentData;

import java.util.ArrayList;

import app.common.SettingsStore;

public class AdvancedChildActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, BackListener {

    /**
     * Action ids stored in each AdvancedOptions entry by loadOptions and matched in onItemClick.
     * An entry's id, not its list position, decides what a tap does, so the ids must stay
     * distinct.
     */
    private final int action_lock = 1;
    private final int action_username = 2;
    private final int action_delete_data = 4;
    private final int action_factory_reset = 5;
    private final int action_reserved = 6;
    private final int action_delete_history = 7;
    private final int action_unlink_child = 8;
    private final int action_other_parents = 10;
    private final int action_unlink_device = 11;
    private final int action_sos = 12;

    /**
     * Toolbar title view returned by UiHelper.setupToolbar; updateHeader writes the child's name
     * and link status into it.
     */
    private TextView titleView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing list for optionsAdapter. loadOptions clears and refills it, and onItemClick indexes
     * it by the tapped row's item id.
     */
    private ArrayList<AdvancedOptions> options;
    private ListView optionsList;
    private OptionsAdapter optionsAdapter;
    public int selectedPosition = 0;

    /**
     * Null when getInstanceOrRedirect gives no instance, and then onCreate sets up nothing else.
     * In onPause, onResume and onDestroy, the null dereferences that follow are swallowed by their
     * try blocks.
     */
    private ServiceManager settingsStore = null;
    /**
     * Progress overlay shown around network calls (rename, parent reload, unlink). It is
     * package-visible because ResetConfirmAction shows it.
     */
    LoadingIndicator progressController = null;

    /**
     * Waiting dialog shown while offline or unsynced. It is created before the null check, so it
     * exists even when the rest of setup is skipped.
     */
    private WaitDialog lockManager = null;
    /**
     * True between onResume and onPause. onChanged only touches the waiting dialog while this is
     * true, so sync events that arrive while the screen is in the background are ignored.
     */
    private boolean resumed = false;

    private Handler handler = new Handler();

    /**
     * Sync listener registered with ServiceManager. Each method wraps its body in a try block, so
     * an exception thrown inside a callback is swallowed.
     */
    SyncCallback settingsListener = new SyncCallback() {
        @Override
        public void onChanged(boolean isSynced) {
            try {
                // Example: isSynced false while resumed shows the dialog, and a later true
                // dismisses it; either value while paused changes nothing.
                if (lockManager != null && resumed) {
                    if (!isSynced) {
                        lockManager.show();
                    } else {
                        lockManager.dismiss(true);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                if (settingsStore != null) {
                    // restartAtLauncher runs first. finishAndRemoveTask then closes the task and
                    // removes it from the recent-tasks list.
                    settingsStore.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailed() {
            try {
                // On failure the screen is refreshed in place: header status, then the latest
                // cached notification for the selected phone, then the option list.
                updateHeader();
                new NotificationCache(AdvancedChildActivity.this, PhoneList.SELECTED)
                        .showLatest(AdvancedChildActivity.this);
                loadOptions();
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every remaining setup step sits inside the null check below, so a null result leaves the
        // activity without content.
        settingsStore = ServiceManager.getInstanceOrRedirect(this);
        lockManager = new WaitDialog(this, this);
        if (settingsStore != null) {
            try {
                // The returned instance is not kept here.
                SettingsStore.getInstance(this);
                // Registered before the layout is built. onPause removes it and onResume adds it
                // again.
                settingsStore.addListener(settingsListener);
                setContentView(R.layout.activity_ajustes_avanzados);
                progressController = new LoadingIndicator(this, this);
                // headerListener is a field initializer, so it is already set when onCreate runs
                // and can be passed here.
                titleView = UiHelper.setupToolbar(null, this,
                        getString(R.string.advancedsettingschild), headerListener);
                // Needs the titleView returned on the previous line.
                updateHeader();
                optionsList = (ListView) findViewById(R.id.listaAjusAvan);
                refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
                // A pull-to-refresh calls onRefresh, which runs syncData.
                refreshLayout.setOnRefreshListener(this);
                // Must exist before loadOptions, which clears and refills it.
                options = new ArrayList<>();
                // Fills the list now; onResume fills it again each time the screen comes back to
                // the foreground.
                loadOptions();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_advanced, menu);
        // The update item leads to syncData through onOptionsItemSelected.
        menu.findItem(R.id.mnuUpdate).setVisible(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Both calls share one try block, so a null progressController also skips
            // removeListener.
            progressController.dismiss(true);
            settingsStore.removeListener(settingsListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        SettingsStore.getInstance(this);
        if (adapterView == optionsList) {
            // The row's item id from the adapter, not the raw position, indexes options. The
            // entry's action id then picks the branch.
            int selectedIndex = (int) adapterView.getItemIdAtPosition(index);
            LoginCallback callback;
            switch (options.get(selectedIndex).action) {
                // The cases that return either open a screen or start their own flow, without the
                // shared runIfOnline call after the switch.
                case action_other_parents:
                    openOtherParents();
                    return;
                case action_sos:
                    startActivity(new Intent(AdvancedChildActivity.this, ActivitySOS.class));
                    return;
                case action_unlink_device:
                    confirmUnlinkDevice();
                    return;
                case action_lock:
                    startActivity(new Intent(this, LockLayoutSettingsActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                // The cases that break only store a LoginCallback; the runIfOnline call after the
                // switch runs it.
                case action_username:
                    callback = new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return false;
                        }

                        @Override
                        public void execute() {
                            showUsernameDialog();
                        }
                    };
                    break;
                case action_delete_history:
                    callback = new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return false;
                        }

                        @Override
                        public void execute() {
                            openDeleteHistory();
                        }
                    };
                    break;
                // The PIN step comes first. The follow-up runs from onDismiss, while onConfirm,
                // onMessage and onCancel do nothing.
                case action_delete_data:
                    callback = new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return false;
                        }

                        @Override
                        public void execute() {
                            new PinDialog(AdvancedChildActivity.this)
                                    .requestPin(0, new ActionCallback() {

                                        @Override
                                        public void onDismiss() {
                                            confirmResetChildData();
                                        }

                                        @Override
                                        public void onConfirm() {
                                        }

                                        @Override
                                        public void onMessage(String message) {
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                        }
                    };
                    break;
                // Same PIN pattern; the follow-up is the two-step factory-reset dialog.
                case action_factory_reset:
                    callback = new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return false;
                        }

                        @Override
                        public void execute() {
                            new PinDialog(AdvancedChildActivity.this)
                                    .requestPin(0, new ActionCallback() {

                                        @Override
                                        public void onDismiss() {
                                            showFactoryResetDialog();
                                        }

                                        @Override
                                        public void onConfirm() {
                                        }

                                        @Override
                                        public void onMessage(String message) {
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                        }
                    };
                    break;
                case action_unlink_child:
                    callback = new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return false;
                        }

                        @Override
                        public void execute() {
                            new PinDialog(AdvancedChildActivity.this)
                                    .requestPin(0, new ActionCallback() {

                                        @Override
                                        public void onDismiss() {
                                            // moreThanOne is false when this is the parent's only
                                            // phone, and only then does the unlink dialog offer
                                            // the delete-user checkbox.
                                            boolean hasMany = new PhoneList(AdvancedChildActivity.this).moreThanOne();
                                            showUnlinkChildDialog(!hasMany);
                                        }

                                        @Override
                                        public void onConfirm() {
                                        }

                                        @Override
                                        public void onMessage(String message) {
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                        }
                    };
                    break;
                // Any other action id does nothing. Returning here also means callback is always
                // assigned when control reaches the runIfOnline call below.
                default:
                    return;
            }
            // Every breaking case runs its callback only through SyncUtils.runIfOnline.
            SyncUtils.runIfOnline(AdvancedChildActivity.this, callback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.mnuUpdate) {
            syncData();
        }
        // Other items, and the update item after syncData, go on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Cleared first so onChanged ignores later events even if removeListener below throws.
            resumed = false;
            settingsStore.removeListener(settingsListener);
            // Hides the waiting dialog while the screen is in the background.
            lockManager.dismiss(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Rebuilds the options from the current parent data on every return to the screen.
            // loadOptions already sets the adapter, so the next line sets the same adapter again.
            loadOptions();
            optionsList.setAdapter(optionsAdapter);
            // Pairs with removeListener in onPause.
            settingsStore.addListener(settingsListener);
        } catch (Exception e) {
        }
        try {
            // Set in its own try block, so a failure in the block above still lets onChanged
            // react.
            resumed = true;
            UiHelper.onActivityResumed(this);
            // show the waiting dialog when there is no connection
            if (!NetworkReceiver.isOnline(this)) {
                // Only the offline case is handled here; dismissal is left to onChanged or
                // onPause.
                lockManager.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling finish explicitly runs the overridden finish with its exit animation on this
        // path too.
        finish();
    }

    @Override
    public void onBackPressed2() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow just closes this screen; returning true marks the event handled.
        this.finish();
        return true;
    }

    /**
     * Shows an information dialog with one OK button. It reuses the new-entry layout with its text
     * field and cancel button hidden. info1 through info11 differ only in their title and message
     * strings.
     */
    public void info1(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            // A failure here only loses the transparent background. It is logged and the dialog
            // still opens.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        // Android requires window features to be requested before setContentView; the reverse
        // order throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.borrarhistint);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgborrarhistint);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // OK only closes the dialog; nothing is saved or sent.
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Same dialog as info1, with the borrarhistllam title and message.
     */
    public void info2(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.borrarhistllam);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgborrarhistllam);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Same dialog as info1, with the borrargeoloc title and message.
     */
    public void info3(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.borrargeoloc);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgborrargeoloc);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Same dialog as info1, with the restablecerdesktop title and message.
     */
    public void info4(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.restablecerdesktop);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgrestablecerdesktop);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Same dialog as info1, with the restablecerfabric title and message.
     */
    public void info5(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.restablecerfabric);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgrestablecerfabric);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Same dialog as info1, with the restablecerphonekid title and message.
     */
    public void info6(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.restablecerphonekid);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgrestablecerphonekid);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Same dialog as info1, with the liberarborr title and the msgliberar message.
     */
    public void info7(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.liberarborr);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgliberar);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Same dialog as info1, with the borrarconfpadre title and the msgconfpadre message.
     */
    public void info10(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.borrarconfpadre);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgconfpadre);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Same dialog as info1, with the borrarconfhijo title and the msgconfhijo message.
     */
    public void info11(View view) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.borrarconfhijo);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.msgconfhijo);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the closing slide right after finish. The back key, up arrow and BackListener paths
        // all call finish, so they all get it.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Unlink dialog opened by confirmUnlinkDevice. displayOthers, true for the parent's only
     * phone, shows the delete-user label and checkbox. Yes hands the dialog, the flag and the
     * checkbox to ResetConfirmListener, which carries out the unlink.
     */
    public void showUnlinkConfirm(boolean displayOthers){
        // Any exception while building the dialog is swallowed, and then no dialog appears.
        try {
            final Dialog dialog = new Dialog(AdvancedChildActivity.this);
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception e) {
                Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_unlink);

            TextView lblDeleteUser = (TextView) dialog.findViewById(R.id.txtDeleteUser);
            CheckBox boxDeleteUser = (CheckBox) dialog.findViewById(R.id.chDeleteUser);
            if (displayOthers) {
                lblDeleteUser.setVisibility(View.VISIBLE);
            } else {
                lblDeleteUser.setVisibility(View.GONE);
            }

            // Label and checkbox are shown or hidden together. ResetConfirmAction also checks the
            // flag, so a hidden box never counts.
            boxDeleteUser.setVisibility((displayOthers ? View.VISIBLE : View.GONE));

            Button button = (Button) dialog.findViewById(R.id.btnOk);
            ButtonLabels.setYesButton(AdvancedChildActivity.this, button);
            // The listener keeps references to this dialog and checkbox and reads the checkbox
            // when Yes is pressed.
            button.setOnClickListener(new ResetConfirmListener(AdvancedChildActivity.this, dialog, displayOthers, boxDeleteUser));
            button = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonLabels.setNoButton(AdvancedChildActivity.this, button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Rename dialog for the selected child, prefilled with the current name. It opens only if
     * PhoneList has a selected device; otherwise nothing happens.
     */
    public void showUsernameDialog() {
        try {
            SettingsStore data = SettingsStore.getInstance(this);
            if (new PhoneList(this).getDevice(PhoneList.SELECTED) != null) {
                final Dialog dialog = new Dialog(AdvancedChildActivity.this);
                try {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                } catch (Exception e) {
                    Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialogo_username);
                TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
                text.setVisibility(View.GONE);
                text = (TextView) dialog.findViewById(R.id.txtMsg);
                text.setText(R.string.usernamehijonuevo);
                final EditText input = (EditText) dialog
                        .findViewById(R.id.nuevoRegistro);
                try {
                    // If reading the name fails, the field stays empty but the dialog still opens.
                    input.setText(data.getHijoNombre(PhoneList.SELECTED));
                } catch (Exception e) {
                    Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
                }
                Button button = (Button) dialog.findViewById(R.id.btnOk);
                ButtonLabels.setSaveButton(AdvancedChildActivity.this, button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        final String result = input.getText().toString().trim();
                        // matches("") on a trimmed string is true only when it is empty. So a name
                        // made only of spaces is ignored and the dialog stays open.
                        if (!result.matches("")) {
                            SyncUtils.runIfOnline(AdvancedChildActivity.this, new LoginCallback() {
                                @Override
                                public boolean isSkipped() {
                                    return false;
                                }

                                @Override
                                public void execute() {
                                    // Shown before saveName. Either callback method hides it, but
                                    // only execute also closes the rename dialog.
                                    progressController.show();
                                    SettingSync.saveName(PhoneList.SELECTED, result, new LoginCallback() {
                                        @Override
                                        public boolean isSkipped() {
                                            progressController.dismiss(true);
                                            return false;
                                        }

                                        @Override
                                        public void execute() {
                                            progressController.dismiss(true);
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                button = (Button) dialog.findViewById(R.id.btnCancel);
                ButtonLabels.setCancelButton(AdvancedChildActivity.this, button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * True if at least one non-null entry is checked; null entries stand for rows that are not
     * shown. Example: {calls unchecked, location checked, null} gives true, while all unchecked or
     * null gives false, which keeps Delete disabled.
     */
    private boolean anyChecked(CheckedTextView[] items) {
        for (CheckedTextView item : items) {
            if (item != null && item.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Final yes/no step of the delete-history flow. Once online, each flag equal to 1 triggers one
     * clear for the selected phone: save resets HistorySync, delete clears the HistorySync2 group,
     * and send clears LocationTracker. Any other value skips that clear.
     */
    public void confirmDeleteSelected(final int delete, final int save, final int send) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.confirm);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.areyousurenorm);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);

        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setYesButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SyncUtils.runIfOnline(AdvancedChildActivity.this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        if (save == 1) {
                            HistorySync.resetSync(PhoneList.SELECTED);
                        }
                        if (delete == 1) {
                            HistorySync2.clearGroup(PhoneList.SELECTED);
                        }
                        if (send == 1) {
                            LocationTracker.clear(PhoneList.SELECTED);
                        }
                        // The dialog closes only inside execute, after the clears have been
                        // started.
                        dialog.dismiss();
                    }
                });
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        ButtonLabels.setCancelButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Delete-history picker with up to three checkable rows. OK is enabled only while at least one
     * row is ticked, and it leads to a PIN and then confirmDeleteSelected.
     */
    public void showDeleteDataDialog() {
        SettingsStore data = SettingsStore.getInstance(this);

        final CheckedTextView checkCalls = null;
        final CheckedTextView checkHistory = null;
        final CheckedTextView desktopCheck = null;

        // Starts as three nulls and is filled slot by slot below. The click listeners read it when
        // clicked, so they see slots filled after they were attached.
        final CheckedTextView checks[] = new CheckedTextView[]{
                checkCalls, checkHistory, desktopCheck};

        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_borrardatos);
        Button okButton = (Button) dialog.findViewById(R.id.btnOk);

        LinearLayout layCalls = (LinearLayout) dialog.findViewById(R.id.lay1);
        LinearLayout layHistory = (LinearLayout) dialog.findViewById(R.id.lay2);
        LinearLayout layDesktop = (LinearLayout) dialog.findViewById(R.id.layBorr);

        final CheckedTextView callsCheck = (CheckedTextView) dialog
                .findViewById(R.id.reestablecerFabric);
        callsCheck.setText(getString(R.string.borrarhistllam));
        // Each tap toggles the check, swaps the row background between the normal and pressed
        // drawables, and recomputes whether OK is enabled from all three slots.
        callsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (callsCheck.isChecked()) {
                    callsCheck.setChecked(false);
                    layCalls.setBackgroundResource(R.drawable.layerlist);
                } else {
                    callsCheck.setChecked(true);
                    layCalls.setBackgroundResource(R.drawable.layerlist_pressed);
                }
                okButton.setEnabled(anyChecked(checks));
            }
        });
        checks[0] = callsCheck;

        final CheckedTextView locCheck = (CheckedTextView) dialog
                .findViewById(R.id.reestablecerPhoneKid);
        locCheck.setText(getString(R.string.borrargeoloc));
        locCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (locCheck.isChecked()) {
                    locCheck.setChecked(false);
                    layHistory.setBackgroundResource(R.drawable.layerlist);
                } else {
                    locCheck.setChecked(true);
                    layHistory.setBackgroundResource(R.drawable.layerlist_pressed);
                }
                okButton.setEnabled(anyChecked(checks));
            }
        });
        checks[1] = locCheck;

        final CheckedTextView integCheck;

        // The internet-history row appears only when isExisteNav is true for the selected phone.
        // Otherwise the row is hidden and slot 2 stays null, which anyChecked and the OK handler
        // both allow for.
        if (data.isExisteNav(PhoneList.SELECTED)) {
            CheckedTextView integCheck2 = (CheckedTextView) dialog.findViewById(R.id.reestablecerEscritorio);
            integCheck2.setText(getString(R.string.borrarhistint));
            integCheck2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (integCheck2.isChecked()) {
                        integCheck2.setChecked(false);
                        layDesktop.setBackgroundResource(R.drawable.layerlist);
                    } else {
                        integCheck2.setChecked(true);
                        layDesktop.setBackgroundResource(R.drawable.layerlist_pressed);
                    }
                    okButton.setEnabled(anyChecked(checks));
                }
            });
            integCheck = integCheck2;
        } else {
            layDesktop.setVisibility(View.GONE);
            integCheck = null;
        }
        checks[2] = integCheck;

        ButtonLabels.setDeleteButton(AdvancedChildActivity.this, okButton);
        // Starts disabled because nothing is ticked yet.
        okButton.setEnabled(false);

        // Final copies for use inside the OK listener; desktopSelected may be null.
        final CheckedTextView desktopSelected = integCheck;
        final CheckedTextView phoneSelected = locCheck;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker closes before the PIN is asked, so it is gone whatever the PIN step
                // does.
                dialog.dismiss();
                new PinDialog(AdvancedChildActivity.this)
                        .requestPin(0, new ActionCallback() {

                            @Override
                            public void onDismiss() {
                                // Ticks become 0/1 flags, passed as delete = internet row, save =
                                // calls row, send = location row. Example: with only the location
                                // row ticked the call is (0, 0, 1), so only LocationTracker.clear
                                // runs.
                                int desktopValue = (desktopSelected != null && desktopSelected.isChecked()) ? 1 : 0;
                                int historyValue = callsCheck.isChecked() ? 1 : 0;
                                int locationValue = phoneSelected.isChecked() ? 1 : 0;
                                // When all three flags are 0, a short toast is shown and nothing
                                // is deleted.
                                if (desktopValue != 0 || historyValue != 0 || locationValue != 0) {
                                    confirmDeleteSelected(desktopValue, historyValue, locationValue);
                                } else {
                                    Toast.makeText(AdvancedChildActivity.this,
                                            getString(R.string.nadaselect), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void onMessage(String message) {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        ButtonLabels.setNoButton(AdvancedChildActivity.this, cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reached after the PIN for action_delete_data. After confirmation and once online, it sends
     * SettingSync.saveDuration for the selected phone with 1 and a null callback, so no result
     * comes back here.
     */
    public void confirmResetChildData() {
        try {
            ConfirmDialog pConfirm = new ConfirmDialog(this);
            pConfirm.show(getResources().getString(R.string.areyousure), new ConfirmListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {

                    SyncUtils.runIfOnline(AdvancedChildActivity.this, new LoginCallback() {
                        @Override
                        public boolean isSkipped() {
                            return false;
                        }

                        @Override
                        public void execute() {
                            // Fire-and-forget: no progress is shown and no callback is passed.
                            SettingSync.saveDuration(PhoneList.SELECTED, 1, null);
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the parent list of the selected phone and rebuilds the options. It is used by the
     * menu, by pull-to-refresh, and after unlinks that keep the session.
     */
    final void syncData() {
        SyncUtils.runIfOnline(this, new LoginCallback() {
            @Override
            public boolean isSkipped() {
                // Stops the refresh spinner when the step is skipped.
                refreshLayout.setRefreshing(false);
                return false;
            }

            @Override
            public void execute() {
                progressController.show();
                DeviceApi.listParents(AdvancedChildActivity.this, PhoneList.SELECTED, new DeviceApi.ListCallback() {
                    @Override
                    public void onFailure() {
                        try {
                            progressController.dismiss(true);
                            refreshLayout.setRefreshing(false);
                            // A failed load closes the screen instead of keeping the current
                            // options.
                            finish();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onLoaded(ArrayList<ParentData> result) {
                        try {
                            progressController.dismiss(true);
                            refreshLayout.setRefreshing(false);
                            // The spinner and overlay are stopped before the list is rebuilt.
                            loadOptions();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {
        try {
            // Exceptions from syncData are swallowed, so a refresh gesture never propagates one.
            syncData();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the list from the selected phone's parent record. admin == 1 adds other parents,
     * SOS, rename, factory reset and delete history. Example: an admin who passes canAllow gets
     * seven entries, and a non-admin who fails it gets only unlink device.
     */
    public void loadOptions() {
        try {
            SettingsStore data = SettingsStore.getInstance(this);
            final ParentData parent = new ParentList(AdvancedChildActivity.this, PhoneList.SELECTED).getParent();
            final boolean admin = (parent.admin == 1);

            // Cleared after the parent lookup, so if the lookup throws, the old entries stay. An
            // exception after this point leaves a partial list and the adapter is not rebuilt.
            options.clear();

            if (admin) {
                options.add(new AdvancedOptions(getString(R.string.menuotherparents),
                        R.drawable.ic_guardians, data.getAjustesAvanCheck(), action_other_parents));
            }
            // The lock entry depends only on ParentList.canAllow with parent.admin, not on the
            // admin check, so it can appear for a non-admin.
            if (ParentList.canAllow(parent.admin, 32768)) {
                options.add(new AdvancedOptions(
                        getString(R.string.ajustesbloqueo),
                        R.drawable.ic_phonelink_lock_black_24dp, data.getAjustesAvanCheck(), action_lock));
            }
            if (admin) {
                options.add(new AdvancedOptions((getString(R.string.sos)),
                        R.drawable.ic_report_black_24dp,
                        SettingsStore.getInstance(this).getSosCheck(), action_sos));
            }
            if (admin) {
                options.add(new AdvancedOptions(
                        getString(R.string.modifnombre),
                        R.drawable.ic_text_fields_hijo_black_24dp, action_username, action_username));
            }
            if (admin) {
                options.add(new AdvancedOptions(
                        getString(R.string.restablecerfabric),
                        R.drawable.baseline_settings_backup_restore_black_24, action_username, action_factory_reset));
            }
            if (admin) {
                options.add(new AdvancedOptions((getString(R.string.borrarhist)),
                        R.drawable.baseline_restore_black_24, action_username, action_delete_history));
            }

            // Added for every parent, admin or not, and always last.
            options.add(new AdvancedOptions(getString(R.string.desvincular),
                    R.drawable.ic_unlinkdevice, action_username, action_unlink_device));

            // A new adapter is made on each call. The item click listener is also set here, so
            // taps are handled only after loadOptions has succeeded once.
            optionsAdapter = new OptionsAdapter(this, options);
            optionsList.setAdapter(optionsAdapter);
            optionsList.setOnItemClickListener(this);
        } catch (Exception e) {
            // Failures are only logged.
            Log.d("AdvancedMainActivity",Log.getStackTraceString(e));
        }
    }

    private void openOtherParents() {
        try {
            Intent intent = new Intent(AdvancedChildActivity.this, OtherParentActivity.class);
            startActivity(intent);
            // Same forward slide as the lock-settings entry; finish plays the reverse slide.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (Exception e) {
        }
    }

    /**
     * Online check first, then the PIN, then showUnlinkConfirm. The delete-user option is shown
     * only when this is the parent's only phone.
     */
    private void confirmUnlinkDevice() {
        SyncUtils.runIfOnline(this, new LoginCallback() {
            @Override
            public boolean isSkipped() {
                return false;
            }

            @Override
            public void execute() {

                new PinDialog(AdvancedChildActivity.this).requestPin(0, new ActionCallback() {

                    @Override
                    public void onMessage(String message) {

                    }

                    @Override
                    public void onDismiss() {
                        // Checked after the PIN, so the phone count is read at that moment.
                        boolean hasMany = new PhoneList(AdvancedChildActivity.this).moreThanOne();
                        showUnlinkConfirm(!hasMany);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {

                    }
                });
            }
        });
    }

    public void openDeleteHistory() {
        // Only opens the picker; the PIN is asked later, from the picker's OK button.
        showDeleteDataDialog();
    }

    /**
     * Shows the selected child's name and connection state in the toolbar. Any failure leaves the
     * title unchanged.
     */
    private void updateHeader() {
        try {
            SettingsStore data = SettingsStore.getInstance(this);
            String username = data.getHijoNombre(PhoneList.SELECTED);
            boolean link = data.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this, titleView, username, link);
        } catch (Exception e) {
        }
    }

    /**
     * Two dialogs in a row: a generic are-you-sure, then a warning with the factory-reset message.
     * Only OK on the second one, once online, sends SettingSync.saveWifiMode for the selected
     * phone. Its execute callback then calls finishAffinity, which closes this activity and those
     * below it in the task with the same affinity.
     */
    public void showFactoryResetDialog() {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.confirm);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.areyousurenorm);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);

        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setYesButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The first dialog is dismissed before the second is built, so only one is on
                // screen at a time.
                dialog.dismiss();
                Dialog dialog2 = new Dialog(AdvancedChildActivity.this);
                try {
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                } catch (Exception e) {
                    Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
                }
                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog2.setCancelable(true);
                dialog2.setContentView(R.layout.dialogo_nuevoregistro);
                TextView text = (TextView) dialog2.findViewById(R.id.txtTitulo);
                text.setText(R.string.aviso);
                text = (TextView) dialog2.findViewById(R.id.txtMsg);
                text.setText(R.string.msgrestablecerfabric);
                EditText input = (EditText) dialog2.findViewById(R.id.nuevoRegistro);
                input.setVisibility(View.GONE);

                Button button = (Button) dialog2.findViewById(R.id.btnOk);
                ButtonLabels.setOkButton(AdvancedChildActivity.this, button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The warning closes before the online check, so it is gone whether or not
                        // the reset is sent.
                        dialog2.dismiss();
                        SyncUtils.runIfOnline(AdvancedChildActivity.this, new LoginCallback() {
                            @Override
                            public boolean isSkipped() {
                                return false;
                            }

                            @Override
                            public void execute() {

                                SettingSync.saveWifiMode(PhoneList.SELECTED, new LoginCallback() {
                                    @Override
                                    public boolean isSkipped() {
                                        return false;
                                    }

                                    @Override
                                    public void execute() {
                                        finishAffinity();
                                    }
                                });
                            }
                        });
                    }
                });
                button = (Button) dialog2.findViewById(R.id.btnCancel);
                ButtonLabels.setNoButton(AdvancedChildActivity.this, button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog2.dismiss();
                    }
                });
                dialog2.show();
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        ButtonLabels.setCancelButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirmation first, then, once online, a second dialog on the unlink layout with the
     * factory-reset message. displayOthers decides whether the delete-user checkbox is offered.
     */
    public void showUnlinkChildDialog(boolean displayOthers) {
        final Dialog dialog = new Dialog(AdvancedChildActivity.this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView text = (TextView) dialog.findViewById(R.id.txtTitulo);
        text.setText(R.string.confirm);
        text = (TextView) dialog.findViewById(R.id.txtMsg);
        text.setText(R.string.areyousurenorm);
        EditText input = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);

        Button button = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setYesButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The first dialog closes before the online check; the second one is built only
                // inside execute.
                dialog.dismiss();
                SyncUtils.runIfOnline(AdvancedChildActivity.this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        Dialog dialog2 = new Dialog(AdvancedChildActivity.this);
                        try {
                            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        } catch (Exception e) {
                            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
                        }
                        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog2.setCancelable(true);
                        dialog2.setContentView(R.layout.dialogo_unlink);
                        TextView text = (TextView) dialog2.findViewById(R.id.txtConfirmTitle);
                        text.setText(R.string.aviso);

                        text = (TextView) dialog2.findViewById(R.id.txtConfirmMessage);
                        text.setText(R.string.msgrestablecerfabric);

                        TextView lblDeleteUser = (TextView) dialog2.findViewById(R.id.txtDeleteUser);
                        CheckBox boxDeleteUser = (CheckBox) dialog2.findViewById(R.id.chDeleteUser);

                        lblDeleteUser.setVisibility((displayOthers ? View.VISIBLE : View.GONE));
                        boxDeleteUser.setVisibility((displayOthers ? View.VISIBLE : View.GONE));

                        Button button = (Button) dialog2.findViewById(R.id.btnOk);
                        ButtonLabels.setYesButton(AdvancedChildActivity.this, button);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dialog2.dismiss();

                                // Deleting the user needs both the shown checkbox and its tick.
                                boolean deleteUser = (displayOthers && boxDeleteUser.isChecked());
                                // Passes true as the third argument, where ResetConfirmAction
                                // passes false; the other arguments before the callback match.
                                DeviceApi.unlinkDevice(AdvancedChildActivity.this, PhoneList.SELECTED, true, "", false, deleteUser, new DeviceApi.ActionCallback() {
                                    // A failed unlink leaves the screen as it is.
                                    @Override
                                    public void onFailure() {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        // With deleteUser, local data is removed: cached photos,
                                        // then the chat database, then the session, and
                                        // setInicioPhoneKid(true) is set before the screen closes.
                                        // The chat and settings steps each have their own try
                                        // block, so one failing does not stop the next. Without
                                        // deleteUser, the parent list is reloaded instead.
                                        if (deleteUser) {
                                            PhotoCache.deleteAllCached();
                                            try {
                                                ChatDatabase.getInstance(AdvancedChildActivity.this).clearAll();
                                            } catch (Exception e) {
                                            }

                                            try {
                                                SettingsStore data = SettingsStore.getInstance(AdvancedChildActivity.this);
                                                data.clearSession();
                                                data.setInicioPhoneKid(true);
                                            } catch (Exception e) {
                                            }
                                            finish();
                                        } else {
                                            syncData();
                                        }
                                    }
                                });
                            }
                        });
                        button = (Button) dialog2.findViewById(R.id.btnCancel);
                        ButtonLabels.setNoButton(AdvancedChildActivity.this, button);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dialog2.dismiss();
                            }
                        });
                        dialog2.show();
                    }
                });
            }
        });
        button = (Button) dialog.findViewById(R.id.btnCancel);
        ButtonLabels.setNoButton(AdvancedChildActivity.this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                finish();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Toolbar callbacks passed to UiHelper.setupToolbar in onCreate.
     */
    UiHelper.ToolbarListener headerListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                // HelpDialog decides through shouldShow whether it appears at all.
                HelpDialog help = new HelpDialog(AdvancedChildActivity.this, 32768);
                if (help.shouldShow()) {
                    help.show();
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onHelpClick() {
            try {
                // Shows the guided help from R.array.help_advancedchild with an empty highlight
                // listener.
                UiHelper.showHelp(AdvancedChildActivity.this, 64,
                        R.array.help_advancedchild,
                        new HighlightLayout.HighlightListener() {
                        });
            } catch (Exception e) {
            }
        }
    };
}
