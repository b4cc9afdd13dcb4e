/*
 * Drives a screen of eleven-plus command tiles for the phone in PhoneList.SELECTED: ten entries in
 * an option grid and two in an accessory grid, whose selection state is kept as a level value on
 * each Elementos (10 selected, 9 not). onResume posts refreshTask, which runs onUpdated on the UI
 * thread; onUpdated reads the planner and the stored listen range from SettingsStore, rebuilds
 * both grids through buildOptionItems and either shows the scheduler banner or starts a
 * CountDownTimer with the remaining time. A tap goes onItemClick → handleOptionClick →
 * startDefaultDuration or showDurationDialog → scheduleTimer, and each path ends in
 * VisitSync.saveRange with a UTC start/end pair. The sync callbacks onReady, onCompleted and
 * onCanceled show or hide the shared LoadingIndicator, while sessionListener shows a WaitDialog
 * while the session is inactive. onCreate must have run with a non-null session before the grids,
 * item lists and planner are usable.
 */
package com.pelrelio.parent.listentome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import adapter.DurationListAdapter;
import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.planner.PlannerGrid;
import app.common.AppUtils;
import app.common.SettingsStore;
import app.help.HelpDialog;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.PlannerSync;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncManager;
import app.sync.SyncUtils;
import app.sync.VisitSync;
import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;
import menu.MenuAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as its own sync listener, grid click listener and back listener, so the callbacks below are
 * invoked by VisitSync, SyncManager, PlannerSync, the two GridViews and the toolbar helper rather
 * than only by Android.
 */
public class ListentomeActivity extends AppCompatActivity
        implements SyncListener, AdapterView.OnItemClickListener, BackListener {

    /**
     * The single running countdown for the current listen range; every path that starts a new one
     * cancels this first, and onPause cancels it and sets it to null.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Created in onCreate, shown when a sync starts (onReady or the online callback) and dismissed
     * by onCompleted, onCanceled, onDestroy and the end of every onUpdated.
     */
    private LoadingIndicator notifier = null;
    private GridView gridOptions;
    private GridView gridAccessories;
    /**
     * Ten entries in a fixed order rebuilt by buildOptionItems; handleOptionClick's option index
     * and showDurationDialog's opc are positions in this list.
     */
    private ArrayList<Elementos> optionItems;
    private MenuAdapter optionsAdapter;
    /**
     * Two entries, position 0 and 1, rebuilt together with optionItems; handleOptionClick treats
     * them as type 1.
     */
    private ArrayList<Elementos> accessoryItems;
    private MenuAdapter accessoriesAdapter;
    private View baseView = null;
    /**
     * Bound to the looper of the thread that constructs the activity and used only to post and
     * remove refreshTask.
     */
    private Handler handler = new Handler();
    private ServiceManager session = null;
    private WaitDialog permissionHelper = null;
    /**
     * True between onResume and onPause; sessionListener checks it so the wait dialog is never
     * shown for a paused screen.
     */
    private boolean resumed = false;
    private MenuItem saveItem;
    private MenuItem timeItem;
    private MenuItem loadItem;
    private Drawable saveIcon;
    private TextView timerText;
    private TextView statusText;
    private LinearLayout notificationLayout;
    private TextView headerView;
    /**
     * Replaced in sessionListener.onFailed; onUpdated loads its cells and asks it whether the
     * current day and hour are covered.
     */
    private PlannerGrid plannerAdapter;
    /**
     * Added to the session in onResume and removed in onPause, so these callbacks only arrive
     * while the screen is in the foreground.
     */
    SyncCallback sessionListener = new SyncCallback() {
        @Override
        public void onChanged(boolean isActive) {
            try {
                // The wait dialog is shown while the session reports inactive and dismissed once
                // it is active again; both are skipped before onCreate built it or while paused.
                if (permissionHelper != null && resumed) {
                    if (!isActive) permissionHelper.show();
                    else permissionHelper.dismiss(true);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailed() {
            try {
                // Refreshes the header first, then builds a fresh planner grid and restarts visit
                // and planner sync for the selected phone with the flag false, unlike the true
                // passed in onCreate.
                refreshNotificationState();
                plannerAdapter = new PlannerGrid(ListentomeActivity.this, PhoneList.SELECTED);
                VisitSync.start(ListentomeActivity.this, PhoneList.SELECTED, false, ListentomeActivity.this);
                PlannerSync.register(ListentomeActivity.this, PhoneList.SELECTED, false, ListentomeActivity.this);


                // After restarting the syncs, the cached notifications for the selected phone are
                // shown through a new NotificationCache.
                final NotificationCache cache = new NotificationCache(ListentomeActivity.this, PhoneList.SELECTED);
                cache.showLatest(ListentomeActivity.this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                // Only runs when onCreate obtained a session; without one there is nothing to
                // restart.
                if (session != null) {
                    // After restartAtLauncher the whole task is closed, not just this screen.
                    session.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Handed to UiHelper.setupToolbar in onCreate, which calls these methods for the toolbar's
     * info and help actions.
     */
    private UiHelper.ToolbarListener headerListener = new UiHelper.ToolbarListener() {

        @Override
        public void onInfoClick() {
            try {
                final int FROM = 2;
                HelpDialog toast = new HelpDialog(ListentomeActivity.this, FROM);
                // HelpDialog decides through shouldShow whether it appears at all, so a tap can do
                // nothing.
                if (toast.shouldShow()) toast.show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onHelpClick() {
            try {
                UiHelper.showHelp(ListentomeActivity.this, 64, R.array.help_listentome, new HighlightLayout.HighlightListener() {
                });
            } catch (Exception e) {
            }
        }
    };
    /**
     * Posted to handler in onResume and removed in onPause; it hops onto the UI thread because
     * onUpdated touches views and starts a CountDownTimer.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                ListentomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onUpdated();
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    };

    /**
     * Sets the enabled flag of every entry in both lists to isActive and demotes any selected
     * entry (level 10) to 9, also deactivating its view. onUpdated calls it with false while the
     * planner covers the current hour and with true when a listen range is still running.
     */
    private void clearSelections(boolean isActive) {
        for (int index = 0; index < optionItems.size(); index++) {
            optionItems.get(index).setEnabled(isActive);

            //clear selection
            if (optionItems.get(index).getLevel() == 10) {
                optionItems.get(index).setLevel(9);
                try {
                    // getChildViewAt can return null or a detached view; the try absorbs a null so
                    // the remaining entries are still cleared.
                    View child = getChildViewAt(index, gridOptions);
                    child.setActivated(false);
                } catch (Exception e) {
                }
            }
        }
        for (int index = 0; index < accessoryItems.size(); index++) {
            accessoryItems.get(index).setEnabled(isActive);

            //clear selection
            if (accessoryItems.get(index).getLevel() == 10) {
                accessoryItems.get(index).setLevel(9);
                try {
                    View child = getChildViewAt(index, gridAccessories);
                    child.setActivated(false);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (Sunday 1 … Saturday 7) to a Monday-first index: Monday 2 − 2 = 0,
     * Saturday 7 − 2 = 5, Sunday 1 − 2 = −1 which is moved to 6. onUpdated uses it as the planner
     * day.
     */
    public static int getDayOfWeekIndex() {
        Calendar cal = Calendar.getInstance();
        int index = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (index < 0) index = 6;
        return index;
    }

    /**
     * Hour 0–23 in the device's default time zone, used by onUpdated as the planner hour.
     */
    public static int getCurrentHour() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Opens one of two dialogs. If either accessory entry is selected it asks a yes/no question
     * and yes schedules a 60-second range; otherwise it lists AppUtils.lockoutSteps as durations
     * for optionItems[opc] and schedules the chosen number of minutes. mode2 is passed unchanged
     * to scheduleTimer as the range code.
     */
    private void showDurationDialog(final int opc, final int mode2) {
        try {
            // handleOptionClick marks an accessory as level 10 before calling here, so any
            // accessory tap lands in this confirmation branch.
            if (accessoryItems.get(0).getLevel() == 10 ||
                    accessoryItems.get(1).getLevel() == 10) {
                final Dialog dialog2 = new Dialog(this);
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so only its two buttons close it; the input field of the shared
                // layout is hidden because only a yes/no answer is needed.
                dialog2.setCancelable(false);
                dialog2.setContentView(R.layout.dialogo_nuevoregistro);
                TextView title = (TextView) dialog2.findViewById(R.id.txtTitulo);
                TextView msg = (TextView) dialog2.findViewById(R.id.txtMsg);
                title.setText(R.string.confirm);
                msg.setText(R.string.areyousurenorm);
                EditText newItem = (EditText) dialog2.findViewById(R.id.nuevoRegistro);
                newItem.setVisibility(View.GONE);

                Button ok = (Button) dialog2.findViewById(R.id.btnOk);
                ButtonLabels.setYesButton(this, ok);
                ok.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Type 1 makes scheduleTimer ignore the interval and end the range 60
                            // seconds after now.
                            scheduleTimer(1, 0, mode2);
                            dialog2.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                Button cancel = (Button) dialog2.findViewById(R.id.btnCancel);
                ButtonLabels.setNoButton(this, cancel);
                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            dialog2.dismiss();
                            // Declining re-runs onUpdated so the grids return to the stored state
                            // instead of keeping the tapped selection.
                            onUpdated();
                        } catch (Exception e) {
                        }
                    }
                });
                dialog2.show();
                return;
            }
            // Duration picker for an option-grid entry, built on the listen dialog layout with the
            // entry's name and drawable as preview.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_escuchame);

            final TextView txtTitle2 = (TextView) dialog.findViewById(R.id.txtListenTitle);
            final ImageView imgIcon = (ImageView) dialog.findViewById(R.id.imgListenPreview);


            Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(this, cancel);
            Button ok = (Button) dialog.findViewById(R.id.btnOk);
            ButtonLabels.setOkButton(this, ok);

            if (cancel != null) {
                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Closing without a choice re-reads the stored state through onUpdated,
                        // undoing the tap's selection.
                        dialog.dismiss();
                        onUpdated();
                    }
                });
            }
            // The dialog can be dismissed by touching outside only when the layout lacks one of
            // the buttons; the cancel listener set after show() then restores the grids.
            dialog.setCancelable(!(cancel != null && ok != null));

            Elementos elem = optionItems.get(opc);

            if (txtTitle2 != null)
                txtTitle2.setText(elem.getName());
            if (imgIcon != null)
                imgIcon.setImageResource(elem.getCode());

            TextView select = (TextView) dialog.findViewById(R.id.txtSelectDuration);
            select.setVisibility(View.GONE);

            //complete the list
            final boolean isActive = (cancel != null && ok != null);
            // With both buttons present the list works in two steps (tap a row, then OK) and every
            // row starts unselected at 9; otherwise rows are created at 10 and a single tap
            // schedules at once.
            final int levelValue = isActive ? 9 : 10;

            final ArrayList<Elementos> items = new ArrayList<Elementos>();
            // Each row's index equals its index in AppUtils.lockoutSteps, which the OK and
            // row-click handlers rely on to map a row back to minutes. Labels: below 60 as
            // minutes, e.g. 15 → "15 min"; Integer.MAX_VALUE as the no-limit text; otherwise whole
            // hours by integer division, e.g. 120 → "2 hours", 60 → "1 hour".
            for (int code : AppUtils.lockoutSteps) {
                Elementos elem2;
                if (code < 60) {
                    String name = String.format("%d %s", code, getString(R.string.min));
                    elem2 = new Elementos(name, 0, levelValue);
                } else if (code == Integer.MAX_VALUE) {
                    String name = getString(R.string.notimelimit);
                    elem2 = new Elementos(name, 0, levelValue);
                } else {
                    int hours = code / 60;
                    if (hours == 1) {
                        String name = String.format("1 %s", getString(R.string.hour));
                        elem2 = new Elementos(name, 0, levelValue);
                    } else {
                        String name = String.format("%d %s", hours, getString(R.string.hours));
                        elem2 = new Elementos(name, 0, levelValue);
                    }
                }
                items.add(elem2);
            }
            // DurationListAdapter also receives isActive, so it knows which of the two modes the
            // list is in.
            final DurationListAdapter adapter = new DurationListAdapter(this, items, isActive);
            final ListView list = (ListView) dialog.findViewById(R.id.listaOpc);
            list.setAdapter(adapter);
            if (ok != null) {
                // OK stays disabled until a row is tapped, so the loop below always finds a row at
                // level 10 when it runs in two-step mode.
                ok.setEnabled(false);
                ok.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (int index = 0; index < items.size(); index++) {
                            Elementos elem = items.get(index);
                            if (elem.getLevel() == 10) {
                                dialog.dismiss();
                                // The selected row's index is looked up again in lockoutSteps, so
                                // the minutes come from the source array and not from the label
                                // text.
                                int value = AppUtils.lockoutSteps[index];
                                //perform action
                                scheduleTimer(0, value, mode2);
                                break;
                            }
                        }
                    }
                });
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent,
                                        final View v, final int position, final long id) {
                    try {
                        if (isActive) {
                            for (int index = 0; index < items.size(); index++) {
                                // Radio-style selection: exactly the tapped row gets 10 and all
                                // others 9, then the adapter redraws and OK becomes usable.
                                items.get(index).setLevel(index == position ?
                                        10 : 9);
                            }
                            adapter.notifyDataSetChanged();
                            ok.setEnabled(true);
                        } else {
                            // Single-tap mode closes the dialog and schedules the tapped row's
                            // minutes immediately as a type 0 range.
                            dialog.dismiss();

                            //retrieve original value
                            int value = AppUtils.lockoutSteps[position];

                            //perform action
                            scheduleTimer(0, value, mode2);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
            // Stretches the displayed dialog to full screen width with wrapped height.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Only reachable when the dialog is cancelable (one button missing); back or an
            // outside touch then restores the grids like the cancel button does.
            dialog.setOnCancelListener(new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface iface) {
                    onUpdated();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reads the selected phone's stored name and connected flag and renders them into the toolbar
     * header; needs headerView from onCreate, failures are swallowed.
     */
    private void refreshNotificationState() {
        try {
            //update the mini notification
            SettingsStore settings = SettingsStore.getInstance(ListentomeActivity.this);
            String name = settings.getHijoNombre(PhoneList.SELECTED);
            boolean isActive = settings.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this, headerView, name, isActive);
        } catch (Exception e) {
        }
    }

    /**
     * Called from onItemClick after the tapped entry's level was already flipped, so level 9 here
     * means the tap just deselected it. A deselect starts the default-length range; a select
     * stores a flag of 1 for that entry and opens showDurationDialog. type 0 addresses optionItems
     * and any other value accessoryItems; mode becomes the range code.
     */
    public void handleOptionClick(int option, int mode, int type) {
        try {
            if (type == 0) {
                if (option == 0) {
                    // Position 0 is the only option whose drawable is switched on both paths and
                    // the only one that writes no SettingsStore flag.
                    if (optionItems.get(0).getLevel() == 9) {
                        optionItems.get(0).setCode(R.drawable.acenar2);
                        startDefaultDuration();
                    } else {
                        optionItems.get(0).setCode(R.drawable.acenar);
                        showDurationDialog(option, mode);
                    }
                }
                if (option == 1) {
                    if (optionItems.get(1).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(1).setCode(R.drawable.adormir);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setAdormir(numero);
                        showDurationDialog(option, mode);
                    }
                }
                ;
                if (option == 2) {
                    if (optionItems.get(2).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(2).setCode(R.drawable.aestudiar);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setAestudiar(numero);
                        showDurationDialog(option, mode);
                    }
                }
                if (option == 3) {
                    if (optionItems.get(3).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(3).setCode(R.drawable.lavardientes);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setAlaVardientes(numero);
                        showDurationDialog(option, mode);
                    }
                }
                if (option == 4) {
                    if (optionItems.get(4).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(4).setCode(R.drawable.vamonos);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setAcenar(numero);
                        showDurationDialog(option, mode);
                    }
                }
                if (option == 5) {
                    if (optionItems.get(5).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(5).setCode(R.drawable.aducharse);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setAbanarse(numero);
                        showDurationDialog(option, mode);

                    }

                }
                if (option == 6) {
                    if (optionItems.get(6).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(6).setCode(R.drawable.hablar);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setAhablar(numero);
                        showDurationDialog(option, mode);
                    }
                }
                ;
                if (option == 7) {
                    if (optionItems.get(7).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(7).setCode(R.drawable.deporte);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setAjugar(numero);
                        showDurationDialog(option, mode);
                    }
                }
                ;
                if (option == 8) {
                    if (optionItems.get(8).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(8).setCode(R.drawable.prayer);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setPausar(numero);
                        showDurationDialog(option, mode);
                    }

                }
                ;
                if (option == 9) {
                    if (optionItems.get(9).getLevel() == 9)
                        startDefaultDuration();
                    else {
                        optionItems.get(9).setCode(R.drawable.contestame);
                        SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                        int numero = 1;
                        set.setContestame(numero);
                        showDurationDialog(option, mode);
                    }
                }
                ;
                // Stops option-grid taps at positions 0 and 1 from also running the accessory
                // branches below.
                return;
            }
            // Accessory branch: a select stores the flag and opens showDurationDialog, which finds
            // this accessory at level 10 and shows the 60-second confirmation.
            if (option == 0) {
                if (accessoryItems.get(0).getLevel() == 9)
                    startDefaultDuration();
                else {
                    SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                    int numero = 1;
                    set.setApagar(numero);
                    showDurationDialog(option, mode);
                }
            }
            ;
            if (option == 1) {
                if (accessoryItems.get(1).getLevel() == 9)
                    startDefaultDuration();
                else {
                    SettingsStore set = SettingsStore.getInstance(getApplicationContext());
                    int numero = 1;
                    set.setReiniciar(numero);
                    showDurationDialog(option, mode);
                }
            }
        } catch (Exception e) {
        }
    }

    // Returns the 1-based position of the selected item, or 0 if none is selected
    public int buildOptionItems(int opc, boolean editable) {
        // The entry matching opc gets this level (10 when editable, else 9) and the other drawable
        // variant; every non-matching entry is 9.
        int level;
        int mode = 0;
        if (editable) {
            level = 10;
        } else {
            level = 9;
        }
        try {
            SettingsStore set = SettingsStore.getInstance(getApplicationContext());
            optionItems.clear();
            accessoryItems.clear();

            // opc is the stored listen value. Codes 3–10 map to positions 0–7, code 2 to position
            // 8 and code 1 to position 9, and mode returns that position plus one; e.g. opc 5
            // makes the third entry the match and returns 3. A value matching nothing, such as the
            // −1 from onUpdated, leaves mode 0.
            if (opc == 3) {
                optionItems.add(new Elementos(getString(R.string.acomer), R.drawable.acenar, level, 3));
                mode = 1;
            } else {
                optionItems.add(new Elementos(getString(R.string.acomer), R.drawable.acenar2, 9, 3));
            }
            if (opc == 4) {
                optionItems.add(new Elementos(getString(R.string.adormir), R.drawable.adormir, level, 4));
                mode = 2;
            } else {
                optionItems.add(new Elementos(getString(R.string.adormir), R.drawable.adormir2, 9, 4));
            }
            if (opc == 5) {
                optionItems.add(new Elementos(getString(R.string.aestudiar), R.drawable.aestudiar, level, 5));
                mode = 3;
            } else {
                optionItems.add(new Elementos(getString(R.string.aestudiar), R.drawable.aestudiar2, 9, 5));
            }
            if (opc == 6) {
                optionItems.add(new Elementos(getString(R.string.alavarselosdientes), R.drawable.lavardientes, level, 6));
                mode = 4;
            } else {
                optionItems.add(new Elementos(getString(R.string.alavarselosdientes), R.drawable.lavardientes2, 9, 6));
            }
            if (opc == 7) {
                optionItems.add(new Elementos(getString(R.string.vamonos), R.drawable.vamonos, level, 7));
                mode = 5;
            } else {
                optionItems.add(new Elementos(getString(R.string.vamonos), R.drawable.vamonos2, 9, 7));
            }
            if (opc == 8) {
                optionItems.add(new Elementos(getString(R.string.aducharse), R.drawable.aducharse, level, 8));
                mode = 6;
            } else {
                optionItems.add(new Elementos(getString(R.string.aducharse), R.drawable.aducharse2, 9, 8));
            }
            if (opc == 9) {
                optionItems.add(new Elementos(getString(R.string.hablemos), R.drawable.hablar, level, 9));
                mode = 7;
            } else {
                optionItems.add(new Elementos(getString(R.string.hablemos), R.drawable.hablar2, 9, 9));
            }
            if (opc == 10) {
                optionItems.add(new Elementos(getString(R.string.ajugar), R.drawable.deporte, level, 10));
                mode = 8;
            } else {
                optionItems.add(new Elementos(getString(R.string.ajugar), R.drawable.deporte2, 9, 10));
            }

            if (opc == 2) {
                optionItems.add(new Elementos(getString(R.string.pausar), R.drawable.prayer, level, 2));
                mode = 9;
            } else {
                optionItems.add(new Elementos(getString(R.string.pausar), R.drawable.prayer2, 9, 2));
            }
            if (opc == 1) {
                optionItems.add(new Elementos(getString(R.string.contestame), R.drawable.contestame, level, 1));
                mode = 10;
            } else {
                optionItems.add(new Elementos(getString(R.string.contestame), R.drawable.contestame2, 9, 1));
            }
            // Adapters and click listeners are recreated on each call, so callers must use
            // optionsAdapter after this call, not an older reference.
            optionsAdapter = new MenuAdapter(this, optionItems, 3);
            gridOptions.setOnItemClickListener(this);
            gridOptions.setAdapter(optionsAdapter);

            if (opc == 11) {
                // Accessory matches are always created at level 10 whatever editable says, and
                // return 11 or 12, beyond the ten option positions.
                accessoryItems.add(new Elementos(getString(R.string.apagar), R.drawable.apagar, 10, 11));
                mode = 11;
            } else {
                accessoryItems.add(new Elementos(getString(R.string.apagar), R.drawable.apagar, 9, 11));
            }
            if (opc == 12) {
                accessoryItems.add(new Elementos(getString(R.string.reiniciar), R.drawable.restart, 10, 12));
                mode = 12;
            } else {
                accessoryItems.add(new Elementos(getString(R.string.reiniciar), R.drawable.restart, 9, 12));
            }

            accessoriesAdapter = new MenuAdapter(this, accessoryItems, 3);
            gridAccessories.setOnItemClickListener(this);
            gridAccessories.setAdapter(accessoriesAdapter);
            return mode;
        } catch (Exception e) {
            // Any failure while building reports 0, which onUpdated treats as no active entry.
            return 0;
        }
    }

    public void startDefaultDuration() {
        try {
            // The range is only computed and saved inside runIfOnline's execute callback.
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    return false;
                }

                @Override
                public void execute() {
                    final Calendar calInicio = Calendar.getInstance();
                    // Local wall time as yyyyMMddHHmmss; MONTH + 1 because Calendar months start
                    // at 0. The end adds the stored default listen minutes.
                    final String startDate = String.format("%04d%02d%02d%02d%02d%02d",
                            calInicio.get(Calendar.YEAR), calInicio.get(Calendar.MONTH) + 1,
                            calInicio.get(Calendar.DATE), calInicio.get(Calendar.HOUR_OF_DAY),
                            calInicio.get(Calendar.MINUTE), calInicio.get(Calendar.SECOND));
                    calInicio.add(Calendar.MINUTE, SettingsStore.getInstance(getApplicationContext()).getTiempoEscuch());
                    final String endDate = String.format("%04d%02d%02d%02d%02d%02d",
                            calInicio.get(Calendar.YEAR), calInicio.get(Calendar.MONTH) + 1,
                            calInicio.get(Calendar.DATE), calInicio.get(Calendar.HOUR_OF_DAY),
                            calInicio.get(Calendar.MINUTE), calInicio.get(Calendar.SECOND));


                    // Both strings are parsed back in the default zone and reformatted in UTC.
                    // Example in UTC+2 at 14:30:00 with 15 minutes: local "…143000" and "…144500"
                    // are saved as "…123000" and "…124500". A ParseException leaves both dates at
                    // the current instant.
                    DateFormat fechaInicio2 = new SimpleDateFormat("yyyyMMddHHmmss");
                    DateFormat fechaFin2 = new SimpleDateFormat("yyyyMMddHHmmss");

                    Date dateStart = new Date();
                    Date dateEnd = new Date();
                    try {
                        dateStart = fechaFin2.parse(startDate);
                        dateEnd = fechaFin2.parse(endDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    fechaInicio2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formatteStart = fechaInicio2.format(dateStart);
                    String formatteEnd = fechaInicio2.format(dateEnd);
                    // Code 0 marks the default-duration range, unlike the per-entry codes passed
                    // by scheduleTimer.
                    VisitSync.saveRange(PhoneList.SELECTED, formatteStart, formatteEnd, 0);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Same UTC conversion as startDefaultDuration, but the end is now plus interval minutes when
     * type is 0 and now plus 60 seconds for any other type; code is stored with the range. Example
     * type 1 at 10:00:30 local → end 10:01:30.
     */
    public void scheduleTimer(final int type, final int interval, final int code) {
        try {
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    return false;
                }

                @Override
                public void execute() {
                    final Calendar calInicio = Calendar.getInstance();
                    final String startDate = String.format("%04d%02d%02d%02d%02d%02d",
                            calInicio.get(Calendar.YEAR), calInicio.get(Calendar.MONTH) + 1,
                            calInicio.get(Calendar.DATE), calInicio.get(Calendar.HOUR_OF_DAY),
                            calInicio.get(Calendar.MINUTE), calInicio.get(Calendar.SECOND));
                    // Calendar.add carries over into hours, days and months, so 45 minutes from
                    // 23:30 gives 00:15 on the next day.
                    if (type == 0)
                        calInicio.add(Calendar.MINUTE, interval);
                    else calInicio.add(Calendar.SECOND, 60);
                    final String endDate = String.format("%04d%02d%02d%02d%02d%02d",
                            calInicio.get(Calendar.YEAR), calInicio.get(Calendar.MONTH) + 1,
                            calInicio.get(Calendar.DATE), calInicio.get(Calendar.HOUR_OF_DAY),
                            calInicio.get(Calendar.MINUTE), calInicio.get(Calendar.SECOND));

                    DateFormat fechaInicio2 = new SimpleDateFormat("yyyyMMddHHmmss");
                    DateFormat fechaFin2 = new SimpleDateFormat("yyyyMMddHHmmss");

                    Date dateStart = new Date();
                    Date dateEnd = new Date();
                    try {
                        dateStart = fechaFin2.parse(startDate);
                        dateEnd = fechaFin2.parse(endDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    fechaInicio2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formatteStart = fechaInicio2.format(dateStart);
                    String formatteEnd = fechaInicio2.format(dateEnd);
                    VisitSync.saveRange(PhoneList.SELECTED, formatteStart, formatteEnd, code);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Menu items and the save icon are null until onCreateOptionsMenu and onCreate set them; the
     * back handlers and onItemClick read them through these getters.
     */
    public MenuItem getSaveItem() {
        return saveItem;
    }

    public MenuItem getLoadItem() {
        return loadItem;
    }

    /**
     * Sync start callback; a missing notifier (no session) is ignored by the catch.
     */
    @Override
    public void onReady() {
        try {
            notifier.show();
        } catch (Exception e) {
        }
    }

    public MenuItem getTimeItem() {
        return timeItem;
    }

    /**
     * Sync end callback from the registered syncs, distinct from sessionListener.onCompleted.
     */
    @Override
    public void onCompleted() {
        try {
            notifier.dismiss(true);
        } catch (Exception e) {
        }
    }

    public Drawable getSaveIcon() {
        return saveIcon;
    }

    /**
     * GridView only keeps child views for on-screen rows and indexes them from the first visible
     * one. Positions from the first visible up to first + item count − 1 use getChildAt(position −
     * first); e.g. first 0, position 4 → child 4. Positions outside that get a new view from the
     * adapter that is not attached to the grid.
     */
    public View getChildViewAt(final int position, final GridView grid) {
        try {
            final int firstVisiblePosition = grid.getFirstVisiblePosition();
            final int lastVisiblePosition = firstVisiblePosition + grid.getCount() - 1;
            if (position < firstVisiblePosition || position > lastVisiblePosition)
                return grid.getAdapter().getView(position, null, grid);
            return grid.getChildAt(position - firstVisiblePosition);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the screen from stored state: the planner decides whether scheduling is active;
     * otherwise the stored listen range decides which entry is selected and how long the countdown
     * runs.
     */
    @Override
    public void onUpdated() {
        try {
            //load the latest planner
            SettingsStore settings = SettingsStore.getInstance(ListentomeActivity.this);
            // When isPlannerExpired reports true the stored planner cells are loaded; otherwise
            // the grid is loaded with an empty cell list.
            if (PlannerActivity.isPlannerExpired(this)) {
                ArrayList<String> data = settings.getPlannerForGeniora(PhoneList.SELECTED);
                String delimiter = settings.getPlannerForGenioraDelimiter(PhoneList.SELECTED);
                plannerAdapter.loadCells(data, delimiter);
            } else plannerAdapter.loadCells(new ArrayList<String>(), "@");

            int dayIndex = getDayOfWeekIndex();
            int hourIndex = getCurrentHour();

            // While the planner covers this day and hour, no entry is selected (−1 matches
            // nothing), every entry is disabled, the banner shows the scheduler text with no
            // timer, and the stored save flag is cleared.
            if (plannerAdapter.hasListen(dayIndex, hourIndex)) {
                buildOptionItems(-1, false);
                clearSelections(false);
                notificationLayout.setVisibility(View.VISIBLE);
                if (countDownTimer != null)
                    countDownTimer.cancel();
                statusText.setText(getString(R.string.scheduleractive));
                timerText.setVisibility(View.GONE);
                timerText.setText("");
                SettingsStore settings2 = SettingsStore.getInstance(getApplicationContext());
                settings2.setDisqueteHazmeCaso(PhoneList.SELECTED, false);
                if (optionsAdapter != null)
                    optionsAdapter.notifyDataSetChanged();
                if (accessoriesAdapter != null)
                    accessoriesAdapter.notifyDataSetChanged();
            } else {
                timerText.setVisibility(View.VISIBLE);


                // The stored start and end are read as UTC yyyyMMddHHmmss strings; the stored
                // value is the opc code given to buildOptionItems.
                int escuchaVal = settings.getEscuchaVal(PhoneList.SELECTED);
                String finalDate = null;
                finalDate = settings.getEscuchaFin(PhoneList.SELECTED);

                String initialDate = null;
                initialDate = settings.getEscuchaInicio(PhoneList.SELECTED);

                /*Date to UTC*/
                DateFormat fechaInicio2 = new SimpleDateFormat("yyyyMMddHHmmss");
                fechaInicio2.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date dateStart = new Date();
                Date dateEnd = new Date();
                try {
                    // Parsed with the UTC formatter and reformatted with a default-zone one,
                    // turning stored UTC into local wall time; e.g. end "…123000" in UTC+2 becomes
                    // "…143000". A ParseException leaves both at now.
                    dateStart = fechaInicio2.parse(initialDate);
                    dateEnd = fechaInicio2.parse(finalDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                fechaInicio2 = new SimpleDateFormat("yyyyMMddHHmmss");
                String startDate = fechaInicio2.format(dateStart);
                String endDate = fechaInicio2.format(dateEnd);

                /*UTC to local time*/
                final Calendar calInicio = Calendar.getInstance();
                // The current local time is written in the same yyyyMMddHHmmss layout. ahora and
                // cal2 are then both rebuilt field by field from such strings, the 1-based month
                // digits turned back into Calendar's 0-based month.
                String fechaConvertida = String.format("%04d%02d%02d%02d%02d%02d",
                        calInicio.get(Calendar.YEAR), calInicio.get(Calendar.MONTH) + 1,
                        calInicio.get(Calendar.DATE), calInicio.get(Calendar.HOUR_OF_DAY),
                        calInicio.get(Calendar.MINUTE), calInicio.get(Calendar.SECOND));
                // Rebuilt from the string at whole-second precision, so the comparison with cal2
                // uses the same resolution as the stored end.
                Calendar ahora = Calendar.getInstance();
                ahora.set(Calendar.YEAR, Integer.parseInt(fechaConvertida.substring(0, 4)));
                ahora.set(Calendar.MONTH, Integer.parseInt(fechaConvertida.substring(4, 6)) - 1);
                ahora.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fechaConvertida.substring(6, 8)));
                ahora.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fechaConvertida.substring(8, 10)));
                ahora.set(Calendar.MINUTE, Integer.parseInt(fechaConvertida.substring(10, 12)));
                ahora.set(Calendar.SECOND, Integer.parseInt(fechaConvertida.substring(12, 14)));


                Calendar cal2 = Calendar.getInstance();
                cal2.set(Calendar.YEAR, Integer.parseInt(endDate.substring(0, 4)));
                cal2.set(Calendar.MONTH, Integer.parseInt(endDate.substring(4, 6)) - 1);
                cal2.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDate.substring(6, 8)));
                cal2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endDate.substring(8, 10)));
                cal2.set(Calendar.MINUTE, Integer.parseInt(endDate.substring(10, 12)));
                cal2.set(Calendar.SECOND, Integer.parseInt(endDate.substring(12, 14)));


                Date now = ahora.getTime();
                Date end = cal2.getTime();

                // Milliseconds until the end; e.g. end 14:30:00 and now 14:20:15 → 585000. A past
                // end selects nothing and builds entries unselected; at exactly 0 the stored code
                // still matches but its entry is built at 9.
                long remainingMs = end.getTime() - now.getTime();
                if (remainingMs < 0) escuchaVal = -1;
                // Entries are editable (matched entry at 10) only while time remains.
                int mode2 = buildOptionItems(escuchaVal, remainingMs > 0);

                if (remainingMs > 0) {
                    clearSelections(true);
                    try {
                        // mode2 is 1-based for the option grid, so mode2 − 1 is the list index;
                        // accessory codes 11 and 12 fall outside the ten options and the exception
                        // is swallowed, leaving the level 10 set by buildOptionItems.
                        optionItems.get(mode2 - 1).setLevel(10);
                    } catch (Exception e) {
                    }
                }

                // Hides the banner and stops any countdown when the range has passed or no entry
                // matched the stored code.
                if (remainingMs < 0 || mode2 <= 0) {
                    notificationLayout.setVisibility(View.GONE);
                    if (countDownTimer != null)
                        countDownTimer.cancel();

                } else {
                    notificationLayout.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.quedanXmin));

                    if (countDownTimer != null)
                        countDownTimer.cancel();

                    // Ticks once per second for the whole remaining time, replacing the timer
                    // cancelled just above.
                    countDownTimer = new CountDownTimer(remainingMs, 1000) {

                        // At the end every selected entry in both grids is demoted to 9 and its
                        // view deactivated, and the banner is hidden, without waiting for the next
                        // onUpdated.
                        public void onFinish() {
                            try {
                                notificationLayout.setVisibility(View.GONE);
                                for (int i = 0; i < optionItems.size(); i++) {
                                    if (optionItems.get(i).getLevel() == 10) {
                                        optionItems.get(i).setLevel(9);
                                        try {
                                            View child = getChildViewAt(i, gridOptions);
                                            child.setActivated(false);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                for (int i = 0; i < accessoryItems.size(); i++) {
                                    if (accessoryItems.get(i).getLevel() == 10) {
                                        accessoryItems.get(i).setLevel(9);
                                        try {
                                            View child = getChildViewAt(i, gridAccessories);
                                            child.setActivated(false);
                                        } catch (Exception e) {
                                        }
                                        countDownTimer.cancel();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        public void onTick(long millisUntilFinished) {
                            try {
                                // Splits the remaining time; e.g. 3725000 ms → 3725 s → 62 min 5 s
                                // → 1 h 2 min → "01:02:05". Under an hour shows "MM:SS", under a
                                // minute "SS".
                                long seconds = millisUntilFinished / 1000;

                                long minutes = (seconds / 60);
                                seconds = seconds % 60;

                                long hours = (minutes / 60);
                                minutes = minutes % 60;

                                String time;
                                // Any remainder above 23 whole hours is shown with the no-limit
                                // text instead of a clock.
                                if (hours > 23)
                                    time = getString(R.string.notimelimit);
                                else if (hours > 0)
                                    time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                                else if (minutes > 0) time = String.format("%02d:%02d", minutes, seconds);
                                else time = String.format("%02d", seconds);

                                timerText.setText(time);
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                }
                if (optionsAdapter != null)
                    optionsAdapter.notifyDataSetChanged();
                if (accessoriesAdapter != null)
                    accessoriesAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
        // Runs even when the rebuild above threw, so the loading indicator is always dismissed
        // after an update.
        try {
            notifier.dismiss(true);
        } catch (Exception e) {
        }
    }

    public void setSaveItem(MenuItem saveItem) {
        this.saveItem = saveItem;
    }

    public void setLoadItem(MenuItem loadItem) {
        this.loadItem = loadItem;
    }

    public void setTimeItem(MenuItem timeItem) {
        this.timeItem = timeItem;
    }

    /**
     * Every finish path, including back and up navigation, slides the screen out to the right.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void setSaveIcon(Drawable saveIcon) {
        this.saveIcon = saveIcon;
    }

    @Override
    public void onBackPressed() {
        // Reads the save item, so onCreateOptionsMenu must have run before back is pressed; an
        // exception from a null item would propagate here.
        super.onBackPressed();
        boolean isActive = getSaveItem().isEnabled();
        finish();
    }

    @Override
    public void onCanceled() {
        try {
            notifier.dismiss(true);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // A null session means nothing below is built, and the later callbacks only survive
        // through their catch blocks.
        session = ServiceManager.getInstanceOrRedirect(this);
        // Created before the session check so onResume and onPause always have a dialog to show or
        // dismiss.
        permissionHelper = new WaitDialog(this, this);

        if (session != null) {
            try {
                setContentView(R.layout.activity_hazme_caso);
                baseView = findViewById(R.id.baseLayout);

                //loading indicator
                notifier = new LoadingIndicator(this, this);

                //renew header
                headerView = UiHelper.setupToolbar(null, this, getString(R.string.listentome), headerListener);
                // Needs headerView from setupToolbar on the line above.
                refreshNotificationState();
            } catch (Exception e) {
                Log.d("ListentomeActivity", Log.getStackTraceString(e));
            }
            setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
            notificationLayout = (LinearLayout) findViewById(R.id.layNotification);
            statusText = (TextView) findViewById(R.id.leftNotification);
            timerText = (TextView) findViewById(R.id.rightNotification);

            gridOptions = (GridView) findViewById(R.id.listaOpc);
            gridAccessories = (GridView) findViewById(R.id.listaAcc);

            // The lists start empty; onUpdated fills them through buildOptionItems after onResume
            // posts refreshTask.
            optionItems = new ArrayList<Elementos>();
            accessoryItems = new ArrayList<Elementos>();
            plannerAdapter = new PlannerGrid(this, PhoneList.SELECTED);
            final SettingsStore set = SettingsStore.getInstance(this);
            try {
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        // The indicator is shown before the three syncs are registered with the
                        // flag true; their callbacks later dismiss it.
                        notifier.show();

                        VisitSync.start(ListentomeActivity.this, PhoneList.SELECTED, true, ListentomeActivity.this);
                        SyncManager.register(ListentomeActivity.this, PhoneList.SELECTED, true, ListentomeActivity.this);
                        PlannerSync.register(ListentomeActivity.this, PhoneList.SELECTED, true, ListentomeActivity.this);
                    }
                });
            } catch (Exception e) {
                Log.d("Genio", Log.getStackTraceString(e));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hazmecaso, menu);

        // These items back the getters used by onItemClick and the back handlers; all three are
        // hidden here.
        setLoadItem(menu.findItem(R.id.mnuCargar));
        setTimeItem(menu.findItem(R.id.mnuTime));
        setSaveItem(menu.findItem(R.id.mnuGuardar));


        getLoadItem().setVisible(false);
        getTimeItem().setVisible(false);
        getSaveItem().setVisible(false);

        SettingsStore set = SettingsStore.getInstance(this);
        boolean isActive = set.isDisqueteHazmeCaso(PhoneList.SELECTED);

        // The stored save flag for the selected phone enables the save item and gives it the save
        // icon; onUpdated clears this flag while the planner is active.
        if (isActive) {
            getSaveItem().setIcon(getSaveIcon());
            getSaveItem().setEnabled(true);

        }
        // A default listen time of 0 shows a clock icon; 5, 10, 15 and 30 become titles like
        // "15min", 60 becomes "1h", 120 "2h". Any other value leaves the icon removed and the
        // title as inflated.
        if (SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch() == 0) {
            getTimeItem().setIcon(R.drawable.ic_query_builder_black_24dp);

        } else {
            getTimeItem().setIcon(null);
            if (SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch() == 5)
                getTimeItem().setTitle(String.format("%smin", SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch()));
            else if (SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch() == 10)
                getTimeItem().setTitle(String.format("%smin", SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch()));
            else if (SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch() == 15)
                getTimeItem().setTitle(String.format("%smin", SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch()));
            else if (SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch() == 30)
                getTimeItem().setTitle(String.format("%smin", SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch()));
            else if (SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch() == 60)
                getTimeItem().setTitle("1h");
            else if (SettingsStore.getInstance(ListentomeActivity.this).getTiempoEscuch() == 120)
                getTimeItem().setTitle("2h");
            else return true;

        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registrations made in onCreate's online callback.
        super.onDestroy();
        try {
            notifier.dismiss(true);
            VisitSync.stop(this);
            SyncManager.unregister(this);
            PlannerSync.unregister(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        try {
            // Only enabled tiles react; clearSelections(false) disables the entries while the
            // planner is active.
            if (view.isEnabled()) {
                if (parent == gridOptions) {
                    // Selecting one tile first clears any selected tile in both grids, so at most
                    // one entry across the two grids is at level 10.
                    if (!view.isActivated()) {
                        //clear selection
                        for (int index = 0; index < optionItems.size(); index++) {
                            if (optionItems.get(index).getLevel() == 10) {
                                optionItems.get(index).setLevel(9);
                                try {
                                    View child = getChildViewAt(index, gridOptions);
                                    child.setActivated(false);
                                } catch (Exception e) {
                                }
                            }
                        }
                        for (int index = 0; index < accessoryItems.size(); index++) {
                            if (accessoryItems.get(index).getLevel() == 10) {
                                accessoryItems.get(index).setLevel(9);
                                try {
                                    View child = getChildViewAt(index, gridAccessories);
                                    child.setActivated(false);
                                } catch (Exception e) {
                                }
                            }
                        }


                        //select option
                        view.setActivated(true);
                        optionItems.get(position).setLevel(10);
                    } else {//deseleccionar la opcion
                        // Deselecting hides and disables the save item when the load item is
                        // hidden; otherwise the save item is re-enabled with its icon.
                        view.setActivated(false);
                        optionItems.get(position).setLevel(9);
                        if (getLoadItem().isVisible() == false) {
                            Drawable saveicon = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                            getSaveItem().setEnabled(false);
                            getSaveItem().setVisible(false);
                        } else {
                            getSaveItem().setIcon(getSaveIcon());
                            getSaveItem().setEnabled(true);
                        }

                    }
                    // Runs after the level change, which handleOptionClick relies on to tell a
                    // select (10) from a deselect (9).
                    handleOptionClick(position, optionItems.get(position).mode, 0);
                } else if (parent == gridAccessories) {
                    // Same single-selection rule as the option grid, applied from the accessory
                    // side.
                    if (!view.isActivated()) {
                        //clear selection
                        for (int index = 0; index < accessoryItems.size(); index++) {
                            if (accessoryItems.get(index).getLevel() == 10) {
                                accessoryItems.get(index).setLevel(9);
                                try {
                                    View child = getChildViewAt(index, gridAccessories);
                                    child.setActivated(false);
                                } catch (Exception e) {
                                }
                            }
                        }
                        for (int index = 0; index < optionItems.size(); index++) {
                            if (optionItems.get(index).getLevel() == 10) {
                                optionItems.get(index).setLevel(9);
                                try {
                                    View child = getChildViewAt(index, gridOptions);
                                    child.setActivated(false);
                                } catch (Exception e) {
                                }
                            }
                        }

                        //select option
                        view.setActivated(true);
                        accessoryItems.get(position).setLevel(10);
                    } else {//deseleccionar la opcion
                        view.setActivated(false);
                        accessoryItems.get(position).setLevel(9);
                        if (getLoadItem().isVisible() == false) {
                            Drawable saveicon = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                            getSaveItem().setEnabled(false);
                            getSaveItem().setVisible(false);
                        } else {
                            getSaveItem().setIcon(getSaveIcon());
                            getSaveItem().setEnabled(true);
                        }
                    }
                    // Type 1 sends the position to the accessory branch of handleOptionClick.
                    handleOptionClick(position, accessoryItems.get(position).mode, 1);
                }
                // Any tap on an enabled tile removes the time item's icon.
                getTimeItem().setIcon(null);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Drops a pending refresh so onUpdated cannot run after the screen is paused.
            handler.removeCallbacks(refreshTask);
        } catch (Exception e) {
        }
        try {
            if (countDownTimer != null) {
                // The timer is cancelled and dropped; onResume rebuilds it through refreshTask.
                countDownTimer.cancel();
                countDownTimer = null;
            }
        } catch (Exception e) {
        }
        try {
            // resumed is cleared before the dialog is dismissed so a late onChanged cannot show it
            // again.
            resumed = false;
            permissionHelper.dismiss(true);
            session.removeListener(sessionListener);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Each resume re-reads the stored state, since onPause discarded the countdown.
            handler.post(refreshTask);
        } catch (Exception e) {
        }
        try {
            resumed = true;
            UiHelper.onActivityResumed(this);
            // An offline device sees the wait dialog at once, before any session callback arrives.
            if (!NetworkReceiver.isOnline(this))
                permissionHelper.show();
            session.addListener(sessionListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed2() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        boolean isActive = getSaveItem().isEnabled();
        finish();
        return true;
    }
}
