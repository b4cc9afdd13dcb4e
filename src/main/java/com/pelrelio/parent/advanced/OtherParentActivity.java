/*
 * Shows the parents linked to the selected child phone (PhoneList.SELECTED) and lets an admin edit
 * a parent's permission bits, unlink a parent, or step down as admin. Rows come from the local
 * ParentList through reloadParents; syncParents fetches a fresh list through ParentSyncCallback
 * and SyncResult, then reloads or closes the screen. Pending link and unlink requests arrive as
 * intent extras or through a 5-second poll on mHandler, which runs between onResume and onPause.
 * The flags showingPermiss and usingOtherParent stop a second permission dialog or a second unlink
 * from starting, and the field permissions holds the bit set being edited. Each network step hands
 * off to the next through a small callback object.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.familychat.model.ParentAction;
import com.pelrelio.genio.R;
import com.pelrelio.sync.ParentData;

import app.adapter.OtherParentAdapter;

import app.chat.ChatNotifier;
import app.chat.ChatSync;
import app.chat.ImageUploadCallback;
import app.chat.PhotoCache;

import app.common.SettingsStore;

import app.help.HelpDialog;

import app.sync.AuthManager;
import app.sync.DeviceApi;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.ParentList;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SettingSync;
import app.sync.SyncCallback;
import app.sync.SyncUtils;

import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.ConfirmDialog;
import app.ui.ConfirmListener;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import java.util.ArrayList;
import app.ui.ActionCallback;
import app.ui.PinDialog;

public class OtherParentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BackListener {
    /**
     * Pull-to-refresh spinner; every sync outcome in ParentSyncCallback and SyncResult turns it
     * off.
     */
    SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private OtherParentAdapter adapter;
    /**
     * Row models for the list. The adapter is built on this same list, so reloadParents refills it
     * in place instead of replacing it.
     */
    private ArrayList<AdvancedOtherParentOptions> options;
    /**
     * Null when ServiceManager.getInstanceOrRedirect gives no instance; onCreate then skips all
     * view setup.
     */
    private ServiceManager parentSession = null;
    private View emptyView = null;
    /**
     * Loading indicator shown during network calls; success paths leave it up until the following
     * sync dismisses it.
     */
    LoadingIndicator waitDialog = null;
    private MenuItem activateMnu = null;
    private MenuItem updateMnu = null;
    /**
     * Shown when the session listener reports no session or the device is offline; it is only
     * toggled while the activity is resumed.
     */
    private WaitDialog dialog = null;
    private boolean resumed = false;
    /**
     * Whether the current user's own entry has admin == 1; set by reloadParents, it gates
     * long-press actions and decides whether SyncResult closes the screen.
     */
    boolean isAdmin = false;
    /**
     * True while a permission dialog is open; every close path and the exception handler in
     * buildPermissionsDialog reset it so the next request can open.
     */
    boolean showingPermiss = false;
    /**
     * True while an unlink is in progress, so the poll and onNewIntent cannot start a second one.
     */
    private boolean usingOtherParent = false;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, so mUpdate runs on
     * the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * True when some admin other than the current user exists; only then may the user leave the
     * admin role from a long press.
     */
    private boolean hasAdmins = false;
    private TextView title;
    /**
     * Registered in onResume and removed in onPause, so these callbacks only arrive while the
     * screen is in the foreground.
     */
    SyncCallback sessionListener = new SyncCallback() {
        @Override
        public void onChanged(boolean hasSession) {
            try {
                if (dialog != null && resumed) {
                    if (!hasSession) {
                        dialog.show();
                    } else {
                        dialog.dismiss(true);
                    }
                }
            } catch (Exception e2) {
            }
        }

        // When the session completes, the app restarts at the launcher and this task is removed.
        @Override
        public void onCompleted() {
            try {
                if (parentSession != null) {
                    parentSession.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception e2) {
            }
        }

        // Redraws the toolbar status, the latest cached notification, the menu icon and the rows,
        // all from locally stored data.
        @Override
        public void onFailed() {
            try {
                updateActivationMenu();
                NotificationCache nc = new NotificationCache(OtherParentActivity.this, PhoneList.SELECTED);
                nc.showLatest(OtherParentActivity.this);
                updateMenuIcon();
                reloadParents();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Toolbar callbacks for the info and help buttons.
     */
    UiHelper.ToolbarListener menuListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                HelpDialog hd = new HelpDialog(OtherParentActivity.this, 32768);
                if (hd.shouldShow()) {
                    hd.show();
                }
            } catch (Exception e2) {
            }
        }

        @Override
        public void onHelpClick() {
            try {
                HighlightLayout.HighlightListener hl = new HighlightLayout.HighlightListener() {
                };
                UiHelper.showHelp(OtherParentActivity.this, 64, R.array.help_otherparent, hl);
            } catch (Exception e2) {
            }
        }
    };
    /**
     * Registered in onCreate and removed in onDestroy; redraws the rows whenever a cached photo
     * changes.
     */
    PhotoCache.CacheListener adapterListener = new PhotoCache.CacheListener() {
        @Override
        public void onCacheUpdated(String phoneNumber) {
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e2) {
            }
        }
    };
    /**
     * Polls for pending requests, then reposts itself after 5 seconds. An exception before the
     * repost stops polling until schedulePoll runs again in onResume.
     */
    private Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            try {
                SettingsStore fh = SettingsStore.getInstance(OtherParentActivity.this);
                String parentApproval = fh.getPlinkPending();
                ParentAction pi = ParentAction.fromJson(parentApproval);
                // A parsed pending link request opens the dialog as a new request with no bits
                // set, unless a dialog is already open.
                if (pi != null && !showingPermiss) {
                    openPermissionsDialog(pi, 0, true, null, 0);
                }
                String unlinkData = fh.getPunlinkPending();
                ParentAction pu = ParentAction.fromJson(unlinkData);
                // A parsed pending unlink request runs only when no unlink is already in progress.
                if (pu != null && !usingOtherParent) {
                    unlinkParent(pu);
                }

                mHandler.postDelayed(mUpdate, 5 * 1000);
            } catch (Exception e2) {
            }
        }
    };
    /**
     * Bit set edited by the checkbox handler and read by PermissionSaveFlow when the user saves.
     */
    int permissions = 0;

    /**
     * Rebuilds the rows from the locally stored parent list for the selected phone and updates
     * isAdmin and hasAdmins along the way. Admin rows get the administrator label and the value 5;
     * every other row gets 6. The last argument is the row's position in pl.
     */
    final void reloadParents() {
        try {
            String email = AuthManager.getUserEmail();
            ParentList ps = new ParentList(this, PhoneList.SELECTED);
            ArrayList<ParentData> pl = ps.getList();
            String col = "";
            isAdmin = ps.getParent().admin == 1;
            // Reset before the loop, because the flag is only ever set to true inside it.
            hasAdmins = false;
            options.clear();
            int i = 0;
            for (ParentData p : pl) {
                col = "";
                int c = 6;
                if (p.admin == 1) {
                    col = getResources().getString(R.string.administratorparent);
                    c = 5;
                }
                String name = p.name;
                // A parent with a blank name is shown by email.
                if (name.equals("")) {
                    name = p.email;
                }
                options.add(new AdvancedOtherParentOptions(p.uid, name, col, R.drawable.ic_guardians, c, i));
                // The current user is excluded by comparing each uid with the signed-in email, so
                // hasAdmins means some other admin exists.
                if (p.admin == 1 && !p.uid.equals(email)) {
                    hasAdmins = true;
                }
                i++;
            }
            adapter.notifyDataSetInvalidated();
        } catch (Exception e2) {
        }
    }

    /**
     * Removes any queued poll before posting a new one, so repeated onResume calls never run two
     * polls side by side.
     */
    private void schedulePoll() {
        try {
            mHandler.removeCallbacks(mUpdate);
            mHandler.postDelayed(mUpdate, 5 * 1000);
        } catch (Exception e2) {
        }
    }

    /**
     * Accepts a new link request by validating the device with the action's actor, target and
     * detail. Success calls c.execute and failure calls c.isSkipped, so the caller's LoginCallback
     * sees the outcome.
     */
    final void savePermissions(final ParentAction p, int permissions, final LoginCallback c) {
        try {
            int perm = permissions;
            // any set that grants admin is sent as the plain admin flag
            if (ParentList.allowAdmin(perm)) {
                perm = 1;
            }
            DeviceApi.ActionCallback isaved = new DeviceApi.ActionCallback() {
                @Override
                public void onSuccess() {
                    try {
                        if (c != null) {
                            c.execute();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure() {
                    try {
                        if (c != null) {
                            c.isSkipped();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            DeviceApi.validateDevice(this, p.getActor(), p.getTarget(), p.getDetail(), perm, isaved);
        } catch (Exception e) {
        }
    }

    /**
     * Saves an edited parent's permissions, asking first only when the admin grant differs from
     * originalPermissions, the snapshot taken when the dialog opened. Granting admin asks "be
     * admin" and then saves the plain value 1. Removing admin from one's own entry, where the
     * signed-in email equals p.getDetail(), asks "leave admin". Any other change saves directly.
     * Cancelling calls c.isSkipped.
     */
    final void confirmAndSetPermissions(final ParentAction p, int permissions, final LoginCallback c) {
        try {
            boolean allowAdmin = ParentList.allowAdmin(permissions);
            // originalPermissions belongs to the dialog opened last, since buildPermissionsDialog
            // overwrites it each time.
            boolean oldAdmin = ParentList.allowAdmin(originalPermissions);

            boolean needConfirm = allowAdmin != oldAdmin;
            if (needConfirm) {
                if (allowAdmin) {
                    ConfirmListener iconfirm = new ConfirmListener() {
                        @Override
                        public void onCancel() {
                            if (c != null) {
                                c.isSkipped();
                            }
                        }

                        @Override
                        public void onConfirm() {
                            saveParent(p, 1, c);
                        }
                    };

                    ConfirmDialog confirm = new ConfirmDialog(this);
                    confirm.show(getResources().getString(R.string.areyousurebeadmin), iconfirm);

                } else {
                    String email = AuthManager.getUserEmail();
                    if (email.equals(p.getDetail())) {
                        ConfirmListener iconfirm = new ConfirmListener() {
                            @Override
                            public void onCancel() {
                                if (c != null) {
                                    c.isSkipped();
                                }
                            }

                            @Override
                            public void onConfirm() {
                                saveParent(p, permissions, c);
                            }
                        };

                        ConfirmDialog confirm = new ConfirmDialog(this);
                        confirm.show(getResources().getString(R.string.areyousureleaveadmin), iconfirm);

                    } else {
                        saveParent(p, permissions, c);
                    }
                }
            } else {
                saveParent(p, permissions, c);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Shows the loader and sends the new value through changeAdmin, using the child uid stored for
     * the action's target. On failure the loader is dismissed here; on success it stays up while
     * c.execute runs, for example through the sync started by PermissionDenyResult.
     */
    private void saveParent(final ParentAction p, int permissions, final LoginCallback c) {
        waitDialog.show();
        String myUid = SettingsStore.getInstance(OtherParentActivity.this).getHijoUid(p.getTarget());
        DeviceApi.ActionCallback isaved = new DeviceApi.ActionCallback() {
            @Override
            public void onSuccess() {
                try {
                    if (c != null) {
                        c.execute();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure() {
                try {
                    waitDialog.dismiss(true);
                    if (c != null) {
                        c.isSkipped();
                    }
                } catch (Exception e) {
                }
            }
        };

        DeviceApi.changeAdmin(OtherParentActivity.this, PhoneList.SELECTED, myUid, p.getDetail(), permissions, isaved);
    }

    /**
     * Handles a pending unlink in two stages: an online check, then deletion of the chat room
     * through removeParent. usingOtherParent stays true from the start until any failure or the
     * final success. Success syncs the list, clears the stored pending unlink so the poll does not
     * run it again, and cancels notification -10001, the same id onNewIntent routes here.
     */
    private void unlinkParent(final ParentAction p) {
        try {
            if (!usingOtherParent) {
                usingOtherParent = true;
                LoginCallback c = new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        // Clears the flag when runIfOnline reports the work as skipped, so a later
                        // poll can retry.
                        usingOtherParent = false;
                        return false;
                    }

                    @Override
                    public void execute() {
                        try {
                            waitDialog.show();
                            LoginCallback c = new LoginCallback() {
                                @Override
                                public boolean isSkipped() {
                                    try {
                                        usingOtherParent = false;
                                        waitDialog.dismiss(true);
                                    } catch (Exception e) {
                                    }
                                    return false;
                                }

                                @Override
                                public void execute() {
                                    usingOtherParent = false;
                                    syncParents();
                                    SettingsStore.getInstance(OtherParentActivity.this).setPunlinkPending("");
                                    ChatNotifier nm = ChatNotifier.getActiveInstance(OtherParentActivity.this);
                                    if (nm != null) nm.cancelNotification(-10001);
                                }
                            };
                            removeParent(p.getActor(), p.getDetail(), c);
                        } catch (Exception e) {
                            usingOtherParent = false;
                        }
                    }
                };
                SyncUtils.runIfOnline(this, c);
            }
        } catch (Exception e2) {
            usingOtherParent = false;
        }
    }

    /**
     * Single entry point for the dialog, used by the poll, onNewIntent and row clicks.
     */
    private void openPermissionsDialog(ParentAction pi, int currentPermissions, boolean isNew, AdvancedOtherParentOptions p, int position) {
        buildPermissionsDialog(pi, currentPermissions, isNew, p, position);
    }

    /**
     * Snapshot of the bits when the dialog opened; confirmAndSetPermissions compares against it to
     * detect an admin change.
     */
    private int originalPermissions = 0;

    /**
     * Builds and shows the permission dialog for one parent action, or returns at once if one is
     * already open. The ten checkboxes map to permission bits through their tags. Clicks toggle
     * bits in the permissions field, and the OK button passes control to PermissionButtonListener,
     * which saves. isNew marks a link request, where Cancel also deletes the chat room; otherwise
     * the dialog edits an existing parent.
     */
    private void buildPermissionsDialog(final ParentAction p, int currentPermissions, boolean isNew, AdvancedOtherParentOptions option, int position) {
        try {
            if (showingPermiss) {
                return;
            }
            showingPermiss = true;
            // Both the working set and the snapshot start from the same value, so an unchanged
            // save never asks for confirmation.
            permissions = currentPermissions;
            originalPermissions = currentPermissions;
            final Dialog d2 = new Dialog(this);
            try {
                d2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception ex) {
                Log.d("OtherParentActivity", Log.getStackTraceString(ex));
            }
            d2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so only OK or Cancel closes it, and both paths clear showingPermiss.
            d2.setCancelable(false);
            d2.setContentView(R.layout.dialogo_permisos);

            TextView text = (TextView) d2.findViewById(R.id.txtMsg3);
            SettingsStore fh = SettingsStore.getInstance(OtherParentActivity.this);
            String confInfo = p.getAction();
            // Message ends with the child's name for the stored number, followed by the action
            // text in parentheses.
            String snum = fh.getSNumberHijo();
            String hijo = fh.getHijoNombre(snum);
            hijo += " (" + confInfo + ")";
            if (isNew) {
                text.setText(getString(R.string.requestlinkotherparents) + '\n' + hijo);
            } else {
                text.setText(getString(R.string.permsparents) + '\n' + hijo);
            }

            Button bOk = (Button) d2.findViewById(R.id.btnOk);
            ButtonLabels.setOkButton(this, bOk);
            Button bCancel = (Button) d2.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(this, bCancel);
            View deleteButton = d2.findViewById(R.id.btnDelete);
            if (deleteButton != null) {
                deleteButton.setVisibility(View.INVISIBLE);
            }

            // Finds the ten rows and checkboxes by the generated resource names lay0..lay9 and
            // chPerms0..chPerms9.
            LinearLayout[] tvLayout = new LinearLayout[10];
            CheckedTextView[] cbGlobalperm = new CheckedTextView[10];
            for (int i = 0; i < cbGlobalperm.length; ++i) {
                String style = "lay" + i;
                tvLayout[i] = (LinearLayout) d2.findViewById(HighlightLayout.getViewId(this, style));
                style = "chPerms" + i;
                cbGlobalperm[i] = (CheckedTextView) d2.findViewById(HighlightLayout.getViewId(this, style));
            }

            // permission bit represented by each checkbox
            cbGlobalperm[0].setTag(1);
            // Screen order differs from bit order; for example, the sixth box (index 5) carries
            // bit 4 while the third carries 8.
            cbGlobalperm[1].setTag(2);
            cbGlobalperm[2].setTag(8);
            cbGlobalperm[3].setTag(16);
            cbGlobalperm[4].setTag(32);
            cbGlobalperm[5].setTag(4);
            cbGlobalperm[6].setTag(64);
            cbGlobalperm[7].setTag(128);
            cbGlobalperm[8].setTag(256);
            cbGlobalperm[9].setTag(32768);

            // Local value that hides the field: it tells whether the edited parent holds bit 1,
            // not whether the current user is admin.
            boolean isAdmin = ParentList.isAllow(currentPermissions, 1);
            String myUid = AuthManager.getUserEmail();
            ParentList ps = new ParentList(this, PhoneList.SELECTED);
            ArrayList<ParentData> pl = ps.getList();
            // Counts admins other than the current user; zero means the user is the only admin.
            int numAdmin = 0;
            for (ParentData parentData : pl) {
                if (!parentData.uid.equals(myUid) && parentData.admin == 1) {
                    ++numAdmin;
                }
            }
            // True when the user is editing their own entry and no other admin exists.
            boolean isLast = (myUid.equals(p.getDetail())) && numAdmin == 0;

            // read-only for another admin, for the last admin, and for one's own admin entry
            boolean disabled = !isNew && ((isAdmin && !myUid.equals(p.getDetail())) || isLast);
            // Also locks one's own entry whenever it holds bit 1, even for a new request.
            if (!disabled) {
                disabled = ParentList.isAllow(currentPermissions, 1) && myUid.equals(p.getDetail());
            }
            if (disabled) {
                // A read-only dialog keeps only OK, which then just closes it.
                bCancel.setVisibility(View.GONE);
            }

            updateCheckboxes(tvLayout, cbGlobalperm, currentPermissions, disabled);
            bOk.setOnClickListener(new PermissionButtonListener(this, disabled, d2, isNew, p));
            bCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Rejecting a new request deletes its chat room first. Only on success does it
                    // clear the stored pending link, cancel notification -10000 and close; on
                    // failure the dialog stays open with showingPermiss still true.
                    if (isNew) {
                        removeParent(p.getActor(), p.getDetail(), new LoginCallback() {
                            @Override
                            public boolean isSkipped() {
                                return false;
                            }

                            @Override
                            public void execute() {
                                showingPermiss = false;
                                SettingsStore.getInstance(OtherParentActivity.this).setPlinkPending("");
                                ChatNotifier nm = ChatNotifier.getActiveInstance(OtherParentActivity.this);
                                if (nm != null) nm.cancelNotification(-10000);
                                d2.dismiss();
                            }
                        });
                    } else {
                        showingPermiss = false;
                        d2.dismiss();
                    }
                }
            });
            final boolean fdisabled = disabled;
            // Toggles the clicked box's tag bit: an unchecked box is allowed, a checked one
            // denied. All boxes are then redrawn from the new set through ParentList.canAllow.
            View.OnClickListener clickPermiss = new View.OnClickListener() {
                public void onClick(View v) {
                    if (!fdisabled) {
                        int tag = (Integer) v.getTag();
                        if (!((CheckedTextView) v).isChecked()) {
                            permissions = ParentList.allowRol(permissions, tag);
                        } else {
                            permissions = ParentList.deniedRol(permissions, tag);
                        }
                        updateCheckboxes(tvLayout, cbGlobalperm, permissions, fdisabled);
                    }
                }
            };

            // Looks up the same ten views again and attaches the click handler. findViewById
            // returns the same view objects, so the tags set above are still on them.
            for (int i = 0; i < cbGlobalperm.length; ++i) {
                String style = "lay" + i;
                tvLayout[i] = (LinearLayout) d2.findViewById(HighlightLayout.getViewId(this, style));
                style = "chPerms" + i;
                cbGlobalperm[i] = (CheckedTextView) d2.findViewById(HighlightLayout.getViewId(this, style));
                cbGlobalperm[i].setOnClickListener(clickPermiss);
            }

            d2.show();
        } catch (Exception e) {
            // Resetting the flag here keeps a failed build from blocking every later dialog.
            showingPermiss = false;
        }
    }

    /**
     * Deletes the chat room for the given pair and forwards the result: success goes to
     * co.execute, failure to co.isSkipped.
     */
    private void removeParent(final String email, final String myUid, final LoginCallback co) {
        try {
            ImageUploadCallback c = new ImageUploadCallback() {
                @Override
                public void onSuccess() {
                    if (co != null) {
                        co.execute();
                    }
                }

                @Override
                public boolean onFailure() {
                    if (co != null) {
                        co.isSkipped();
                    }
                    return false;
                }
            };

            ChatSync.deleteRoom(email, myUid, c);
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the parent list from the server when online; ParentSyncCallback and SyncResult
     * carry the rest of the flow.
     */
    final void syncParents() {
        SyncUtils.runIfOnline(this, new ParentSyncCallback(this));
    }

    /**
     * Puts the child's name and connected state for the selected phone into the toolbar title.
     */
    private void updateActivationMenu() {
        try {
            SettingsStore ss = SettingsStore.getInstance(OtherParentActivity.this);
            String hijo = ss.getHijoNombre(PhoneList.SELECTED);
            boolean activo = ss.isConectado(PhoneList.SELECTED);

            UiHelper.showChildStatus(OtherParentActivity.this, title, hijo, activo);
        } catch (Exception e2) {
        }
    }

    /**
     * Sets each box from the whole bit set, through ParentList.canAllow with that box's tag.
     */
    private void updateCheckboxes(LinearLayout[] layouts, final CheckedTextView[] cbPermissions, int permissions, boolean readonly) {
        for (int i = 0; i < cbPermissions.length; ++i) {
            final int psrole = (Integer) cbPermissions[i].getTag();
            boolean allow = ParentList.canAllow(permissions, psrole);
            cbPermissions[i].setChecked(allow);
        }
    }

    /**
     * activateMnu is null until onCreateOptionsMenu runs; before that this does nothing.
     */
    private void updateMenuIcon() {
        SettingsStore fh = SettingsStore.getInstance(OtherParentActivity.this);
        boolean activated = fh.isLinkEnabled(PhoneList.SELECTED);
        if (activateMnu != null) {
            if (activated) {
                activateMnu.setIcon(R.drawable.activated);
                activateMnu.setChecked(true);
            } else {
                activateMnu.setIcon(R.drawable.desactivated);
                activateMnu.setChecked(false);
            }
        }
    }

    /**
     * Also called by UnlinkResult after a successful unlink, so the spinner shows while the list
     * reloads.
     */
    @Override
    public void onRefresh() {
        try {
            refreshLayout.setRefreshing(true);
            syncParents();
        } catch (Exception e2) {
            waitDialog.dismiss(true);
        }
    }

    /**
     * Every exit, including the ones from sync results, plays the slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null result leaves the layout, adapter and listeners unset, but the launch intent
        // below is still handled.
        parentSession = ServiceManager.getInstanceOrRedirect(this);
        dialog = new WaitDialog(this, this);
        if (parentSession != null) {
            PhotoCache.addListener(adapterListener);
            SettingsStore.getInstance(OtherParentActivity.this);
            setContentView(R.layout.activity_otherparent);
            waitDialog = new LoadingIndicator(this, this);

            title = UiHelper.setupToolbar(null, this, getString(R.string.menuotherparents), menuListener);
            updateActivationMenu();
            waitDialog = new LoadingIndicator(this, this);
            listView = (ListView) findViewById(R.id.listaParent);

            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            refreshLayout.setOnRefreshListener(this);

            options = new ArrayList<AdvancedOtherParentOptions>();

            // Fills options before the adapter is built, so the adapter starts with the current
            // rows.
            reloadParents();
            adapter = new OtherParentAdapter(this, options);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

        }
        Intent intent = getIntent();
        // Sends the launch intent through the same handler as later intents, so a notification
        // that starts this screen opens its request at once.
        onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_otherparent, menu);
        // Grabs the lock item so updateMenuIcon can set its icon and checked state.
        activateMnu = menu.findItem(R.id.mnuActivar);
        updateMenuIcon();

        updateMnu = menu.findItem(R.id.mnuUpdate);
        updateMnu.setVisible(true);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            PhotoCache.removeListener(adapterListener);
        } catch (Exception e) {
        }
        try {
            waitDialog.dismiss(true);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the permission dialog for the tapped row. It re-reads the stored parent list, indexes
     * it by the row's type and builds a ParentAction from the child's uid and that parent's email,
     * uid and admin value. The dialog starts from the stored admin value, not a fuller bit set. An
     * index outside the list throws, and the exception is caught, so nothing opens.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int index, long id) {
        try {
            final AdvancedOtherParentOptions o = options.get(index);
            int index2 = o.type;
            SettingsStore fh = SettingsStore.getInstance(this);
            ParentList pl = new ParentList(this, PhoneList.SELECTED);
            ArrayList<ParentData> parents = pl.getList();
            final ParentData p2 = parents.get(index2);
            int column = o.getLevel();

            String uid = fh.getHijoUid(PhoneList.SELECTED);
            final ParentAction p = new ParentAction(uid, PhoneList.SELECTED, p2.email, p2.uid, p2.admin);
            int currentPermissions = p2.admin;
            openPermissionsDialog(p, currentPermissions, false, o, column);
        } catch (Exception e) {
        }
    }

    /**
     * Long press acts only for admins. A row at level 6 that is not the user's own starts
     * unlinking through UnlinkConfirm. When other admins exist, pressing one's own row offers to
     * leave the admin role through changeAdmin, then re-syncs whether that succeeds or fails.
     * Returning true consumes the press, so onItemClick does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
        try {
            AdvancedOtherParentOptions o = options.get(arg2);
            int index = o.type;
            int column = o.getLevel();
            final String title = o.getTitle();
            if (isAdmin) {
                if (column == 6 && !title.equals(AuthManager.getUserEmail())) {
                    ConfirmDialog confirm = new ConfirmDialog(this);
                    confirm.show(getResources().getString(R.string.areyousureunlink), new UnlinkConfirm(this, title));
                } else {
                    final String email = AuthManager.getUserEmail();
                    if (hasAdmins && email.equals(title)) {
                        ConfirmDialog confirm = new ConfirmDialog(this);
                        confirm.show(getResources().getString(R.string.areyousureleaveadmin), new ConfirmListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                waitDialog.show();
                                SettingsStore fh = SettingsStore.getInstance(OtherParentActivity.this);
                                String myUid = fh.getHijoUid(PhoneList.SELECTED);
                                DeviceApi.ActionCallback isaved = new DeviceApi.ActionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        try {
                                            syncParents();
                                        } catch (Exception e) {
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        try {
                                            waitDialog.dismiss(true);
                                            syncParents();
                                        } catch (Exception e) {
                                        }
                                    }
                                };
                                DeviceApi.changeAdmin(OtherParentActivity.this, PhoneList.SELECTED, myUid, title, 33790, isaved);
                            }

                        });
                    }
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reads a ParentAction from the "tag" extra and routes it by getCount: -10000 opens a new link
     * request and -10001 starts an unlink. These are the same ids cancelled as notifications once
     * each flow completes. Other values are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("tag")) {
                Parcelable p = extras.getParcelable("tag");
                ParentAction pi = (ParentAction) p;
                int linkId = pi.getCount();
                switch (linkId) {
                    case -10000:
                        openPermissionsDialog(pi, 0, true, null, 0);
                        break;
                    case -10001:
                        unlinkParent(pi);
                        break;
                }
            }

        } catch (Exception e2) {
        }
    }

    /**
     * The lock item reads its checked state when the online callback runs: checked clears the lock
     * and unchecked sets it. Its icon and checked state are only redrawn through updateMenuIcon.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LoginCallback c;
        int id = item.getItemId();
        switch (id) {
            case R.id.mnuActivar:
                c = new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        if (item.isChecked()) {
                            SettingSync.setLockState(PhoneList.SELECTED, false);
                        } else {
                            SettingSync.setLockState(PhoneList.SELECTED, true);
                        }
                    }
                };
                SyncUtils.runIfOnline(this, c);
                break;
            case R.id.mnuUpdate:
                syncParents();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Marks the screen paused before dismissing the dialog, so late session callbacks cannot show
     * it again, and stops the poll.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            parentSession.removeListener(sessionListener);
            resumed = false;
            dialog.dismiss(true);
        } catch (Exception e) {
        }
        try {
            mHandler.removeCallbacks(mUpdate);
        } catch (Exception e2) {
        }
    }

    /**
     * Sets resumed before adding the listener so session callbacks may show the dialog; offline
     * shows it at once, then polling starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            parentSession.addListener(sessionListener);
            UiHelper.onActivityResumed(this);
            if (!NetworkReceiver.isOnline(this)) {
                dialog.show();
            }
            schedulePoll();

        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed2() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Online-gated list refresh: execute shows the loader and requests the parent list, and
     * isSkipped turns off both spinner and loader.
     */
    class ParentSyncCallback implements LoginCallback {
        final OtherParentActivity activity;

        ParentSyncCallback(OtherParentActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean isSkipped() {
            activity.refreshLayout.setRefreshing(false);
            activity.waitDialog.dismiss(true);
            return false;
        }

        @Override
        public void execute() {
            activity.waitDialog.show();
            DeviceApi.ListCallback isync = new SyncResult(this);
            DeviceApi.listParents(activity, PhoneList.SELECTED, isync);
        }
    }

    /**
     * Handles the fetched list. An empty list closes the screen. Otherwise the rows are reloaded
     * and the screen closes if the user is no longer admin. The loader is dismissed in a separate
     * try so it goes away even if the first block throws. A failed fetch also closes the screen.
     */
    class SyncResult implements DeviceApi.ListCallback {
        final ParentSyncCallback syncCallback;

        SyncResult(ParentSyncCallback syncCallback) {
            this.syncCallback = syncCallback;
        }

        @Override
        public void onLoaded(ArrayList<ParentData> plist) {
            try {
                syncCallback.activity.refreshLayout.setRefreshing(false);
                if (plist.size() == 0) {
                    syncCallback.activity.finish();
                } else {
                    syncCallback.activity.reloadParents();
                    if (!syncCallback.activity.isAdmin) {
                        syncCallback.activity.finish();
                    }
                }
            } catch (Exception e) {
            }
            try {
                syncCallback.activity.waitDialog.dismiss(true);
            } catch (Exception e2) {
            }
        }

        @Override
        public void onFailure() {
            try {
                syncCallback.activity.waitDialog.dismiss(true);
                syncCallback.activity.refreshLayout.setRefreshing(false);
                syncCallback.activity.finish();
            } catch (Exception e) {
            }
        }
    }

    /**
     * First unlink confirmation; keeps the row title, which is passed on as the parent identifier
     * to unlinkDevice.
     */
    class UnlinkConfirm implements ConfirmListener {
        final OtherParentActivity activity;
        final String title;

        UnlinkConfirm(OtherParentActivity activity, String title) {
            this.activity = activity;
            this.title = title;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
            SyncUtils.runIfOnline(activity, new UnlinkDoubleConfirm(this));
        }
    }

    /**
     * Runs once the online check passes: shows the loader and asks the server to unlink the parent
     * named by the title.
     */
    class UnlinkDoubleConfirm implements LoginCallback {
        final UnlinkConfirm confirm;

        UnlinkDoubleConfirm(UnlinkConfirm confirm) {
            this.confirm = confirm;
        }

        @Override
        public boolean isSkipped() {
            return false;
        }

        @Override
        public void execute() {
            confirm.activity.waitDialog.show();
            DeviceApi.ActionCallback isaved = new UnlinkResult(this);
            DeviceApi.unlinkDevice(confirm.activity, PhoneList.SELECTED, false, confirm.title, false, false, isaved);
        }
    }

    /**
     * Success refreshes through onRefresh, whose sync dismisses the loader; failure dismisses it
     * directly.
     */
    class UnlinkResult implements DeviceApi.ActionCallback {
        final UnlinkDoubleConfirm doubleConfirm;

        UnlinkResult(UnlinkDoubleConfirm doubleConfirm) {
            this.doubleConfirm = doubleConfirm;
        }

        @Override
        public void onSuccess() {
            doubleConfirm.confirm.activity.onRefresh();
        }

        @Override
        public void onFailure() {
            doubleConfirm.confirm.activity.waitDialog.dismiss(true);
        }
    }

    /**
     * OK button of the permission dialog. In read-only mode it only closes the dialog; otherwise
     * it asks for a PIN and the save continues in PermissionDialogCallback.
     */
    class PermissionButtonListener implements View.OnClickListener {
        final OtherParentActivity activity;
        final boolean readOnly;
        final Dialog dialog;
        final boolean requestLink;
        final ParentAction action;

        PermissionButtonListener(OtherParentActivity activity, boolean readOnly, Dialog dialog, boolean requestLink, ParentAction action) {
            this.activity = activity;
            this.readOnly = readOnly;
            this.dialog = dialog;
            this.requestLink = requestLink;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            if (readOnly) {
                activity.showingPermiss = false;
                dialog.dismiss();
            } else {
                ActionCallback dialogCallback = new PermissionDialogCallback(this);
                PinDialog pdialog = new PinDialog(activity);
                pdialog.requestPin(0, dialogCallback);
            }
        }
    }

    /**
     * The save starts only from onDismiss, behind an online check; the other three callbacks do
     * nothing.
     */
    class PermissionDialogCallback implements ActionCallback {
        final PermissionButtonListener buttonListener;

        PermissionDialogCallback(PermissionButtonListener buttonListener) {
            this.buttonListener = buttonListener;
        }

        @Override
        public void onDismiss() {
            LoginCallback c = new PermissionSaveFlow(this);
            SyncUtils.runIfOnline(buttonListener.activity, c);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
        }

        @Override
        public void onMessage(String message) {
        }
    }

    /**
     * Reads the activity's permissions when the online check passes, so the boxes' state at that
     * moment is what gets saved. A new link request goes through savePermissions with
     * PermissionApplyResult, and an existing parent through confirmAndSetPermissions with
     * PermissionDenyResult.
     */
    class PermissionSaveFlow implements LoginCallback {
        final PermissionDialogCallback dialogCallback;

        PermissionSaveFlow(PermissionDialogCallback dialogCallback) {
            this.dialogCallback = dialogCallback;
        }

        @Override
        public boolean isSkipped() {
            return false;
        }

        @Override
        public void execute() {
            if (dialogCallback.buttonListener.requestLink) {
                dialogCallback.buttonListener.activity.waitDialog.show();
                dialogCallback.buttonListener.activity.savePermissions(
                    dialogCallback.buttonListener.action,
                    dialogCallback.buttonListener.activity.permissions,
                    new PermissionApplyResult(this)
                );
            } else {
                dialogCallback.buttonListener.activity.confirmAndSetPermissions(
                    dialogCallback.buttonListener.action,
                    dialogCallback.buttonListener.activity.permissions,
                    new PermissionDenyResult(this)
                );
            }
        }
    }

    /**
     * Result for an accepted link request. Failure only hides the loader and leaves the dialog
     * open for another try. Success syncs, clears the flag and the stored pending link, cancels
     * notification -10000 and closes the dialog.
     */
    class PermissionApplyResult implements LoginCallback {
        final PermissionSaveFlow saveFlow;

        PermissionApplyResult(PermissionSaveFlow saveFlow) {
            this.saveFlow = saveFlow;
        }

        @Override
        public boolean isSkipped() {
            saveFlow.dialogCallback.buttonListener.activity.waitDialog.dismiss(true);
            return false;
        }

        @Override
        public void execute() {
            saveFlow.dialogCallback.buttonListener.activity.syncParents();
            saveFlow.dialogCallback.buttonListener.activity.showingPermiss = false;
            SettingsStore.getInstance(saveFlow.dialogCallback.buttonListener.activity).setPlinkPending("");
            ChatNotifier nm = ChatNotifier.getActiveInstance(saveFlow.dialogCallback.buttonListener.activity);
            if (nm != null) nm.cancelNotification(-10000);
            saveFlow.dialogCallback.buttonListener.dialog.dismiss();
        }
    }

    /**
     * Result for editing an existing parent. Success syncs, clears the flag and closes the dialog.
     * isSkipped does nothing, so a cancelled confirmation or a failed save leaves the dialog open.
     */
    class PermissionDenyResult implements LoginCallback {
        final PermissionSaveFlow saveFlow;

        PermissionDenyResult(PermissionSaveFlow saveFlow) {
            this.saveFlow = saveFlow;
        }

        @Override
        public boolean isSkipped() {
            return false;
        }

        @Override
        public void execute() {
            saveFlow.dialogCallback.buttonListener.activity.syncParents();
            saveFlow.dialogCallback.buttonListener.activity.showingPermiss = false;
            saveFlow.dialogCallback.buttonListener.dialog.dismiss();
        }
    }
}
