/*
 * Runs the child-phone onboarding as a ViewPager of welcome pages. The integer flow.operation
 * decides which controls show and what the next action does; refreshPageState, pagerNavClick and
 * dispatchPageAction all read it. A full run goes through terms, photo permissions, a QR scan into
 * scanSerial and a PIN typed twice, then sign-in and device registration through DeviceApi and a
 * parent fetch. Last comes a ServiceManager session, and its syncListener and proceedToMain launch
 * Main2Activity. AuthManager callbacks, NetworkReceiver changes and Handler-posted tasks all share
 * one FlowState and SettingsStore, so most handlers re-read stored device, name and login state
 * instead of trusting the current page. Six strings and three flow fields survive recreation
 * through the saved-instance Bundle.
 */
package com.pelrelio.parent.register;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.genio.R;
import com.pelrelio.parent.Main2Activity;
import com.pelrelio.sync.ParentData;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.client.android.CaptureActivity;

import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.ConnectivityListener;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.WaitDialog;

import app.common.AppUtils;
import app.common.SettingsStore;

import app.sync.AuthListener;
import app.sync.AuthManager;
import app.sync.DatabasePaths;
import app.sync.DeviceApi;
import app.sync.LoginCallback;
import app.sync.PhoneList;
import sync.ServiceListener;
import app.sync.ServiceManager;
import app.sync.SettingSync;
import app.sync.SyncUtils;
import app.sync.UserProfileSync;

import welcome.PagerNavListener;
import welcome.WelcomeListener;
import welcome.WelcomePageFragment;
import welcome.WelcomePagerAdapter;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import accounts.AccountPickerIntents;
import app.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * As an AuthListener it receives onLoggedIn and onLoggedOut after the registration in onCreate. As
 * a BackListener it receives onBackPressed2.
 */
public class SplashPhoneKid extends AppCompatActivity implements AuthListener, BackListener {

    public CustomViewPager pager;
    public Button skipButton;
    public Button nextScanButton;
    public Button doneButton;
    public ImageButton nextButton;
    public LinearLayout indicatorsLayout;
    public WelcomePagerAdapter pagerAdapter;
    private LoadingIndicator loadingDialog = null;
    private Dialog sosDialog = null;
    private WaitDialog connectionDialog = null;
    public Uri imageUri;
    public File cameraFile;
    private RelativeLayout buttonLayout;
    /**
     * Holds the file path resolved by getImagePath for the last gallery pick, result codes 1111
     * and 1112. It is static, so it is shared by every instance of this activity.
     */
    public static String lastGalleryPath = "NONE";
    public static String lastCameraPath;
    /**
     * Guards initEnterPin against re-entry. It is cleared in a finally block, so it blocks only
     * while that method is still running.
     */
    private static boolean pinBusy = false;
    /**
     * Created with the no-argument constructor, so it posts to the thread that built the activity.
     * Page moves, polling, parent-fetch retries and serial-watch timeouts all run through it.
     */
    private Handler handler = new Handler();
    private final int requestCodeFirst = 100;
    private final int requestCodeSecond = 101;
    private boolean initialized = false;
    /**
     * Counts PIN entries that were not exactly four characters long. Once it is above zero, both
     * PIN dialogs open with the pinerror2 text already showing.
     */
    private int pinErrors = 0;
    private int counterS = 0;
    private int counterT = 0;
    public boolean firstPageTransparent = true;
    /**
     * Counts back presses. Only the first press is swallowed with a toast, and nothing in this
     * class resets the count.
     */
    public int backPressCount = 0;
    /**
     * Remaining sign-in attempts, lowered by onLoggedOut when devices are stored. Trace from 4:
     * the first failure leaves 3 and hides the error text; 2 and 1 show pinintento2 and
     * pinintento3; 0 finishes the activity.
     */
    public int attemptsLeft = 4;
    private String childName = "";
    private String parentName = "";
    /**
     * Set from a valid scanned code after AppUtils.rotateKey. registerUser, registerDevice,
     * listParents and the database watch all key on it, and an empty value makes startSerialWatch
     * do nothing.
     */
    private String scanSerial = "";
    private String accountMail = "";
    private String pinEnter = "";
    private String pinReenter = "";
    private ServiceManager syncSession = null;
    private boolean syncing = false;
    private Dialog childNameDialog = null;
    private Dialog parentNameDialog = null;
    /**
     * The database node for scanSerial that serialListener is attached to. It is null whenever no
     * watch is active, and every detach sets it back to null.
     */
    private com.google.firebase.database.DatabaseReference serialReference = null;
    private boolean pollingStarted = false;
    private Dialog pinDialog = null;
    private Dialog pinConfirmDialog = null;

    /**
     * Mutable state shared by all handlers. Its operation value picks the page controls and the
     * meaning of the next, swipe and done actions.
     */
    FlowState flow = new FlowState();

    /**
     * Reacts to connectivity changes from NetworkReceiver. Regaining the network clears the wait
     * dialog; losing it hides loading and shows the wait dialog.
     */
    ConnectivityListener networkListener = new ConnectivityListener() {
        @Override
        public void onConnectionChanged(boolean ok) {
            try {
                if(ok) {
                    hideConnectionDialog();
                    // A network wait is pending when onLoggedIn found no connection. Here it is
                    // resumed with the same steps handleNetworkWait uses: start the session, then
                    // proceedToMain.
                    if(flow.waitNetwork) {
                        flow.waitNetwork = false;
                        showLoading(false);
                        initSyncSession();
                        proceedToMain();
                    }
                } else {
                    onConnectionLost();
                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Attached to the done button, which refreshPageState shows only in operation 9. It rechecks
     * the stored device before leaving for the main screen.
     */
    private View.OnClickListener doneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            refreshPageState();
            SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);

            PhoneList ph = new PhoneList(SplashPhoneKid.this);
            String oid = ph.requestInitDevice(SplashPhoneKid.this);
            // An empty id means PhoneList has no device to select, and the flow skips to the
            // isInicioPhoneKid check.
            if(!oid.equals("")) {
                ph.selectDevice(oid);
                // For a device not yet registered in settings, a device sync is requested and
                // loading stays visible. The click ends there without leaving the page.
                if(!settings.isHijoRegistered(oid)) {
                    ServiceManager session = ServiceManager.getInstance(SplashPhoneKid.this);
                    if(session != null) {
                        session.syncDevices(true);
                    }
                    showLoading(true);
                    return;
                } else {
                    // While isInicioPhoneKid is set, the PIN-attempt page (page 7) is shown
                    // instead of the main screen.
                    if(settings.isInicioPhoneKid()) {
                        goToPage(7);
                        hidePageControls();
                        showPinAttemptsError();
                        return;
                    }
                }
            } else {
                if (settings.isInicioPhoneKid()) {
                    goToPage(7);
                    hidePageControls();
                    showPinAttemptsError();
                    return;
                }
            }
            // Reached when the device is registered with the flag clear, or when there is no
            // device and the flag is clear.
            proceedToMain();
        }
    };

    /**
     * Retry wrapper for fetchParents. fetchParents posts it five seconds after a failure, and
     * onStop removes it. Exceptions are dropped so the handler thread keeps running.
     */
    private Runnable fetchParentsTask = new Runnable() {
        @Override
        public void run() {
            try {
                fetchParents();
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Registered on the ServiceManager by initSyncSession. Its onReady routes the flow once the
     * session reports it is ready.
     */
    private ServiceListener syncListener = new ServiceListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            // Nothing happens while paused, because flow.resumed is false between onPause and
            // onResume.
            if (flow.resumed) {
                if (!connected) {
                    loadingDialog.dismiss(true);
                    connectionDialog.show();
                } else {
                    connectionDialog.dismiss(true);
                    if (flow.waitNetwork) {
                        initSyncSession();
                        proceedToMain();
                    }
                }
            }
        }

        @Override
        public void onUpdate() {
        }

        // Decides the next page from stored state. An empty parent name jumps straight to the
        // account step. An empty device id goes to the main screen or to page 7. An unregistered
        // device keeps loading visible. A named child goes to page 6 and the main screen, or to
        // page 7 while isInicioPhoneKid is set.
        @Override
        public void onReady() {
            hideLoading();
            SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
            // The account step (operation 12, page 4) is the fallthrough at the end, so it is
            // reached when the parent name is empty or the child name is empty.
            if (!settings.getPadreNombre().equals("")) {
                PhoneList ph = new PhoneList(SplashPhoneKid.this);
                String oid = ph.requestInitDevice(SplashPhoneKid.this);
                // With no device, page 6 is shown only if Main2Activity has not been launched yet,
                // so a repeated onReady does not move a finished flow.
                if (oid.equals("")) {
                    if (!settings.isInicioPhoneKid()) {
                        if (!flow.mainLaunched) {
                            goToPage(6);
                        }
                        proceedToMain();
                        return;
                    }
                    goToPage(7);
                    hidePageControls();
                    showPinAttemptsError();
                    return;
                }
                // The page state is refreshed before selectDevice, so the controls match the
                // current operation while the device checks run.
                refreshPageState();
                ph.selectDevice(oid);
                // Returns with the loading indicator showing and the operation unchanged, for an
                // id the settings do not mark as registered.
                if (!settings.isHijoRegistered(oid)) {
                    showLoading(true);
                    return;
                }
                // A non-empty child name means naming is done, so only the isInicioPhoneKid flag
                // decides between the main screen and page 7.
                if (!settings.getHijoNombre(oid).equals("")) {
                    if (!settings.isInicioPhoneKid()) {
                        goToPage(6);
                        proceedToMain();
                        return;
                    }
                    hideLoading();
                    goToPage(7);
                    hidePageControls();
                    showPinAttemptsError();
                    return;
                }
                hideLoading();
            }
            // Operation 12 maps to the account step controls in refreshPageState. The next button
            // waits for accountStepReady.
            flow.operation = 12;
            goToPage(4);
            refreshPageState();
        }
    };

    /**
     * Shows the parent-name dialog pre-filled with the stored name. A dialog already held in
     * parentNameDialog is reused as is, so repeated calls never stack copies.
     */
    private void showUsernameDialog() {
        try {
            // Passing parentNameDialog closes the child-name dialog but keeps this one. When this
            // one is still open, the null check below skips building another.
            dismissDialogs(parentNameDialog);
            if (parentNameDialog == null) {

                parentNameDialog = new Dialog(this);
                parentNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                parentNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                parentNameDialog.setCancelable(true);
                parentNameDialog.setContentView(R.layout.dialogo_username);
                TextView titulo = (TextView) parentNameDialog.findViewById(R.id.txtTitulo);
                titulo.setText(R.string.username);
                TextView msg = (TextView) parentNameDialog.findViewById(R.id.txtMsg);
                msg.setVisibility(View.GONE);
                String currentName = SettingsStore.getInstance(this).getPadreNombre();
                final EditText nombre = (EditText) parentNameDialog.findViewById(R.id.nuevoRegistro);
                nombre.setText(currentName);

                Button btnOk = (Button) parentNameDialog.findViewById(R.id.btnOk);
                ButtonLabels.setSaveButton(this, btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if(parentNameDialog != null) {
                                parentNameDialog.dismiss();
                            }
                            parentNameDialog = null;
                            // An empty field closes the dialog without changing parentName or
                            // sending an update.
                            if(nombre.getText().length() > 0) {
                                parentName = nombre.getText().toString();
                                UserProfileSync.updateName(SplashPhoneKid.this, parentName, null);
                            }
                        } catch(Exception ex) {

                        }
                    }

                });
                Button btnCancel = (Button) parentNameDialog.findViewById(R.id.btnCancel);
                ButtonLabels.setCancelButton(this, btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if(parentNameDialog != null) {
                                parentNameDialog.dismiss();
                            }
                        } catch(Exception ex) {

                        }
                        parentNameDialog = null;
                    }

                });

                // Clearing the field on any dismissal, including back or outside touch since the
                // dialog is cancelable, lets the next call build a fresh dialog.
                parentNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            if(parentNameDialog != null) {
                                parentNameDialog.dismiss();
                            }
                        } catch(Exception ex) {

                        }
                        parentNameDialog = null;
                    }
                });
                parentNameDialog.show();
            }
        } catch(Exception ex) {
            // A failure while building drops the reference, so a later call can try again.
            parentNameDialog = null;
        }
    }

    /**
     * Opens the system account chooser filtered to Google accounts. The result returns under
     * request code 11 in onActivityResult. If no activity can handle the intent, this activity
     * finishes.
     */
    private void startAccountPicker() {
        try {
            String[] accountTypes = new String[]{"com.google"};
            Intent intent = AccountPickerIntents.chooseAccountIntent(null, null, accountTypes,
                    true, null, null, null, null);
            startActivityForResult(intent, 11);
        } catch(ActivityNotFoundException ex) {
            finish();
        }
    }

    /**
     * Reads back what onSaveInstanceState wrote. A null bundle changes nothing. A missing key
     * gives an empty string, false, or operation 0, not the -1 that FlowState starts with.
     */
    private void restoreState(Bundle savedState) {
        if(savedState != null) {
            childName = savedState.getString("childName", "");
            parentName = savedState.getString("parentName", "");
            scanSerial = savedState.getString("scanSerial", "");
            accountMail = savedState.getString("accountMail", "");
            pinEnter = savedState.getString("pinEnter", "");
            pinReenter = savedState.getString("pinReenter", "");
            flow.waitNetwork = savedState.getBoolean("waitnetwork", false);
            flow.authDone = savedState.getBoolean("mauthdone", false);
            // A restored operation of 0 skips the -1 start that pollTask would otherwise turn into
            // 0.
            flow.operation = savedState.getInt("operation", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("childName",childName);
        outState.putString("parentName",parentName);
        outState.putString("scanSerial",scanSerial);
        outState.putString("accountMail",accountMail);
        outState.putString("pinEnter",pinEnter);
        outState.putString("pinReenter",pinReenter);
        outState.putBoolean("waitnetwork", flow.waitNetwork);
        outState.putBoolean("mauthdone", flow.authDone);
        outState.putInt("operation", flow.operation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /*
     * Page indicators updating
     */
    private void updatePageIndicators(int page) {

        try {
            // Landing on page 0, 2 or 3 sets the operation for that step, and steps 2 and 3 reset
            // their ready flags. The -1 start state survives page 0, so pollTask can still move it
            // to 0. Re-selecting a page whose operation is already set leaves its flag untouched.
            switch(page) {
                case 0: {
                    if(flow.operation != -1) {
                        flow.operation = 0;
                    }
                } break;
                case 2: {
                    if(flow.operation != 1) {
                        flow.operation = 1;
                        flow.photoStepReady = false;
                    }
                } break;
                case 3: {
                    if(flow.operation != 2) {
                        flow.operation = 2;
                        flow.qrStepReady = false;
                    }
                } break;
            }
            // Paints the seven dots. The dot for the current page gets the active colour only on
            // page 0 and the other colour on pages 1 to 6. Every remaining dot gets the previous
            // colour. Example: page 3 gives dot 3 colorSplashOther and dots 0 to 2 and 4 to 6
            // colorSplashPrevious. Page 7 matches no dot, so all seven get the previous colour.
            if(page < 8) {
                for(int i = 0; i < 7; i++) {
                    ImageView v = (ImageView) indicatorsLayout.getChildAt(i);
                    int cr = page;
                    int color;
                    if(i == cr) {
                        if (i < 1) {
                            color = getResources().getColor(R.color.colorSplashActive);
                        } else {
                            color = getResources().getColor(R.color.colorSplashOther);
                        }
                    } else {
                        color = getResources().getColor(R.color.colorSplashPrevious);
                    }
                    v.setColorFilter(color);
                }
            }
            refreshPageState();
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the privacy page from AppUtils.getPrivacyUrl in a WebView inside a dialog that only
     * its OK button can close.
     */
    private void showPrivacyDialog() {

        final Dialog privacyDialog = new Dialog(this);
        try {
            privacyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch(Exception ex2) {
            Log.d("SplashPhonekid", Log.getStackTraceString(ex2));
        }
        privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        privacyDialog.setCancelable(false);
        privacyDialog.setContentView(R.layout.dialogo_termsandprivacy);
        TextView msg = (TextView) privacyDialog.findViewById(R.id.txtMsg3);
        msg.setVisibility(View.GONE);

        WebView Html = (WebView) privacyDialog.findViewById(R.id.webviewHtml);
        String url = AppUtils.getPrivacyUrl();
        // Loading errors are dropped, and every link is loaded inside the same WebView, so the
        // user never leaves the dialog.
        Html.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // errors are ignored
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer error overload forwards to the older one, so errors are dropped on
                // both API paths.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            // Returning true after loadUrl keeps the navigation in this WebView instead of handing
            // it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String redirectUrl) {
                view.loadUrl(redirectUrl);
                return true;
            }
        });
        Html.loadUrl(url);
        Button btnOk = (Button) privacyDialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        privacyDialog.dismiss();
                    }

                });

        privacyDialog.show();
    }

    /**
     * Shows the terms text stored as HTML in the textterms string resource. The dialog is not
     * cancelable, so only OK closes it.
     */
    private void showTermsDialog() {

        Dialog termsDialog = new Dialog(this);
        try {
            termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception ex2) {
            Log.d("SplashPhonekid", Log.getStackTraceString(ex2));
        }
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        termsDialog.setCancelable(false);
        termsDialog.setContentView(R.layout.dialogo_termsandprivacy);

        TextView msg = (TextView) termsDialog.findViewById(R.id.txtMsg3);
        msg.setVisibility(View.GONE);
        String terms = getResources().getString(R.string.textterms);
        WebView webview = (WebView) termsDialog.findViewById(R.id.webviewHtml);
        // The HTML comes from a resource, not a URL, so it is loaded as data with an empty base
        // URL.
        webview.loadDataWithBaseURL("", terms, "text/html", "UTF-8","");

        final Dialog acceptTerms = termsDialog;
        Button btnOk = (Button) termsDialog.findViewById(R.id.btnOk);
        ButtonLabels.setOkButton(this, btnOk);
        btnOk.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        acceptTerms.dismiss();
                    }

                });

        termsDialog.show();

    }

    /**
     * Maps flow.operation to the visibility of the next, scan and skip buttons and the dot row,
     * and sets the pager's paging mode. Every step change ends here. The next button depends on
     * the step's ready flag, so a flag change without a call to this method is not shown on
     * screen.
     */
    final void refreshPageState() {
        try {
            nextScanButton.setVisibility(View.GONE);
            doneButton.setVisibility(flow.operation == 9 ? View.VISIBLE : View.GONE);   // LISTO ends the first run only
            // Any exception, for example from a view that is not bound yet, abandons the rest of
            // the update silently.
            switch(flow.operation) {
                // The -1 start state hides every control while pollTask decides between login
                // paths.
                case -1: {
                    pager.setPagingEnabled(0);
                    nextButton.setVisibility(View.GONE);
                    indicatorsLayout.setVisibility(View.GONE);
                    skipButton.setVisibility(View.GONE);
                } break;
                case 3:
                case 4: {
                    pager.setPagingEnabled(0);
                    nextButton.setVisibility(View.GONE);
                } break;
                case 0: {
                    pager.setPagingEnabled(0);
                    nextButton.setVisibility(View.VISIBLE);
                    indicatorsLayout.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.VISIBLE);
                } break;
                case 7: {
                    pager.setPagingEnabled(0);
                    nextButton.setVisibility(View.GONE);
                    indicatorsLayout.setVisibility(View.GONE);
                    skipButton.setVisibility(View.VISIBLE);
                } break;
                case 1: {
                    // Operations 1 and 13 pass 2 to setPagingEnabled; every other case passes 0.
                    pager.setPagingEnabled(1 + 1);
                    if(flow.photoStepReady) {
                        nextButton.setVisibility(View.VISIBLE);
                    } else {
                        nextButton.setVisibility(View.GONE);
                    }
                    indicatorsLayout.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.VISIBLE);
                } break;
                case 13: {
                    pager.setPagingEnabled(1 + 1);
                    // The next button on the terms page needs three things: scrolled to the end,
                    // terms checked and privacy checked.
                    if (flow.termsStepReady && flow.termsChecked && flow.privacyChecked) {
                        nextButton.setVisibility(View.VISIBLE);
                    } else {
                        nextButton.setVisibility(View.GONE);
                    }
                    // The checkbox states are pushed back into the page fragment at index 1, so
                    // the page matches flow after a refresh.
                    WelcomePageFragment page2 = (WelcomePageFragment) pagerAdapter.getItem(1);
                    page2.setTermsChecked(flow.termsChecked);
                    page2.setPrivacyChecked(flow.privacyChecked);
                    indicatorsLayout.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.VISIBLE);
                } break;
                case 2: {
                    pager.setPagingEnabled(0);
                    if (flow.qrStepReady) {
                        nextScanButton.setVisibility(View.VISIBLE);
                    }
                    nextButton.setVisibility(View.GONE);
                    indicatorsLayout.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.VISIBLE);
                } break;
                case 5: {
                    pager.setPagingEnabled(0);
                    if (flow.pinStepReady) {
                        nextButton.setVisibility(View.VISIBLE);
                    } else {
                        nextButton.setVisibility(View.GONE);
                    }
                    indicatorsLayout.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.VISIBLE);
                } break;
                case 11:
                case 8: {
                    pager.setPagingEnabled(0);
                    if (flow.mailStepReady) {
                        nextButton.setVisibility(View.VISIBLE);
                    } else {
                        nextButton.setVisibility(View.GONE);
                    }
                    indicatorsLayout.setVisibility(View.GONE);
                    skipButton.setVisibility(View.VISIBLE);
                    // Operations 8 and 11 share this page. The fragment at index 8 shows its
                    // mail-sent control only for 11, the state SosEmailResultCallback sets after a
                    // successful send in SOS mode.
                    WelcomePageFragment page2 = (WelcomePageFragment) pagerAdapter.getItem(8);
                    page2.setMailSendVisible(flow.operation == 11);
                } break;
                case 12: {
                    pager.setPagingEnabled(0);
                    if (flow.accountStepReady) {
                        nextButton.setVisibility(View.VISIBLE);
                    } else {
                        nextButton.setVisibility(View.GONE);
                    }
                    indicatorsLayout.setVisibility(View.GONE);
                    skipButton.setVisibility(View.VISIBLE);
                } break;
                case 9: {
                    pager.setPagingEnabled(0);
                    nextButton.setVisibility(View.GONE);
                    indicatorsLayout.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.VISIBLE);
                } break;
                // Operations with no case here, such as 6 and 10, only reset paging and leave the
                // button visibility alone.
                default: pager.setPagingEnabled(0); break;
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Finishes the activity and ignores the view. It is also the target of exitOnPageBack.
     */
    public void salir(View v) {
        finish();
    }

    /**
     * Moves only when the index differs from the current page. The move is posted, so
     * getCurrentItem still returns the old page until the runnable runs; the startXStep methods
     * depend on this when they compare pages right after calling it.
     */
    final void goToPage(int index) {
        if(index != pager.getCurrentItem()) {
            final int page = index;
            // The animated move triggers onPageSelected, which runs updatePageIndicators and
            // refreshPageState for the new page.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(page, true);
                }
            });
        }
    }

    /**
     * Starts recovery in non-SOS mode. A successful send then shows a toast and goes to page 7
     * with operation 0.
     */
    public void recoverPin(View v) {
        showSosDialog(false);
    }

    /**
     * Returns to the QR page with operation 2. The refresh brings back the scan button if
     * qrStepReady is still set.
     */
    public void retryQr(View v) {
        try {
            flow.operation = 2;
            goToPage(3);
            refreshPageState();
        } catch(Exception ex) {
        }
    }

    /**
     * Signs in with the chosen account and PIN, starting operation 5. In demo mode an empty email
     * and an empty secret are sent. Otherwise the secret is AppUtils.md5Salted(accountMail,
     * pinEnter).
     */
    private void registerDevice() {
        final SettingsStore settings = SettingsStore.getInstance(this);
        flow.operation = 5;
        showLoading(true);
        String email = accountMail;
        final SettingsStore settings2 = SettingsStore.getInstance(this);
        // settings2 holds the same SettingsStore lookup as settings. The demo checks here and in
        // the callback read the same stored flag.
        if(settings2.isDemo()) {
            email = "";
        }
        String secret = "";
        if(!settings2.isDemo()) {
            secret = AppUtils.md5Salted(accountMail, pinEnter);
        }
        // When sign-in reports isSkipped and the session is not a demo, the parent account is
        // checked or created through verifyParentAccount. On execute the account name and PIN are
        // stored and the device is registered.
        LoginCallback cb = new LoginCallback() {

            @Override
            public boolean isSkipped() {
                if(!settings.isDemo()) {
                    verifyParentAccount();
                }
                return false;
            }

            @Override
            public void execute() {
                hidePageControls();
                settings2.setAccountName(accountMail);
                settings2.setPin(pinEnter);
                syncDevice();
            }
        };
        // Loading was forced on above and stays visible until one of the later callbacks hides it.
        AuthManager.signInWithCallback(this, email, secret, cb);
    }

    /**
     * Calls DeviceApi.registerUser with the account, PIN and serial, only when online. Each result
     * code moves to a different page, or back into registerDevice on success.
     */
    private void verifyParentAccount() {
        SyncUtils.runIfOnline(this, new LoginCallback() {
            @Override
            public boolean isSkipped() {
                hideLoading();
                return false;
            }

            @Override
            public void execute() {
                // Loading stays visible across the request. Every branch below hides it, except
                // onSuccess, whose registerDevice call keeps it on.
                DeviceApi.registerUser(SplashPhoneKid.this, accountMail, pinEnter, scanSerial, new DeviceApi.RegisterCallback() {
                    @Override
                    public void onCode1() {
                        hideLoading();
                        refreshPageState();
                        SyncUtils.showNoConnection(SplashPhoneKid.this);
                    }

                    // After a successful parent registration, registerDevice signs in again. This
                    // time the session can reach execute and register the device.
                    @Override
                    public void onSuccess() {
                        registerDevice();
                    }

                    // Code 4 and code 2 both park the flow at page 9 with operation 7. Only code 4
                    // also starts the database watch on scanSerial, which calls syncDevice when
                    // the device entry appears.
                    @Override
                    public void onCode4() {
                        hideLoading();
                        flow.operation = 7;
                        startSerialWatch();
                        goToPage(9);
                        refreshPageState();
                    }

                    // Operation 7 is the state in which onPause calls skipToEnd, so leaving the
                    // app here signs out and closes the activity.
                    @Override
                    public void onCode2() {
                        hideLoading();
                        flow.operation = 7;
                        goToPage(9);
                        refreshPageState();
                    }

                    @Override
                    public void onError() {
                        hideLoading();
                    }

                    // Code 3 sends the user to the mail step (operation 8, page 8), where the next
                    // action opens the SOS dialog.
                    @Override
                    public void onCode3() {
                        hideLoading();
                        flow.operation = 8;
                        goToPage(8);
                        refreshPageState();
                    }
                });
            }
        });
    }

    /**
     * Requests the runtime permissions one at a time, in a fixed order: camera, contacts, phone
     * calls, phone state, fine location. Each grant comes back through onRequestPermissionsResult
     * while operation 1 is current, which calls this method again for the next missing one. Once
     * all five are held, the QR step starts. Example: camera and contacts already granted means
     * CALL_PHONE is asked with code 998; after it is granted the next pass asks READ_PHONE_STATE.
     */
    private void checkPhotoPermissions() {
        try {
            // Nothing happens until the photo page is scrolled to the end, or while a request is
            // already in flight.
            if(flow.photoStepReady) {
                if(!flow.requestingPermission) {
                    flow.requestingPermission = true;
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 10001);
                    } else {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.READ_CONTACTS},
                                    1001);
                        } else {
                            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.CALL_PHONE},
                                        998);
                            } else {
                                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                            1002);
                                } else {
                                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(this,
                                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                1003);
                                    } else {
                                        // The in-flight flag is cleared here because no request
                                        // callback will arrive to clear it.
                                        flow.requestingPermission = false;
                                        startQrStep();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    /**
     * Moves to the terms page as operation 13. Its ready and checkbox flags are reset only when
     * the pager was not already on page 1, so re-entering the same page keeps the user's ticks.
     */
    private void startChildNameStep() {
        try {
            // goToPage posts the move, so the flags below are reset before onPageSelected
            // refreshes the page.
            if (pager.getCurrentItem() != 1) {
                goToPage(1);
                flow.termsStepReady = false;
                flow.termsChecked = false;
                flow.privacyChecked = false;
            }
            flow.operation = 13;
            refreshPageState();
        } catch(Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    /**
     * Moves to the photo page as operation 1. photoStepReady is cleared only when the pager
     * actually has to move.
     */
    private void startPhotoStep() {
        try {
            if (pager.getCurrentItem() != 2) {
                goToPage(2);
                flow.photoStepReady = false;
            }
            flow.operation = 1;
            refreshPageState();
        } catch(Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    /**
     * Moves to the QR page as operation 2. qrStepReady is cleared only when the pager actually has
     * to move.
     */
    private void startQrStep() {
        try {
            if (pager.getCurrentItem() != 3) {
                goToPage(3);
                flow.qrStepReady = false;
            }
            flow.operation = 2;
            refreshPageState();
        } catch(Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    private void openPinEntry() {
        showPinEntryDialog();
    }

    /**
     * Opens the SOS dialog in SOS mode. A successful send then sets operation 11 instead of going
     * back to page 7.
     */
    private void startSosStep() {
        showSosDialog(true);
    }

    /**
     * Runs the account step as operation 12 on page 4. Without a parent name it asks for one.
     * Otherwise it asks for the child name only when the stored device is registered but has no
     * name. With no device id it hands over to proceedToMain.
     */
    private void startAccountStep() {
        SettingsStore settings = SettingsStore.getInstance(this);
        flow.operation = 12;
        goToPage(4);
        String user =  settings.getPadreNombre();
        if(user.equals("")) {
            showUsernameDialog();
        } else {
            PhoneList ph = new PhoneList(this);
            String oid = ph.requestInitDevice(this);
            if(!oid.equals("")) {
                ph.selectDevice(oid);
                // A registered device that already has a child name, or a device that is not
                // registered, gets no dialog. The user stays on page 4.
                if(settings.isHijoRegistered(oid) && settings.getHijoNombre(oid).equals("")) {
                    showChildNameDialog();
                }
            } else {
                // An empty device id hands the decision over to proceedToMain, which checks the
                // parent name again.
                proceedToMain();
            }
        }
    }

    private void noOpStep() {

    }

    /**
     * Shows page 8 with all navigation hidden. resumeFlow uses it for operation 6.
     */
    private void startPageEight() {
        goToPage(8);
        hidePageControls();
    }

    /**
     * Refreshes the controls, then branches on login state in startDeviceSetup.
     */
    private void startRegistrationStep() {
        refreshPageState();
        startDeviceSetup();
    }

    /**
     * Registers the scanned device through DeviceApi.registerDevice when online. Success and code
     * 3 go on to fetch parents as operation 9. Codes 2 and 4 park at page 9 as operation 7, and
     * code 4 also starts the serial watch. Code 1 only reports no connection.
     */
    private void syncDevice() {
        // The syncing flag drops repeated calls while a request is pending. Every callback path
        // and the offline path clear it, so a later call can run again.
        if (!syncing) {
            syncing = true;
            showLoading(true);
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    syncing = false;
                    hideLoading();
                    return false;
                }
                @Override
                public void execute() {
                    DeviceApi.registerDevice(SplashPhoneKid.this, scanSerial, new DeviceApi.RegisterCallback() {
                        @Override
                        public void onCode1() {
                            syncing = false;
                            hideLoading();
                            flow.operation = 7;
                            refreshPageState();
                            SyncUtils.showNoConnection(SplashPhoneKid.this);
                        }

                        // fetchParents returns at once and reports back later, so clearing syncing
                        // after it does not wait for the parent list.
                        @Override
                        public void onSuccess() {
                            flow.operation = 9;
                            hideLoading();
                            fetchParents();
                            syncing = false;
                        }

                        // Starting the serial watch lets a later database change for scanSerial
                        // call syncDevice again on its own.
                        @Override
                        public void onCode4() {
                            syncing = false;
                            hideLoading();
                            startSerialWatch();
                            flow.operation = 7;
                            goToPage(9);
                            refreshPageState();
                        }

                        @Override
                        public void onCode2() {
                            syncing = false;
                            hideLoading();
                            flow.operation = 7;
                            goToPage(9);
                            refreshPageState();
                        }

                        @Override
                        public void onError() {
                            syncing = false;
                            hideLoading();
                        }

                        @Override
                        public void onCode3() {
                            flow.operation = 9;
                            hideLoading();
                            fetchParents();
                            syncing = false;
                        }
                    });
                }
            });
        }
    }

    /**
     * Asks DeviceApi for the parents linked to scanSerial. A failure retries through
     * fetchParentsTask every five seconds until a load succeeds or onStop removes the retry. A
     * load moves to page 6, stores the PIN and clears the isInicioPhoneKid flag.
     */
    private void fetchParents() {
        DeviceApi.listParents(this, scanSerial, new DeviceApi.ListCallback() {
            @Override
            public void onFailure() {
                // The retry loops through fetchParentsTask back into this method, so it repeats
                // every five seconds until a call succeeds.
                handler.postDelayed(fetchParentsTask, 5000);
            }

            @Override
            public void onLoaded(ArrayList<ParentData> parents) {
                try {
                    SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
                    goToPage(6);
                    hidePageControls();
                    hideLoading();
                    refreshPageState();
                    // initSyncSession returns true only when it creates the session, which
                    // short-circuits the check. A fresh sign-in is made only when a session
                    // already existed and reports it is not running. The credentials are built the
                    // same way as in registerDevice.
                    if (!initSyncSession() && !ServiceManager.getInstance(SplashPhoneKid.this).isRunning()) {
                        String email = settings.isDemo() ? "" : accountMail;
                        String secret = !settings.isDemo() ? AppUtils.md5Salted(accountMail, pinEnter) : "";
                        AuthManager.signIn(SplashPhoneKid.this, email, secret);
                    }
                    // The PIN and the cleared flag are stored after navigation starts, so the next
                    // launch skips the first-run path.
                    settings.setPin(pinEnter);
                    settings.setInicioPhoneKid(false);
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Called with the fragment's scrolled-to-end state. Sets the ready flag for the current
     * operation's step and refreshes only when the value changed. Operations without a flag, such
     * as -1, 0, 3, 4, 7 and 10, return at once.
     */
    private void setStepFlag(boolean arg) {
        try {
            switch(flow.operation) {
                // Example: operation 13, arg true, termsStepReady false. termsStepReady becomes
                // true and the page refreshes. Control then continues into case 1, sets
                // photoStepReady to true if it differs, and refreshes again at the end.
                case 13: {
                    if (flow.termsStepReady != arg) {
                        flow.termsStepReady = arg;
                        refreshPageState();
                    }
                }
                // the terms step also updates the photo step flag
                case 1: {
                    if (flow.photoStepReady != arg) {
                        flow.photoStepReady = arg;
                    } else {
                        return;
                    }
                } break;
                case 2: {
                    if (flow.qrStepReady != arg) {
                        flow.qrStepReady = arg;
                    } else {
                        return;
                    }
                } break;
                case 5: {
                    if (flow.pinStepReady != arg) {
                        flow.pinStepReady = arg;
                    } else {
                        return;
                    }
                } break;
                case 8:
                case 11: {
                    if (flow.mailStepReady != arg) {
                        flow.mailStepReady = arg;
                    } else {
                        return;
                    }
                } break;
                case 12: {
                    if (flow.accountStepReady != arg) {
                        flow.accountStepReady = arg;
                    } else {
                        return;
                    }
                } break;
                // parentsStepReady is read only by dispatchPageAction, where it gates noOpStep.
                case 9: {
                    if (flow.parentsStepReady != arg) {
                        flow.parentsStepReady = arg;
                    } else {
                        return;
                    }
                } break;
                // Unmatched operations return before the closing refresh.
                default: return;
            }
            refreshPageState();
        } catch(Exception ex) {

        }
    }

    /**
     * Asks for the child's name, only while online. A non-empty name is saved through SettingSync
     * for PhoneList.SELECTED, and the flow moves to operation 9 on page 6.
     */
    private void showChildNameDialog() {
        // The skip callback does nothing, so when offline no dialog appears and no feedback is
        // given.
        SyncUtils.runIfOnline(this, new LoginCallback() {
            @Override
            public boolean isSkipped() { return false; }
            @Override
            public void execute() {
                dismissDialogs(childNameDialog);
                if(childNameDialog == null) {

                    childNameDialog = new Dialog(SplashPhoneKid.this);
                    childNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    childNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    childNameDialog.setCancelable(true);
                    childNameDialog.setContentView(R.layout.dialogo_username);
                    TextView titulo = (TextView) childNameDialog.findViewById(R.id.txtTitulo);
                    titulo.setText(R.string.usernamehijo);
                    TextView msg = (TextView) childNameDialog.findViewById(R.id.txtMsg);
                    msg.setVisibility(View.GONE);
                    final EditText nombre = (EditText) childNameDialog.findViewById(R.id.nuevoRegistro);

                    Button btnOk = (Button) childNameDialog.findViewById(R.id.btnOk);
                    ButtonLabels.setSaveButton(SplashPhoneKid.this, btnOk);
                    btnOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                Dialog dlg = childNameDialog;
                                if (dlg != null) {
                                    childNameDialog.dismiss();
                                }
                                childNameDialog = null;
                                // An empty name only closes the dialog. The operation and page
                                // stay as they were.
                                if (nombre.getText().length() > 0) {
                                    childName = nombre.getText().toString();
                                    // No refresh is called here. The posted move to page 6 leads
                                    // to onPageSelected, which refreshes the controls if the page
                                    // actually changes.
                                    SettingSync.saveName(PhoneList.SELECTED, childName, null);
                                    flow.operation = 9;
                                    goToPage(6);
                                }
                            } catch (Exception ex) {
                                try {
                                    if (childNameDialog != null) {
                                        childNameDialog.dismiss();
                                    }
                                } catch (Exception ex2) {

                                }
                                childNameDialog = null;
                            }
                        }

                    });
                    Button btnCancel = (Button) childNameDialog.findViewById(R.id.btnCancel);
                    ButtonLabels.setCancelButton(SplashPhoneKid.this, btnCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                if (childNameDialog != null) {
                                    childNameDialog.dismiss();
                                }
                            } catch (Exception ex2) {

                            }
                            childNameDialog = null;
                        }

                    });

                    childNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                if (childNameDialog != null) {
                                    childNameDialog.dismiss();
                                }
                            } catch (Exception ex2) {

                            }
                            childNameDialog = null;
                        }
                    });

                    childNameDialog.show();
                }
            }
        });
    }

    /**
     * Exceptions are dropped, so this can be called before onCreate builds the indicator or after
     * it is gone.
     */
    final void hideLoading() {
        try {
            loadingDialog.dismiss(true);
        } catch(Exception ex) {

        }
    }

    /**
     * Hides the dots, next and skip. A later refreshPageState shows them again as the operation
     * allows.
     */
    final void hidePageControls() {
        try {
            indicatorsLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
        } catch(Exception ex) {

        }
    }

    /**
     * Prepares the PIN-attempt page (page 7): closes both name dialogs, re-enables the start
     * button and form that initEnterPin disabled, hides the progress bar, and shows the attempts
     * warning. Each view is looked up in the activity and null-checked, because the page's views
     * may not be present.
     */
    private void showPinAttemptsError() {
        try {
            // Passing null keeps neither name dialog, so both are closed.
            dismissDialogs(null);
            LinearLayout queryLayout = (LinearLayout) findViewById(R.id.queryLayout);
            ProgressBar indeterminateBar = (ProgressBar) findViewById(R.id.indeterminateBar);
            Button b = (Button) findViewById(R.id.btnStart);
            if (b != null) {
                b.setEnabled(true);
            }
            if (queryLayout != null) {
                queryLayout.setEnabled(true);
            }
            if (indeterminateBar != null) {
                indeterminateBar.setVisibility(View.GONE);
            }
            TextView txtError = (TextView) findViewById(R.id.txtError);
            if (txtError != null) {
                // Only the last two attempts show a warning. With attemptsLeft at 4 or 3 the error
                // text stays hidden.
                switch (attemptsLeft) {
                    case 2: {
                        txtError.setText(getString(R.string.pinintento2));
                        txtError.setVisibility(View.VISIBLE);
                    } break;
                    case 1: {
                        txtError.setText(getString(R.string.pinintento3));
                        txtError.setVisibility(View.VISIBLE);
                    } break;
                    default:
                        txtError.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The field is cleared only after dismiss succeeds. If dismiss throws, the reference is kept.
     */
    private void dismissPinEntryDialog() {
        try {
            if(pinDialog != null) {
                pinDialog.dismiss();
                pinDialog = null;
            }
        } catch(Exception ex) {
        }
    }

    private void dismissPinConfirmDialog() {
        try {
            if(pinConfirmDialog != null) {
                pinConfirmDialog.dismiss();
                pinConfirmDialog = null;
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Attaches serialListener to DatabasePaths.devicesRef(scanSerial), replacing any earlier
     * attachment, and arms timeoutTask for ten seconds. timeoutTask calls this method again, so
     * the listener is re-attached every ten seconds until onDataChange sees the serial or
     * onDestroy removes the timeout. An empty serial attaches nothing.
     */
    private void startSerialWatch() {
        try {
            pollingStarted = true;
            if(!scanSerial.equals("")) {
                // Detaching first makes sure at most one attachment of serialListener is live at a
                // time.
                if(serialReference != null) {
                    serialReference.removeEventListener(serialListener);
                    serialReference = null;
                }
                if(serialReference == null) {
                    serialReference = DatabasePaths.devicesRef(scanSerial);
                    serialReference.addValueEventListener(serialListener);
                }
                // Removing before posting keeps a single pending timeout, however often the watch
                // is restarted.
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 10000);
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Hides loading and shows the connection dialog, only while the activity is resumed.
     */
    private void onConnectionLost() {
        try {
            hideLoading();
            if (flow.resumed) {
                connectionDialog.show();
            }
        } catch(Exception ex) {

        }
    }

    private void hideSosDialogSafe() {
        try {
            if(sosDialog != null) {
                sosDialog.dismiss();
                sosDialog = null;
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Returns true only when no ServiceManager instance existed and a new one was created here.
     * Callers use false to call proceedToMain themselves; after true they leave the next step to
     * syncListener. The listener is added in both cases.
     */
    private boolean initSyncSession() {
        boolean kickoff = false;
        try {
            syncSession = ServiceManager.getInstance(SplashPhoneKid.this);
            // If the constructor throws, kickoff stays false and the exception is dropped, so
            // callers behave as if a session already existed.
            if(syncSession == null) {
                syncSession = new ServiceManager(SplashPhoneKid.this);
                kickoff = true;
            }
            syncSession.addListener(syncListener);
        } catch (Exception ex) {
        }
        return kickoff;
    }

    /**
     * The scanning flag stops a second scanner launch until result code 1010 clears it. Operation
     * 3 hides the next button while the scanner is open.
     */
    public void startQrScan() {
        if(!flow.scanning) {
            flow.scanning = true;
            flow.operation = 3;
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, 1010);
        }
    }

    /**
     * Chooses between waiting, the account step and launching Main2Activity. With a stored device
     * it selects it and only waits, showing loading while the device is unregistered and no name
     * dialog is open. Without one, an empty parent name leads to the account step. Otherwise
     * Main2Activity is started once in a cleared task and this activity finishes.
     */
    private void proceedToMain() {
        try {
            SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
            PhoneList ph = new PhoneList(SplashPhoneKid.this);
            String oid = ph.requestInitDevice(SplashPhoneKid.this);
            if(!oid.equals("")) {
                refreshPageState();
                ph.selectDevice(oid);
                // Loading is not forced over an open name dialog, so the user can still finish
                // typing.
                if(!settings.isHijoRegistered(oid) && childNameDialog == null && parentNameDialog == null) {
                    showLoading(true);
                }
            } else {
                String name = settings.getPadreNombre();
                if(name.equals("")) {
                    // The check on operation 12 stops repeated calls from re-posting page 4 and
                    // refreshing again.
                    if(flow.operation != 12) {
                        flow.operation = 12;
                        goToPage(4);
                        refreshPageState();
                    }
                } else {
                    // mainLaunched guards against starting Main2Activity twice, for example when
                    // networkListener and syncListener both call this method.
                    if (!flow.mainLaunched) {
                        flow.mainLaunched = true;
                        ServiceManager.setUnlocked(false);
                        initSyncSession();
                        Intent intent = new Intent(this, Main2Activity.class);
                        // NEW_TASK together with CLEAR_TASK removes this activity's task, so back
                        // from Main2Activity does not return to onboarding.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    }
                }
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Hides the soft keyboard for the window's token. It also sets the window's soft input mode to
     * always hidden, so the keyboard stays closed on later focus changes.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        // This mode stays on the window after the call.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Opens the first PIN dialog and clears pinEnter each time. Exactly four characters moves on
     * to the confirm dialog. Any other length counts an error and reopens this dialog with the
     * pinerror2 text. Cancel clears pinEnter and leaves the page at the PIN step. If building the
     * dialog fails, the activity finishes.
     */
    public void showPinEntryDialog() {
        try {
            hideLoading();
            refreshPageState();
            dismissPinEntryDialog();
            // Every reopen starts from an empty PIN, so a failed confirmation never leaves the old
            // value behind.
            pinEnter = "";

            pinDialog = new Dialog(SplashPhoneKid.this);
            pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pinDialog.setCancelable(false);
            pinDialog.setContentView(R.layout.dialogo_crearpin);
            TextView txtTitulo = (TextView) pinDialog.findViewById(R.id.txtTitulo);
            txtTitulo.setText(R.string.menspin);
            TextView txtMsg = (TextView) pinDialog.findViewById(R.id.txtMsg);
            txtMsg.setVisibility(View.GONE);
            final TextInputEditText pinEdit = (TextInputEditText) pinDialog.findViewById(R.id.nuevoRegistro);
            final TextView txtError = (TextView) pinDialog.findViewById(R.id.txtError);
            // The pinerror2 text appears on every reopen once any bad-length entry has been
            // counted, because pinErrors is never reduced here.
            if(pinErrors > 0) {
                txtError.setText(getString(R.string.pinerror2));
                txtError.setVisibility(View.VISIBLE);
            }
            Button btnOk = (Button) pinDialog.findViewById(R.id.btnOk);
            ButtonLabels.setSaveButton(SplashPhoneKid.this, btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final String pin = pinEdit.getText().toString();
                    pinDialog.dismiss();
                    pinDialog = null;
                    try {
                        // Length is checked on the raw text, so spaces count. Example: "12 4"
                        // passes as four characters.
                        if (pin.length() == 4) {
                            pinEnter = pinEdit.getText().toString();
                            showPinConfirmDialog();
                        } else {
                            pinErrors++;
                            showPinEntryDialog();
                        }
                    } catch (Exception e) {
                        pinEnter = "";
                    }
                }

            });
            Button btnCancel = (Button) pinDialog.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(SplashPhoneKid.this, btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel leaves no dialog open. The PIN step controls come back as
                    // refreshPageState allows.
                    try {
                        pinDialog.dismiss();
                        pinDialog = null;
                        pinEnter = "";
                    } catch (Exception ex2) {

                    }
                }

            });
            pinDialog.show();
        } catch(Exception ex) {
            finish();
        }
    }

    /**
     * Opens the confirm dialog. The second entry must be four characters and match pinEnter after
     * trimming, ignoring case. A match stores pinReenter, saves the demo PIN in demo mode, hides
     * the keyboard and calls registerDevice.
     */
    public void showPinConfirmDialog() {
        try {
            dismissPinConfirmDialog();

            pinConfirmDialog = new Dialog(this);
            pinConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            pinConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pinConfirmDialog.setCancelable(false);
            pinConfirmDialog.setContentView(R.layout.dialogo_crearpin);
            TextView title = (TextView) pinConfirmDialog.findViewById(R.id.txtTitulo);
            title.setText(R.string.menspinrep);
            TextView txtMsg = (TextView) pinConfirmDialog.findViewById(R.id.txtMsg);
            txtMsg.setVisibility(View.GONE);
            final TextInputEditText pinEdit = (TextInputEditText) pinConfirmDialog.findViewById(R.id.nuevoRegistro);
            final TextView txtError = (TextView) pinConfirmDialog.findViewById(R.id.txtError);
            if(pinErrors > 0) {
                txtError.setText(getString(R.string.pinerror2));
                txtError.setVisibility(View.VISIBLE);
            }
            Button btnOk = (Button) pinConfirmDialog.findViewById(R.id.btnOk);
            ButtonLabels.setSaveButton(this, btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String pin = pinEdit.getText().toString();
                        pinConfirmDialog.dismiss();
                        pinConfirmDialog = null;
                        // Example: first "1234", second "1235": the lengths match but the text
                        // differs. The entry dialog reopens with the mismatch error and pinEnter
                        // is cleared.
                        if ((pin.length() != 4) ||
                                !pin.trim().equalsIgnoreCase(pinEnter.trim())) {
                            showPinEntryDialog();
                            // showPinEntryDialog has just assigned pinDialog synchronously, so its
                            // error view can be overwritten here. The mismatch text replaces any
                            // pinerror2 text it set.
                            TextView err = (TextView) pinDialog.findViewById(R.id.txtError);
                            err.setText(getString(R.string.pinerror));
                            err.setVisibility(View.VISIBLE);
                            pinEnter = "";
                            return;
                        } else {
                            // Only the confirmed value reaches pinReenter. registerDevice then
                            // builds its credentials from pinEnter.
                            pinReenter = pin;
                            SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
                            if(settings.isDemo()) {
                                settings.setDemoPin(pin);
                            }
                            hideKeyboard(SplashPhoneKid.this);
                            registerDevice();
                        }
                    } catch (Exception e) {
                        pinEnter = "";
                    }
                }
            });
            Button btnCancel = (Button) pinConfirmDialog.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(this, btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        pinConfirmDialog.dismiss();
                        pinConfirmDialog = null;
                        pinEnter = "";
                    } catch (Exception ex2) {
                        pinEnter = "";
                    }
                }

            });
            pinConfirmDialog.show();
        } catch(Exception ex) {

        }
    }

    /**
     * Clears both PIN strings and shows the PIN page. Callers set the operation themselves;
     * startRegistrationFromBack sets 5.
     */
    private void startPinStep() {
        pinEnter = "";
        pinReenter = "";
        goToPage(5);
        refreshPageState();
    }

    /**
     * Shows one SOS dialog at a time. The field stays set until the dialog is dismissed, so a call
     * while one is open does nothing. needpin is passed on to sendSos and picks the success path
     * in SosEmailResultCallback.
     */
    public void showSosDialog(final boolean needpin) {
        if (sosDialog == null) {
            hideLoading();
            final SettingsStore settings = SettingsStore.getInstance(this);
            sosDialog = new Dialog(SplashPhoneKid.this);
            sosDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            sosDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sosDialog.setCancelable(true);
            sosDialog.setContentView(R.layout.dialogo_sos);
            TextView titulo = (TextView) sosDialog.findViewById(R.id.txtTitulo);
            titulo.setVisibility(View.GONE);
            TextView msg = (TextView) sosDialog.findViewById(R.id.txtMsg);
            msg.setText(R.string.enviomail);
            final EditText mail = (EditText) sosDialog.findViewById(R.id.edCorreo);

            Button btnOk = (Button) sosDialog.findViewById(R.id.btnOk);
            btnOk.setText(this.getString(R.string.enviar));
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The expected address is taken in order: the stored account name, then
                        // the signed-in user's email, then accountMail.
                        String smail = settings.getAccountName().trim();
                        if (smail.equals("")) {
                            if(AuthManager.isLoggedIn()) {
                                smail = AuthManager.getUserEmail();
                            } else {
                                smail = accountMail;
                            }
                        }

                        if (mail.getText().toString().trim().equalsIgnoreCase(smail)) {
                            sosDialog.dismiss();
                            sendSos(smail, needpin);
                        } else {
                            sosDialog.dismiss();
                            final Dialog errMain = new Dialog(SplashPhoneKid.this);
                            errMain.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            errMain.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            errMain.setCancelable(true);
                            errMain.setContentView(R.layout.dialogo_sos);
                            TextView titulo = (TextView) errMain.findViewById(R.id.txtTitulo);
                            titulo.setText(R.string.error);
                            TextView msg = (TextView) errMain.findViewById(R.id.txtMsg);
                            msg.setText(R.string.errormail);
                            EditText mail = (EditText) errMain.findViewById(R.id.edCorreo);
                            mail.setVisibility(View.GONE);
                            Button btnOk = (Button) errMain.findViewById(R.id.btnOk);
                            ButtonLabels.setOkButton(SplashPhoneKid.this, btnOk);
                            btnOk.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        errMain.dismiss();
                                    } catch (Exception ex2) {

                                    }
                                }

                            });
                            Button btnCancel = (Button) errMain.findViewById(R.id.btnCancel);
                            btnCancel.setVisibility(View.GONE);
                            errMain.show();
                        }
                    } catch (Exception ex) {

                    }
                }

            });
            Button btnCancel = (Button) sosDialog.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(SplashPhoneKid.this, btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        sosDialog.dismiss();
                    } catch (Exception ex2) {

                    }
                }

            });

            // Cancel, OK, back and outside touch all end here, which frees the field for the next
            // call.
            sosDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    sosDialog = null;
                }
            });

            sosDialog.show();
        }
    }

    /**
     * Closes both name dialogs except the one passed in, which is kept with its reference intact.
     * Passing null closes both. A dialog that is not open is only forgotten.
     */
    private void dismissDialogs(Dialog pld) {
        try {
            if (childNameDialog != pld) {
                if (childNameDialog != null) {
                    childNameDialog.dismiss();
                }
                childNameDialog = null;
            }
            if (parentNameDialog != pld) {
                if (parentNameDialog != null) {
                    parentNameDialog.dismiss();
                }
                parentNameDialog = null;
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Always hides the connection dialog first. The loading indicator appears only while resumed
     * or when forced. Callers force it after user actions that must show progress even if resume
     * has not happened yet.
     */
    private void showLoading(boolean force) {
        try {
            hideConnectionDialog();
            if(flow.resumed || force) {
                loadingDialog.show();
            }
        } catch(Exception ex) {

        }
    }

    private void hideConnectionDialog() {
        try {
            connectionDialog.dismiss(true);
        } catch(Exception ex) {

        }
    }

    /**
     * Runs after a valid QR code. Demo mode is turned off, and operation 5 is set on both paths.
     * With a session, syncDevice runs; without one, the PIN step opens.
     */
    private void startRegistrationFromBack() {
        SettingsStore.getInstance(this).setDemo(false);

        if(AuthManager.isLoggedIn()) {
            flow.operation = 5;
            // ya se tiene una sesion activa, entonces seguir al registro directamente
            syncDevice();
        } else {
            flow.operation = 5;
            startPinStep();
        }
    }

    /**
     * Returns true whenever a network wait was pending, so onResume skips resumeFlow. Online means
     * the wait is cleared and the flow continues through initSyncSession and proceedToMain.
     * Offline means the connection dialog is shown and the wait stays pending.
     */
    private boolean handleNetworkWait() {

        try {
            if(flow.waitNetwork) {
                boolean exists = NetworkReceiver.isOnline(this);
                if(exists) {
                    flow.waitNetwork = false;
                    initSyncSession();
                    proceedToMain();
                } else {
                    onConnectionLost();
                }
                // True is returned even when still offline, so resumeFlow cannot override the
                // pending wait.
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Onboarding state shared by every handler. Only waitNetwork, authDone and operation are saved
     * across recreation.
     */
    class FlowState {
        public boolean mainLaunched = false;
        public boolean resumed = false;
        public boolean waitNetwork = false;
        public boolean authDone = false;
        public boolean requestingPermission = false;
        public boolean scanning = false;
        /**
         * Starts at -1. pollTask moves it to 0, and the page, button and permission handlers move
         * it through the values 0 to 13.
         */
        public int operation = -1;
        public boolean qrStepReady = false;
        public boolean photoStepReady = false;
        public boolean termsStepReady = false;
        public boolean pinStepReady = false;
        public boolean parentsStepReady = false;
        public boolean mailStepReady = false;
        public boolean accountStepReady = false;
        public boolean termsChecked = false;
        public boolean privacyChecked = false;

        /**
         * Private, but the enclosing activity can still construct it, as the flow field does.
         */
        private FlowState() {}
    }

    /**
     * Forces loading on before the online check, since SosEmailTask hides it again in both
     * outcomes.
     */
    public void sendSos(String mailAddr, boolean pin) {
        showLoading(true);
        SyncUtils.runIfOnline(this, new SosEmailTask(this, mailAddr, pin));
    }

    /**
     * Click handler for the start button on the PIN-attempt page. It disables the button and form,
     * then signs in with the typed PIN. The outcome comes back through the AuthListener callbacks
     * this activity registered in onCreate.
     */
    public void initEnterPin(View v) {
        // pinBusy is static and cleared in finally, so it only blocks re-entry while this call is
        // still running.
        if(!pinBusy) {
            pinBusy = true;
            try {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
                SettingsStore settings = SettingsStore.getInstance(this);
                Button b = (Button) v;
                LinearLayout queryLayout = (LinearLayout) findViewById(R.id.queryLayout);
                ProgressBar indeterminateBar = (ProgressBar) findViewById(R.id.indeterminateBar);

                try {
                    if (b != null) {
                        b.setEnabled(false);
                    }
                    queryLayout.setEnabled(false);
                    showLoading(false);

                    TextInputEditText pinEdit = (TextInputEditText) findViewById(R.id.nuevoRegistro);
                    pinEnter = pinEdit.getText().toString().trim();
                    accountMail = settings.getAccountName();
                    // With no stored account name, the first Google account on the device is used,
                    // and an empty string when there is none.
                    if (accountMail.equals("")) {
                        accountMail = getAccountName();
                        if (accountMail == null) {
                            accountMail = "";
                        }
                    }
                    String useUsername = accountMail;
                    // Demo mode signs in with an empty username and an empty secret, and stores
                    // the typed PIN as the demo PIN.
                    if (settings.isDemo()) {
                        useUsername = "";
                    }
                    String ps = "";
                    if (!settings.isDemo()) {
                        ps = AppUtils.md5Salted(accountMail, pinEnter);
                    }
                    if (settings.isDemo()) {
                        settings.setDemoPin(pinEnter);
                    }
                    // The button and form stay disabled after this call. showPinAttemptsError
                    // re-enables them on the next failed attempt.
                    AuthManager.signIn(this, useUsername, ps);
                } catch (Exception ex) {
                    Log.d("Genio", Log.getStackTraceString(ex));
                    // On a local exception the controls are re-enabled and the progress bar
                    // hidden, so the user can try again.
                    if (b != null) {
                        b.setEnabled(true);
                    }
                    queryLayout.setEnabled(true);
                    indeterminateBar.setVisibility(View.GONE);

                }
            } finally {
                // pinBusy is cleared whether sign-in started or failed.
                pinBusy = false;
            }
        }
    }

    /**
     * Polls the start state. Operation -1 becomes 0 and polls again after one second. At 0 it
     * waits until login state can decide the path. Other operations stop the polling.
     */
    private Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            try {
                PhoneList ph;
                SettingsStore settings;
                switch (flow.operation) {
                    // Before auth is done, the login callbacks are driven by hand when the
                    // isInicioPhoneKid flag is set or no device is stored. Otherwise polling
                    // continues every five seconds.
                    case 0: {
                        if (!flow.authDone) {
                            ph = new PhoneList(SplashPhoneKid.this);
                            settings = SettingsStore.getInstance(SplashPhoneKid.this);
                            if(settings.isInicioPhoneKid() || ph.isEmpty()) {
                                if(AuthManager.isLoggedIn()) {
                                    onLoggedIn();
                                } else {
                                    onLoggedOut();
                                }
                            } else {
                                handler.postDelayed(pollTask, 5000);
                            }
                        } else {
                            // After auth, polling continues every second while waiting for the
                            // network or signed in. Otherwise the controls refresh once and
                            // polling stops.
                            if(flow.waitNetwork || AuthManager.isLoggedIn()) {
                                handler.postDelayed(pollTask, 1000);
                            } else {
                                refreshPageState();
                            }
                        }
                    } break;
                    // Trace from resumeFlow: at -1 it posts this task after two seconds; the task
                    // sets 0 and posts itself again after one second, so the decisions start about
                    // three seconds after resume.
                    case -1: {
                        flow.operation = 0;
                        handler.postDelayed(pollTask, 1000);
                    } break;
                }
            } catch (Exception ex) {

            }
        }

    };

    /**
     * Restarts the serial watch when ten seconds pass with no matching database change.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                startSerialWatch();
            } catch(Exception ex2) {

            }
        }
    };

    /**
     * Watches the device node for scanSerial. A cancelled read tries to restore the session and
     * re-arms the timeout. The first snapshot keyed by the serial starts device sync and detaches
     * the watch.
     */
    private ValueEventListener serialListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError databaseError) {
            try {
                // Recovery needs both account and PIN. Without them the timeout is not re-armed,
                // so the watch goes quiet.
                if (!accountMail.equals("") && !pinEnter.equals("")) {
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 10000);
                    // A signed-in user only gets a token refresh. Otherwise a sign-in with an
                    // empty callback restores the session, and the re-armed timeout re-attaches
                    // the listener later.
                    if (AuthManager.isLoggedIn()) {
                        AuthManager.refreshToken();
                    } else {
                        SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
                        String email = settings.isDemo() ? "" : accountMail;
                        String secret = !settings.isDemo() ? AppUtils.md5Salted(accountMail, pinEnter) : "";
                        LoginCallback loginCallback = new LoginCallback() {
                            @Override
                            public boolean isSkipped() {
                                return false;
                            }

                            @Override
                            public void execute() {
                            }
                        };
                        AuthManager.signInWithCallback(SplashPhoneKid.this, email, secret,
                                loginCallback);
                    }
                }
            } catch(Exception ex) {

            }
        }

        // Detaching after syncDevice means later changes on the node no longer trigger device
        // sync.
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            try {
                // Only a snapshot whose key equals the current scanSerial counts, so a change of
                // serial in the meantime is ignored.
                if (dataSnapshot.getKey().equals(scanSerial)) {
                    handler.removeCallbacks(timeoutTask);
                    syncDevice();
                    if(serialReference != null) {
                        serialReference.removeEventListener(serialListener);
                        serialReference = null;
                    }
                }
            } catch (Exception ex) {
                // A failure while handling the snapshot re-arms the ten-second restart instead of
                // detaching.
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 10000);
            }
        }
    };

    /**
     * A signed-in user is signed out before the activity finishes, with exitTask waiting for
     * sign-out to finish. Otherwise the activity finishes at once.
     */
    private void skipToEnd() {
        if(AuthManager.isLoggedIn()) {
            AuthManager.signOut();
            handler.post(exitTask);
        } else {
            finish();
        }

    }

    /**
     * Signs out and checks again every 100 ms until AuthManager reports no user, then finishes the
     * activity.
     */
    private Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (AuthManager.isLoggedIn()) {
                    AuthManager.signOut();
                    handler.postDelayed(exitTask, 100);
                } else {
                    finish();
                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Returns the MediaStore DATA column of the first row for the URI. A null cursor or a missing
     * column throws, and the try block in onActivityResult catches it.
     */
    public String getImagePath (Uri uri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        res = cursor.getString(column_index);
        return res;
    }

    /**
     * Signed in means the stored account is used and the flow goes through camera permission into
     * the scanner as operation 3. Otherwise the account picker opens as operation 4, and result
     * code 11 continues the flow.
     */
    public void startDeviceSetup() {
        if(AuthManager.isLoggedIn()) {
            flow.operation = 3;
            refreshPageState();
            SettingsStore settings = SettingsStore.getInstance(this);
            accountMail = settings.getAccountName();
            requestCameraPermission();
        } else {
            flow.operation = 4;
            refreshPageState();
            startAccountPicker();
        }
    }

    /**
     * Returns the name of the first account of type "com.google", or null when there is none.
     * Callers replace null with an empty string.
     */
    public String getAccountName() {
        Account[] accounts = AccountManager.get(SplashPhoneKid.this).getAccountsByType("com.google");
        List<String> accountList = new LinkedList<String>();
        for (Account ac : accounts) {
            accountList.add(ac.name);
        }
        if (!accountList.isEmpty()) {
            String name = accountList.get(0);
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    /**
     * Sets operation 3 first. A grant then arrives in onRequestPermissionsResult under operation 3
     * and starts the scanner there. An existing grant starts it at once.
     */
    private void requestCameraPermission() {
        try {
            flow.operation = 3;
            refreshPageState();
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA}, 10001);
            } else {
                startQrScan();
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Restores the flow on resume. When all six input strings are empty it treats the run as fresh
     * and decides from login state and stored devices. Otherwise a partly entered run continues on
     * its current step, and a half-typed PIN is discarded.
     */
    private void resumeFlow() {
        try {
            // All six strings empty happens on a first start or when nothing was saved, since
            // onCreate clears them before restoring.
            if (childName.equals("") && parentName.equals("") && scanSerial.equals("") && accountMail.equals("") && pinEnter.equals("") && pinReenter.equals("")) {
                PhoneList ph;
                SettingsStore settings;
                // An existing session means the flow already ran. Only the login callback is
                // replayed, if signed in.
                if (syncSession != null) {
                    if (AuthManager.isLoggedIn()) {
                        onLoggedIn();
                    }
                    return;
                }
                // Signed in with a stored device: with isInicioPhoneKid clear the main screen
                // opens, unless a new session will report readiness. With the flag set, operation
                // 10 selects the PIN-attempt page below.
                if (AuthManager.isLoggedIn()) {
                    flow.authDone = true;
                    ph = new PhoneList(SplashPhoneKid.this);
                    if(!ph.isEmpty()) {
                        settings = SettingsStore.getInstance(SplashPhoneKid.this);
                        if(!settings.isInicioPhoneKid()) {
                            if (!initSyncSession()) {
                                proceedToMain();
                            }
                        } else {
                            flow.operation = 10;
                        }
                    } else {
                        // Signed in with no stored device means the session is dropped, so the
                        // login steps start over.
                        AuthManager.signOut();

                    }
                }
                // Operations -1 and 0 restart pollTask after removing any pending copy, so only
                // one poll chain runs after each resume.
                switch (flow.operation) {
                    // Operation -1 is the initial state. The first poll in two seconds moves it to
                    // 0.
                    case -1: {
                        hidePageControls();
                        handler.removeCallbacks(pollTask);
                        handler.postDelayed(pollTask, 2000);
                    } return;
                    case 0: {
                        goToPage(0);
                        hidePageControls();
                        handler.removeCallbacks(pollTask);
                        handler.postDelayed(pollTask, 5000);
                    } return;
                    case 2: {
                        goToPage(3);
                    } break;
                    case 10: {
                        goToPage(7);
                        hidePageControls();
                        showPinAttemptsError();
                    } return;
                    case 5: {
                        goToPage(5);
                    } break;
                    case 1: {
                        goToPage(2);
                    } break;
                    case 13: {
                        goToPage(1);
                    } break;
                    case 6: {
                        startPageEight();
                    } break;
                    default:
                        return;
                }
            } else {
                // An in-progress run on the start or QR step just refreshes its controls.
                switch (flow.operation) {
                    case 2:
                    case 0:
                        break;
                    // On the PIN step both entries are cleared, because onPause closed the PIN
                    // dialogs.
                    case 5: {
                        pinEnter = "";
                        pinReenter = "";
                    } break;
                    // Operation 6 shows page 8 with navigation hidden and skips the refresh.
                    case 6: {
                        goToPage(8);
                        hidePageControls();
                    } return;
                    default:
                        return;
                }
            }
            refreshPageState();
        } catch(Exception ex) {
        }
    }

    /**
     * Marks the activity as paused, so showLoading without force and the connection-loss handlers
     * stop showing dialogs. Also stops polling and closes both PIN dialogs, which drops any PIN
     * being typed.
     */
    @Override
    public void onPause(){
        super.onPause();
        flow.resumed = false;
        try {
            handler.removeCallbacks(pollTask);
            hideLoading();
            hideConnectionDialog();
            dismissPinEntryDialog();
            dismissPinConfirmDialog();
            // In operation 7, set after register codes 2 and 4 and a connection failure, leaving
            // the screen signs out and finishes.
            if(flow.operation == 7) {
                skipToEnd();
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Marks the activity resumed. A pending network wait takes priority over resumeFlow.
     */
    @Override
    public void onResume() {
        super.onResume();
        flow.resumed = true;
        try {
            if (!handleNetworkWait()) {
                resumeFlow();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Controls start hidden on every start. Later refreshes show only what the current operation
     * allows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        hidePageControls();
    }

    /**
     * Closes the SOS dialog and cancels a pending parent-fetch retry. After a restart no retry
     * happens until fetchParents is called again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            hideSosDialogSafe();
        } catch (Exception e) {
        }

        try {
            handler.removeCallbacks(fetchParentsTask);
        } catch (Exception e) {
        }
    }

    /**
     * Detaches every listener this activity registered: pager, network, auth, sync session and the
     * database watch with its timeout. When no device is stored, isInicioPhoneKid is set again so
     * the first-run checks apply on the next start.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            pager.setListener(null);
        } catch(Exception ex) {
        }
        try {
            NetworkReceiver.removeListener(networkListener);
            NetworkReceiver.unregister(this);
        } catch(Exception ex2) {
        }
        AuthManager.removeListener(this);
        if(syncSession != null) {
            syncSession.removeListener(syncListener);
        }
        handler.removeCallbacks(timeoutTask);
        if(serialReference != null) {
            serialReference.removeEventListener(serialListener);
            serialReference = null;
        }
        if(pager != null) {
            pager.clearOnPageChangeListeners();
        }
        try {
            if(childNameDialog != null) {
                childNameDialog.dismiss();
            }
        } catch (Exception ex) {
        }
        PhoneList ph = new PhoneList(this);
        if(ph.isEmpty()) {
            SettingsStore settings = SettingsStore.getInstance(this);
            settings.setInicioPhoneKid(true);
        }
    }

    /**
     * Builds the pager, dialogs and buttons, then registers for network and auth events. Saved
     * strings are restored here and again by onRestoreInstanceState. The six input strings are
     * reset first so a fresh start has no leftovers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_phone_kid);
        childName = "";
        parentName = "";
        scanSerial = "";
        accountMail = "";
        pinEnter = "";
        pinReenter = "";
        restoreState(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(0x00002000);
        buttonLayout = (RelativeLayout) findViewById(R.id.button_layout);
        pager = (CustomViewPager) findViewById(R.id.pager);
        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager(),
                new WelcomeListener() {

                    @Override
                    public void onPrivacyClicked() {
                        showPrivacyDialog();
                    }

                    @Override
                    public void onTermsClicked() {
                        showTermsDialog();
                    }

                    // The privacy state is taken from the fragment's isValid(), not from a
                    // separate getter, and the page refreshes at once.
                    @Override
                    public void onTermsToggled() {
                        try {
                            WelcomePageFragment page2 = (WelcomePageFragment)
                                    pagerAdapter.getItem(1);
                            if (page2 != null) {
                                flow.termsChecked = page2.isTermsChecked();
                                flow.privacyChecked = page2.isValid();
                                refreshPageState();
                            }
                        } catch(Exception ex) {
                        }
                    }

                    // The fragment reports reaching or leaving the end of its scroll. setStepFlag
                    // applies this to the current step's ready flag.
                    @Override
                    public void onScrollAtEndChanged(boolean atEnd) {
                        setStepFlag(atEnd);
                    }

                });

        pager.setPagingEnabled(0);
        pager.setAdapter(pagerAdapter);

        // Both indicators need the activity as context and as a second argument, so they can only
        // be built after setContentView.
        loadingDialog = new LoadingIndicator(this, this);
        connectionDialog = new WaitDialog(this, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        skipButton = (Button) findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                skipToEnd();
            }

        });
        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(pagerNavClick);
        nextScanButton = (Button) findViewById(R.id.nextScan);
        nextScanButton.setOnClickListener(pagerNavClick);
        doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(doneClick);

        // Swiping left finishes the activity. Swiping right runs the same step action as the next
        // button, but only when the step's ready flag is set.
        pager.setListener(new PagerNavListener() {

            @Override
            public void onSwipeLeft() {
                exitOnPageBack();
            }

            @Override
            public void onSwipeRight() {
                dispatchPageAction();
            }

        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Scrolling away from position 6 makes the pager background fully transparent
                // once. Any other scroll restores the light colour once. firstPageTransparent is
                // true while the light colour is set, which keeps each change from repeating on
                // every scroll frame.
                if (position == 6 && positionOffset > 0) {
                    if (!firstPageTransparent) {
                        return;
                    }
                    pager.setBackgroundColor(0x00000000);
                    firstPageTransparent = false;
                } else {
                    if (firstPageTransparent) {
                        return;
                    }
                    pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
                    firstPageTransparent = true;
                }
            }

            @Override
            public void onPageSelected(int position) {
                updatePageIndicators(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)  {
            }

        });

        // The receiver is registered after the listener is added, so the first connectivity report
        // reaches networkListener.
        NetworkReceiver.addListener(networkListener);
        NetworkReceiver.register(this);

        setupPageIndicators();
        AuthManager.init(this);
        AuthManager.addListener(this, this);

        // flow.resumed is still false during onCreate, so this call only hides the connection
        // dialog. Loading appears later through forced calls or after resume.
        showLoading(false);
    }

    /**
     * Only the first result is checked. Operations 3 and 4 start the scanner on a grant, and
     * operation 1 continues the permission chain. A denial, or any other operation, only clears
     * the in-flight flag, so the next tap can ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        try {
            // Cleared before the checks, so checkPhotoPermissions can issue the next request in
            // its chain.
            flow.requestingPermission = false;
            switch (flow.operation) {
                case 3:
                case 4: {
                    if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                        startQrScan();
                    }
                } break;
                case 1: {
                    if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                       checkPhotoPermissions();
                    }
                }
            }
        } catch(Exception ex2) {
        }
    }

    private void exitOnPageBack() {
        salir(skipButton);
    }

    /**
     * Swipe-right counterpart of the next button. Unlike pagerNavClick, every step here waits for
     * its ready flag. Operations with no case, such as 3, 6, 7 and 10, do nothing.
     */
    private void dispatchPageAction() {
        switch (flow.operation) {
            case 0: {
                startChildNameStep();
            } break;
            case 2: {
                if(flow.qrStepReady) {
                    startRegistrationStep();
                }
            } break;
            case 1: {
                if(flow.photoStepReady) {
                    checkPhotoPermissions();
                }
            } break;
            case 5: {
                if(flow.pinStepReady) {
                    openPinEntry();
                }
            } break;
            case 8: {
                if(flow.mailStepReady) {
                    startSosStep();
                }
            } break;
            case 13: {
                if (flow.termsStepReady && flow.termsChecked && flow.privacyChecked) {
                    startPhotoStep();
                }
            } break;
            case 12: {
                if(flow.accountStepReady) {
                    startAccountStep();
                }
            } break;
            case 11: {
                if(flow.mailStepReady) {
                    resetToStart();
                }
            } break;
            case 9: {
                if(flow.parentsStepReady) {
                    noOpStep();
                }
            } break;
        }
    }

    /**
     * Returns to the first page as operation 0. updatePageIndicators keeps 0 when page 0 is
     * selected.
     */
    private void resetToStart() {
        flow.operation = 0;
        goToPage(0);
    }

    /**
     * Three paths. No stored device only refreshes controls. A PIN typed in this run starts or
     * reuses the session and stores the PIN. Otherwise, with isInicioPhoneKid clear, the flow
     * continues when online, and with it set the PIN-attempt page opens.
     */
    @Override
    public void onLoggedIn() {
        hideLoading();
        SettingsStore settings = SettingsStore.getInstance(this);
        PhoneList ph = new PhoneList(this);
        // With no stored device the user stays on the current onboarding step.
        if(ph.isEmpty()) {
            refreshPageState();
        } else if (!pinEnter.equals("")) {
            showLoading(false);

            boolean active = initSyncSession();
            if (!active) {
                proceedToMain();
            }
            settings.setPin(pinEnter);
            settings.setInicioPhoneKid(false);
        } else {
            // Both name dialogs are closed, since this path either leaves for the main screen or
            // shows page 7.
            dismissDialogs(null);
            if(!settings.isInicioPhoneKid()) {
                LoginCallback cb = new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        // Offline, waitNetwork is set so networkListener or handleNetworkWait
                        // continue the same steps once the connection returns.
                        flow.waitNetwork = true;
                        onConnectionLost();
                        flow.authDone = true;
                        return false;
                    }

                    @Override
                    public void execute() {
                        flow.waitNetwork = false;
                        showLoading(false);

                        boolean active = initSyncSession();
                        if (!active) {
                            proceedToMain();
                        }
                        flow.authDone = true;
                    }
                };
                SyncUtils.runIfOnline(this, cb);
                return;
            }
            // With the isInicioPhoneKid flag set, a stored session still needs the PIN, so the
            // attempt page opens.
            goToPage(7);
            hidePageControls();
            showPinAttemptsError();
        }
        flow.authDone = true;
    }

    /**
     * With no stored device, all stored credentials and the demo flag are wiped so the next run
     * starts from scratch. Otherwise the call counts a failed sign-in, and the fourth failure
     * finishes the activity.
     */
    @Override
    public void onLoggedOut() {
        flow.authDone = true;
        PhoneList ph = new PhoneList(this);
        SettingsStore settings = SettingsStore.getInstance(this);
        settings.getAccountName();
        // Polling is not stopped on this path, so pollTask may call back here again.
        if(ph.isEmpty()) {
            settings.setAccountName("");
            settings.setPin("");
            settings.setInicioPhoneKid(true);
            settings.setDemo(false);
            hideLoading();
            return;
        }
        handler.removeCallbacks(pollTask);
        hideLoading();
        // Example from 4: failures lower the count to 3, 2 and 1, each showing page 7; the fourth
        // reaches 0 and finishes.
        attemptsLeft--;
        if(attemptsLeft <= 0) {
            finish();
            return;
        }
        goToPage(7);
        hidePageControls();
        showPinAttemptsError();
    }

    @Override
    public void onAuthStateChanged() {
    }

    /**
     * Adds seven dot views to the circles layout and paints them for page 0.
     */
    private void setupPageIndicators() {

        try {
            indicatorsLayout = (LinearLayout) findViewById(R.id.circles);
            float scale = getResources().getDisplayMetrics().density;
            // Converts 5 dp to pixels with rounding. Example: density 2.0 gives (int)(10.5), which
            // is 10; density 1.5 gives 8.
            int dpAsPixels = (int) (5 * scale + 0.5f);

            for (int i = 0; i < 7; i++) {
                ImageView circle = new ImageView(this);
                circle.setImageResource(R.drawable.ic_swipe_indicator2_white_18dp);
                circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                circle.setAdjustViewBounds(true);
                circle.setPadding(dpAsPixels, 0, dpAsPixels, 0);
                indicatorsLayout.addView(circle);
            }
            updatePageIndicators(0);

        } catch (Exception ex) {

        }
    }

    /**
     * Shared by the next button and the scan button. Unlike dispatchPageAction, most steps run
     * without checking their ready flag. Any operation with no case advances the pager by one
     * page.
     */
    private View.OnClickListener pagerNavClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (flow.operation) {
                case 0: {
                    startChildNameStep();
                } break;
                // Example: with the terms page ready, startPhotoStep posts the move and clears
                // photoStepReady, because the pager still reports page 1. The
                // checkPhotoPermissions that follows then does nothing until the photo page is
                // scrolled.
                case 13:
                    if (flow.termsStepReady && flow.termsChecked && flow.privacyChecked) {
                        startPhotoStep();
                    }
                    // falls through to the photo step
                case 1: {
                    checkPhotoPermissions();
                } break;
                case 2: {
                    startRegistrationStep();
                } break;
                // While the scanner is open (3) or on the PIN-attempt page (10), taps are ignored.
                case 3:
                case 10: {
                } break;
                case 5: {
                    openPinEntry();
                } break;
                case 6: {
                    goToPage(0);
                    refreshPageState();
                } break;
                case 7: {
                    skipToEnd();
                } break;
                case 8: {
                    startSosStep();
                } break;
                case 11: {
                    resetToStart();
                } break;
                case 12: {
                    startAccountStep();
                } break;
                // Covers 9 and any other unlisted operation.
                default: {
                    goToPage(pager.getCurrentItem() + 1);
                } break;
            }
        }

    };

    /**
     * While not waiting for the network, the first back press only shows a toast. Any later press,
     * or any press during a network wait, closes the activity.
     */
    @Override
    public void onBackPressed() {
        if(!flow.waitNetwork) {
            if(backPressCount == 0) {
                backPressCount++;
                Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        super.onBackPressed();
        finish();
    }

    /**
     * BackListener hook, routed through the same two-press logic.
     */
    @Override
    public void onBackPressed2() {
        onBackPressed();
    }

    /**
     * Every result first hides loading and refreshes controls. Camera codes 1101 and 1102 take
     * cameraFile's path, and gallery codes 1111 and 1112 resolve the picked URI. Codes ending in 1
     * set the child avatar; codes ending in 2 set the parent avatar and also advance a page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hiding loading here covers results that return without any later step showing it again.
        hideLoading();
        refreshPageState();
        try {
            switch (requestCode) {
                // The avatar is stored first, then decoded back from settings and run through
                // ImageUtils at 128 by 128.
                case 1101: {
                    if (resultCode == RESULT_OK) {
                        lastCameraPath = cameraFile.getAbsolutePath();
                        SettingsStore settings = SettingsStore.getInstance(this);
                        settings.setAvatarHijo(lastCameraPath);
                        Bitmap bitmap = BitmapFactory.decodeFile(
                                SettingsStore.getInstance(
                                        this.getApplicationContext()).getAvatarHijo());
                        bitmap = ImageUtils.prepareBitmap(bitmap);
                        ImageUtils.resize(ImageUtils.toByteArray(bitmap), bitmap.getWidth(), bitmap.getHeight(), 128, 128);
                        Log.d("CAM", lastCameraPath);
                    }
                } break;
                // Only the parent-avatar results move the pager forward after saving.
                case 1102: {
                    if (resultCode == RESULT_OK) {
                        lastCameraPath = cameraFile.getAbsolutePath();
                        SettingsStore settings = SettingsStore.getInstance(this);
                        settings.setAvatarPadre(lastCameraPath);
                        Bitmap bitmap = BitmapFactory.decodeFile(
                                SettingsStore.getInstance(
                                        this.getApplicationContext()).getAvatarPadre());
                        bitmap = ImageUtils.prepareBitmap(bitmap);
                        ImageUtils.resize(ImageUtils.toByteArray(bitmap), bitmap.getWidth(), bitmap.getHeight(), 128, 128);
                        Log.d("CAM", lastCameraPath);
                        goToPage(pager.getCurrentItem() + 1);
                        refreshPageState();
                    }
                } break;
                // A gallery pick stores the resolved file path, not the content URI, as the
                // avatar.
                case 1111: {
                    if (resultCode == RESULT_OK) {
                        imageUri = data.getData();
                        lastGalleryPath = getImagePath(imageUri);
                        SettingsStore settings = SettingsStore.getInstance(this);
                        settings.setAvatarHijo(lastGalleryPath);
                        Bitmap bitmap = BitmapFactory.decodeFile(
                                SettingsStore.getInstance(
                                        this.getApplicationContext()).getAvatarHijo());
                        bitmap = ImageUtils.prepareBitmap(bitmap);
                        ImageUtils.resize(ImageUtils.toByteArray(bitmap), bitmap.getWidth(), bitmap.getHeight(), 128, 128);
                        Log.d("GAL", lastGalleryPath);
                    }
                } break;
                case 1112: {
                    if (resultCode == RESULT_OK) {
                        imageUri = data.getData();
                        lastGalleryPath = getImagePath(imageUri);
                        SettingsStore settings = SettingsStore.getInstance(this);
                        settings.setAvatarPadre(lastGalleryPath);
                        Bitmap bitmap = BitmapFactory.decodeFile(
                                SettingsStore.getInstance(
                                        this.getApplicationContext()).getAvatarPadre());
                        bitmap = ImageUtils.prepareBitmap(bitmap);
                        ImageUtils.resize(ImageUtils.toByteArray(bitmap), bitmap.getWidth(), bitmap.getHeight(), 128, 128);
                        Log.d("GAL", lastGalleryPath);
                        goToPage(pager.getCurrentItem() + 1);
                        refreshPageState();
                    }
                } break;
                // Clears the scanning flag so a new scan can start, then checks the scanned code.
                case 1010: {
                    flow.scanning = false;
                    if (resultCode == RESULT_OK) {
                        String code = data.getStringExtra("codeqr");
                        if (code != null) {
                            // A valid code is transformed by AppUtils.rotateKey and becomes
                            // scanSerial, then registration starts from the saved login state.
                            boolean valid = AppUtils.isValidCode(this, code, true);
                            if (valid) {
                                code = AppUtils.rotateKey(code);
                                scanSerial = code;
                                startRegistrationFromBack();
                                return;
                            } else {
                                // An invalid code reopens the scanner straight away; scanning is
                                // already false, so the launch is not blocked.
                                startQrScan();
                                return;
                            }
                        } else {
                            // A missing code or a cancelled scan returns to the QR step as
                            // operation 2.
                            flow.operation = 2;
                        }
                    } else {
                        flow.operation = 2;
                    }
                    refreshPageState();
                } break;
                // Account picker result. OK stores the chosen name, then asks for the camera or
                // opens the scanner. Cancel returns to the QR step. Any other code returns without
                // a refresh.
                case 11: {
                    if(resultCode == RESULT_OK) {
                        accountMail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
                        if(res != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.CAMERA}, 10001);
                            return;
                        }
                        else {
                            // The scanner launch is posted to the UI thread queue and runs after
                            // this callback has returned.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startQrScan();
                                }
                            });
                            return;
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        flow.operation = 2;
                    } else {
                        return;
                    }
                    refreshPageState();
                } break;
            }
        } catch(Exception ex2) {
            Log.d("Genio", ex2.toString());
        }
    }

}
