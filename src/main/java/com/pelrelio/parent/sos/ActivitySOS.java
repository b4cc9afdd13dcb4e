/*
 * Shows and edits the emergency contacts of the entry PhoneList.SELECTED: three email addresses, a
 * phone and an emergency phone. loadFields fills the fields from SettingsStore, and each field
 * remembers its trimmed text when it gains focus. When it loses focus (pressing Enter clears it),
 * a changed value is sent through a ContactSync call wrapped in SyncUtils.runIfOnline. onCreate
 * registers the activity with ContactSync, and the SyncListener callbacks show, dismiss or reload
 * around that. sosListener is attached to the session only between onResume and onPause, and
 * onPause also saves whichever field still holds focus. Back and up navigation store the save menu
 * item's enabled state through setDisqueteSos.
 */
package com.pelrelio.parent.sos;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;

import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import app.sync.ContactSync;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncUtils;

import app.help.HelpDialog;

import app.common.SettingsStore;

/**
 * The SyncListener callbacks (onReady, onCompleted, onUpdated, onCanceled) drive loadingIndicator,
 * and onBackPressed2 comes from one of the two interfaces.
 */
public class ActivitySOS  extends AppCompatActivity implements SyncListener, BackListener {
    private EditText emailField1, emailField2, emailField3, phoneField, emergencyPhoneField;
    private String emailPattern = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}";
    private int readyColor;
    private LoadingIndicator loadingIndicator = null;
    private View baseLayout = null;
    private ServiceManager session = null;
    private MenuItem saveMenuItem;
    /**
     * Each value is the field's trimmed text captured when that field gained focus; a save sends a
     * value only when the text differs from this snapshot.
     */
    private String lastEmergencyPhone = "", lastPhone = "", lastEmail1 = "", lastEmail2 = "", lastEmail3 = "";
    private WaitDialog trigger = null;
    private Drawable saveIcon;
    private TextView statusView;
    private boolean resumed = false;
    /**
     * These codes say which field holds focus; dispatchPendingSave maps focusedField back to its
     * save method.
     */
    private static final int EDITING_EMAIL_1 = 1;
    private static final int EDITING_EMAIL_2 = 2;
    private static final int EDITING_EMAIL_3 = 3;
    private static final int EDITING_PHONE = 0;
    private static final int EDITING_EMERGENCY_PHONE = 4;
    /**
     * Every save method resets focusedField to this value, so a save that runs twice for one focus
     * session does nothing the second time.
     */
    private static final int EDITING_NONE = -1;
    private int focusedField = EDITING_NONE;

    /**
     * Called from onPause to save the field that still has focus, since no focus-loss event has
     * saved it yet. With EDITING_NONE it does nothing.
     */
    private void dispatchPendingSave() {
        switch (focusedField) {
            case EDITING_PHONE:
                savePhone();
                break;
            case EDITING_EMAIL_1:
                saveEmail1();
                break;
            case EDITING_EMAIL_2:
                saveEmail2();
                break;
            case EDITING_EMAIL_3:
                saveEmail3();
                break;
            case EDITING_EMERGENCY_PHONE:
                saveEmergencyPhone();
                break;
            default:
                break;
        }
    }


    /**
     * Sends the first address only when the trimmed text changed since focus was gained and is
     * either empty or a full match of emailPattern. An invalid non-empty address is dropped
     * without any call or message, and the field keeps its text.
     */
    private void saveEmail1() {
        try {
            final String value = emailField1.getText().toString().trim();

            if (!value.equals(lastEmail1)) {
                // An empty value is allowed so the user can clear a stored address.
                if (value.equals("") || value.matches(emailPattern)) {
                    SyncUtils.runIfOnline(this, new LoginCallback() {
                        @Override
                        public void execute() {
                            // value is final, so the callback sends the text captured at save time
                            // even if it runs later.
                            ContactSync.setEmail1(PhoneList.SELECTED, value);
                        }

                        @Override
                        public boolean isSkipped() { return false; }
                    });
                }
            }
        } catch (Exception e) {
            Log.d("ActivitySOS", Log.getStackTraceString(e));
        }

        // The reset sits after the try block, so it happens even when reading the field or
        // starting the sync throws.
        focusedField = EDITING_NONE;
    }

    /**
     * Same rule as saveEmail1, applied to the second field and compared with lastEmail2.
     */
    private void saveEmail2() {
        try {
            final String value = emailField2.getText().toString().trim();
            if (!value.equals(lastEmail2)) {
                if (value.equals("") || value.matches(emailPattern)) {
                    SyncUtils.runIfOnline(this, new LoginCallback() {
                        @Override
                        public void execute() {

                            ContactSync.setEmail2(PhoneList.SELECTED, value);
                        }

                        @Override
                        public boolean isSkipped() { return false; }
                    });
                }
            }
        } catch (Exception e) {
            Log.d("ActivitySOS", Log.getStackTraceString(e));
        }

        focusedField = EDITING_NONE;
    }

    /**
     * Same rule as saveEmail1, applied to the third field and compared with lastEmail3.
     */
    private void saveEmail3() {
        try {
            final String value = emailField3.getText().toString().trim();

            if (!value.equals(lastEmail3)) {
                if (value.equals("") || value.matches(emailPattern)) {
                    SyncUtils.runIfOnline(this, new LoginCallback() {
                        @Override
                        public void execute() {
                            ContactSync.setEmail3(PhoneList.SELECTED, value);
                        }

                        @Override
                        public boolean isSkipped() { return false; }
                    });
                }
            }
        } catch (Exception e) {
            Log.d("ActivitySOS", Log.getStackTraceString(e));
        }

        focusedField = EDITING_NONE;
    }


    /**
     * Unlike the email saves, this one does no format check: any changed trimmed text, including
     * an empty one, is passed to setParentEmail.
     */
    private void saveEmergencyPhone() {
        try {
            final String value = emergencyPhoneField.getText().toString().trim();

            if (!value.equals(lastEmergencyPhone)) {
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public void execute() {
                        ContactSync.setParentEmail(PhoneList.SELECTED, value);
                    }

                    @Override
                    public boolean isSkipped() { return false; }
                });
            }
        } catch (Exception e) {
            Log.d("ActivitySOS", Log.getStackTraceString(e));
        }

        focusedField = EDITING_NONE;
    }

    /**
     * Sends any changed trimmed phone text, with no format check, through ContactSync.setPhone.
     */
    private void savePhone() {
        try {
            final String value = phoneField.getText().toString().trim();

            if (!value.equals(lastPhone)) {
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public void execute() {

                        ContactSync.setPhone(PhoneList.SELECTED, value);
                    }

                    @Override
                    public boolean isSkipped() { return false; }
                });
            }
        } catch (Exception e) {
            Log.d("ActivitySOS", Log.getStackTraceString(e));
        }

        focusedField = EDITING_NONE;
    }

    /**
     * Added to the session in onResume and removed in onPause, so these callbacks arrive only
     * while the screen is in the foreground.
     */
    SyncCallback sosListener = new SyncCallback() {
        @Override
        public void onChanged(boolean success) {
            try {
                // The resumed check stops the wait dialog from being shown or dismissed after
                // onPause. A failed change shows the dialog and a successful one dismisses it.
                if (trigger != null && resumed) {
                    if (!success) {
                        trigger.show();
                    } else {
                        trigger.dismiss(true);
                    }
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                // After restartAtLauncher the activity closes and its task is removed, which ends this
                // screen.
                if (session != null) {
                    // Only reached when onCreate got a session.
                    session.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception ignore) {
            }
        }

        // After a failure, refreshes the toolbar status, registers with ContactSync again (passing
        // false where onCreate passes true) and shows the latest cached notification for the
        // selected entry.
        @Override
        public void onFailed() {
            try {
                refreshStatus();

                ContactSync.register(ActivitySOS.this, PhoneList.SELECTED, false, ActivitySOS.this);

                NotificationCache notificationCache = new NotificationCache(ActivitySOS.this, PhoneList.SELECTED);

                notificationCache.showLatest(ActivitySOS.this);
            } catch (Exception ignore) {
            }
        }
    };


    /**
     * Passes the getHijoNombre text and the isConectado flag for the selected entry, together with
     * the toolbar status view created in onCreate, to UiHelper.showChildStatus. Any failure leaves
     * the status unchanged.
     */
    private void refreshStatus() {
        try {
            SettingsStore store = SettingsStore.getInstance(this);
            String status = store.getHijoNombre(PhoneList.SELECTED);
            boolean warning = store.isConectado(PhoneList.SELECTED);

            UiHelper.showChildStatus(this, statusView, status, warning);
        } catch (Exception ignore) {
        }
    }

    /**
     * For each field, a non-empty stored value turns the text readyColor and adds a check-box
     * drawable on the right. An empty value removes all compound drawables and keeps the default
     * color set just before it.
     */
    private void loadFields() {
        try {
            final SettingsStore store = SettingsStore.getInstance(this);
            //Email
            emailField1.setTextColor(getResources().getColor(R.color.colorTextValidation));
            // The second and third email fields start in the error color, while the first starts
            // in colorTextValidation.
            emailField2.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            emailField3.setTextColor(getResources().getColor(R.color.colorTextValidationError));


            readyColor = getResources().getColor(R.color.colorTextValidationReady);

            // This inner try lets a failure while reading the emails still fall through to the
            // enabling and phone steps below.
            try {
                String value = store.getCorreo1(PhoneList.SELECTED);
                if (!value.equals("")) {
                    emailField1.setTextColor(readyColor);
                    emailField1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkedbox, 0);
                } else {
                    emailField1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                emailField1.setText(value);
                value = store.getCorreo2(PhoneList.SELECTED);
                if (!value.equals("")) {
                    emailField2.setTextColor(readyColor);
                    emailField2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkedbox, 0);
                } else {
                    emailField2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                emailField2.setText(value);
                value = store.getCorreo3(PhoneList.SELECTED);
                if (!value.equals("")) {
                    emailField3.setTextColor(readyColor);
                    emailField3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkedbox, 0);
                } else {
                    emailField3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                emailField3.setText(value);
            } catch (Exception e) {
                Log.d("Genio", Log.getStackTraceString(e));
            }
            emailField1.setEnabled(true);
            emailField2.setEnabled(!emailField1.getText().toString().equals(""));
            emailField3.setEnabled(!emailField2.getText().toString().equals(""));

            // Same coloring and drawable rule as the emails, applied to the phone and then the
            // emergency phone.
            String value = store.getTlfno(PhoneList.SELECTED);
            phoneField.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            if (!value.equals("")) {
                phoneField.setTextColor(readyColor);
                phoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkedbox, 0);
            } else {
                phoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            phoneField.setText(value);

            value = store.getTlfnoEmergencias(PhoneList.SELECTED);
            emergencyPhoneField.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            if (!value.equals("")) {
                emergencyPhoneField.setTextColor(readyColor);
                emergencyPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkedbox, 0);
            } else {
                emergencyPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            emergencyPhoneField.setText(value);
        } catch (Exception ignore) {
        }
    }
    public MenuItem getSaveMenuItem(){
        return saveMenuItem;
    }
    @Override
    public void onReady() {
        try {
            // Shown when ContactSync reports it is ready; onCompleted, onUpdated and onCanceled
            // dismiss it.
            loadingIndicator.show();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onCompleted() {
        try {
            loadingIndicator.dismiss(true);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onUpdated() {
        // Reloading and dismissing sit in separate try blocks, so the indicator is dismissed even
        // if the reload fails.
        try {
            loadFields();
        } catch (Exception ignore) {
        }

        try {
            loadingIndicator.dismiss(true);
        } catch (Exception ignore) {
        }
    }

    /**
     * Every path that finishes the activity, including back, up and onBackPressed2, plays the
     * slide-out animation from here.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    public void setSaveMenuItem(MenuItem m){
        saveMenuItem=m;
    }
    public void setSaveIcon(Drawable d){
        saveIcon = d;
    }
    /**
     * Stores whether the save menu item is enabled through setDisqueteSos, then finishes.
     * getSaveMenuItem is filled in onCreateOptionsMenu.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        if(getSaveMenuItem().isEnabled()){
            SettingsStore.getInstance(this).setDisqueteSos(true);
        }else{
            SettingsStore.getInstance(this).setDisqueteSos(false);
        }
        finish();
    }

    @Override
    public void onCanceled() {
        try {
            loadingIndicator.dismiss(true);
        } catch (Exception ignore) {
        }
    }

    /**
     * If getInstanceOrRedirect returns null, nothing below is set up and the views stay null. The
     * lifecycle methods further down run their work inside try blocks that ignore exceptions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = ServiceManager.getInstanceOrRedirect(this);
        // The wait dialog is created before the session check, so trigger exists even when the
        // rest of the setup is skipped.
        trigger = new WaitDialog(this, this);

        if (session != null) {
            try {
                setContentView(R.layout.sos_activity);

                baseLayout = findViewById(R.id.baseLayout);

                loadingIndicator = new LoadingIndicator(this, this);
                statusView = UiHelper.setupToolbar(null, this, getString(R.string.sos), helpListener);

                refreshStatus();


            } catch (Exception e) {
                Log.d("Genio", Log.getStackTraceString(e));
            }
            LinearLayout activityLayout = (LinearLayout) findViewById(R.id.layoutEmergencies);
            activityLayout.setVisibility(View.GONE);
            setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

            emailField1 = (EditText) findViewById(R.id.edCorreo1);
            emailField2 = (EditText) findViewById(R.id.edCorreo2);
            emailField3 = (EditText) findViewById(R.id.edCorreo3);
            phoneField = (EditText) findViewById(R.id.edTlfno);
            emergencyPhoneField = (EditText) findViewById(R.id.edTlfnoEmergencies);
            // The fields are loaded before the focus listeners are attached; each lastX snapshot
            // is taken from this loaded text when the field first gains focus.
            loadFields();

            // Each field is saved when it loses focus; Enter clears the focus.


            emailField1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        saveEmail1();
                    } else {
                        lastEmail1 = emailField1.getText().toString().trim();
                        focusedField = EDITING_EMAIL_1;
                    }
                }
            });

            // On Enter key-down, clearing focus triggers the focus-loss save above, and returning
            // true consumes the key so the field does not handle it. Other keys and key-up events
            // are passed on.
            emailField1.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v,
                                     int keyCode,
                                     KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        emailField1.clearFocus();

                        return true;
                    }

                    return false;
                }
            });

            // Same focus and Enter handling as the first address, applied to the second field.
            emailField2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        saveEmail2();
                    } else {
                        lastEmail2 = emailField2.getText().toString().trim();
                        focusedField = EDITING_EMAIL_2;
                    }
                }
            });

            emailField2.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v,
                                     int keyCode,
                                     KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        emailField2.clearFocus();

                        return true;
                    }

                    return false;
                }
            });

            // Same focus and Enter handling as the first address, applied to the third field.
            emailField3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        saveEmail3();
                    } else {
                        lastEmail3 = emailField3.getText().toString().trim();
                        focusedField = EDITING_EMAIL_3;
                    }
                }
            });

            emailField3.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v,
                                     int keyCode,
                                     KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        emailField3.clearFocus();

                        return true;
                    }

                    return false;
                }
            });
            // Same focus and Enter handling, with savePhone and lastPhone.
            phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        savePhone();
                    } else {
                        lastPhone = phoneField.getText().toString().trim();
                        focusedField = EDITING_PHONE;
                    }
                }
            });

            phoneField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v,
                                     int keyCode,
                                     KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        phoneField.clearFocus();

                        return true;
                    }

                    return false;
                }
            });

            // Same focus and Enter handling, with saveEmergencyPhone and lastEmergencyPhone.
            emergencyPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        saveEmergencyPhone();
                    } else {
                        lastEmergencyPhone = emergencyPhoneField.getText().toString().trim();
                        focusedField = EDITING_EMERGENCY_PHONE;
                    }
                }
            });

            emergencyPhoneField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v,
                                     int keyCode,
                                     KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        emergencyPhoneField.clearFocus();

                        return true;
                    }

                    return false;
                }
            });

            // The first registration with ContactSync, passing true and this activity as the
            // SyncListener. The indicator shown here is dismissed by onCompleted, onUpdated or
            // onCanceled.
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public void execute() {
                    loadingIndicator.show();

                    ContactSync.register(ActivitySOS.this, PhoneList.SELECTED, true, ActivitySOS.this);
                }


                @Override
                public boolean isSkipped() {
                    return false;
                }
            });
        }
    }

    /**
     * Both menu items are hidden. The save item is still kept so back and up can read its enabled
     * state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem m;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        m = menu.findItem(R.id.mnuGuardar);
        m.setVisible(false);
        setSaveMenuItem(m);

        return true;
    }

    /**
     * Dismisses the indicator and unregisters from ContactSync so no further SyncListener calls
     * reach this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            loadingIndicator.dismiss(true);

            ContactSync.unregister(ActivitySOS.this);
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The pending field is saved first. resumed is then cleared, so a late onChanged cannot reopen
     * the dialog, and the dialog is dismissed before the session listener is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            dispatchPendingSave();

            resumed = false;

            trigger.dismiss(true);

            session.removeListener(sosListener);
        } catch (Exception ignore) {
        }
    }

    /**
     * Marks the screen as resumed, shows the wait dialog when offline, and attaches sosListener so
     * session changes show or dismiss it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            resumed = true;

            UiHelper.onActivityResumed(this);
            if (!NetworkReceiver.isOnline(this)) {
                trigger.show();
            }
            session.addListener(sosListener);
            // onPause saved the field that kept focus and cleared focusedField: it is tracked again
            // from its saved text, so later edits in it are saved too.
            View focused = getWindow().getDecorView().findFocus();
            // Replays the focus-gain callback: this recaptures the lastX snapshot and focusedField
            // for the field that still has focus.
            if (focused != null && focused.getOnFocusChangeListener() != null) {
                focused.getOnFocusChangeListener().onFocusChange(focused, true);
            }
        } catch (Exception ignore) {
        }
    }



    /**
     * The info button shows a HelpDialog only when its shouldShow allows it. The help button
     * passes the help_sos string array to UiHelper.showHelp with a listener that overrides
     * nothing.
     */
    final UiHelper.ToolbarListener helpListener=new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                HelpDialog d = new HelpDialog(ActivitySOS.this, 32768);

                if (d.shouldShow()) {
                    d.show();
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onHelpClick() {
            try {
                UiHelper.showHelp(ActivitySOS.this, 64, R.array.help_sos, new HighlightLayout.HighlightListener() {});
            } catch (Exception ignore) {
            }
        }
    };
    /**
     * Unlike onBackPressed, this only finishes and does not call setDisqueteSos.
     */
    @Override
    public void onBackPressed2() {
        finish();
    }
    /**
     * Stores the same save-item state as onBackPressed, finishes, and returns true so the up
     * navigation counts as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if(getSaveMenuItem().isEnabled()){
            SettingsStore.getInstance(this).setDisqueteSos(true);
        }else{
            SettingsStore.getInstance(this).setDisqueteSos(false);
        }
        finish();
        return true;
    }
}
