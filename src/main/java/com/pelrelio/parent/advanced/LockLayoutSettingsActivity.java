/*
 * Shows and edits two phone numbers and two call toggles for the device in PhoneList.SELECTED.
 * onCreate wires the views and starts a ContactSync registration with this activity as its
 * SyncListener. onUpdated redraws the toggles and fields from SettingsStore through
 * refreshControls. A phone edit is sent when its field loses focus: gaining focus records the
 * current text and pendingField, and losing focus, or onPause through saveFocusedField, sends the
 * trimmed text only if it changed. sessionListener is added in onResume and removed in onPause; it
 * shows the WaitDialog while the session result is false and leaves for the launcher when the
 * session completes.
 */
package com.pelrelio.parent.advanced;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import app.sync.SyncManager;
import app.sync.SyncUtils;

import app.help.HelpDialog;

import com.pelrelio.genio.R;

import app.common.SettingsStore;

public class LockLayoutSettingsActivity extends AppCompatActivity implements SyncListener, BackListener {


    /**
     * Shown while ContactSync loads. onReady shows it, the other three listener callbacks dismiss
     * it, and so does onDestroy.
     */
    private LoadingIndicator lockController = null;

    private View baseLayout = null;

//-------------------------------------------------------------------------------------------------

    private ServiceManager sessionManager = null;
	/**
	 * Driven by sessionListener and by the connectivity check in onResume, and dismissed in
	 * onPause.
	 */
	private WaitDialog lockStateController = null;
	/**
	 * True only between onResume and onPause; sessionListener.onChanged ignores session changes
	 * while it is false, so the dialog is not shown over a paused screen.
	 */
	private boolean resumed = false;

//-------------------------------------------------------------------------------------------------

	private ImageButton emergencyCallButton, padCallButton;
    private EditText emergencyPhoneField = null;
    private EditText parentPhoneField = null;
    private TextView titleView;



//-------------------------------------------------------------------------------------------------

    private MenuItem saveItem;
    /**
     * Holds null until onCreateOptionsMenu runs, and onSupportNavigateUp reads it through this
     * getter.
     */
    public MenuItem getSaveItem() {
        return saveItem;
    }
    public Drawable getSaveIcon() {
        return saveIcon;
    }
    public void setSaveItem(MenuItem saveItem) {
        this.saveItem = saveItem;
    }
    public void setSaveIcon(Drawable saveIcon) {
        this.saveIcon = saveIcon;
    }

    private Drawable saveIcon;
//-------------------------------------------------------------------------------------------------

    @Override
    public void onReady() {
        // The try blocks swallow failures, such as a null indicator when onCreate returned early
        // because there was no session.
        try {
            lockController.show();
        } catch (Exception e) { }
    }

    @Override
    public void onCompleted() {
        try {
            lockController.dismiss(true);
        } catch (Exception e) { }
    }


    @Override
    public void onUpdated() {

        // The controls are refreshed before the indicator is dismissed, so it hides only once the
        // fields show the new values. Separate try blocks let the dismiss run even if the refresh
        // fails.
        try {
            refreshControls();
        } catch (Exception e) { }

        try {
            lockController.dismiss(true);
        } catch (Exception e) {}
    }

    @Override
    public void onCanceled() {
        try {
            lockController.dismiss(true);
        } catch (Exception e) {}
    }

//-------------------------------------------------------------------------------------------------

    UiHelper.ToolbarListener helpListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {


            try {
                HelpDialog md = new HelpDialog(LockLayoutSettingsActivity.this, 32768);
               // shouldShow alone decides whether the info dialog opens, and any failure is
               // swallowed.
               if (md.shouldShow()) {
                   md.show();
               }
            } catch (Exception e) {
            }




        }

        @Override
        public void onHelpClick() {

            try {
                UiHelper.showHelp(LockLayoutSettingsActivity.this, 64, R.array.help_locklayoutsettings, new HighlightLayout.HighlightListener() {
                });
            } catch (Exception e) {
            }

        }


    };

    /**
     * Set when a phone field gains focus. Both save methods reset it to -1 whether or not anything
     * was sent, so one focus session is saved at most once.
     */
    private int pendingField = -1; // -1=none, 0=parent, 1=emergency
    private String lastEmergencyPhone = "";
    private String lastParentPhone = "";

    /**
     * Covers the field that still has focus when the activity pauses, because its focus-loss
     * listener has not run yet.
     */
    private void saveFocusedField() {
        switch (pendingField) {
            case 0:
                saveParentPhone();
                break;
            case 1:
                saveEmergencyPhone();
                break;
        }
    }

    /**
     * Sends only a real change. If lastEmergencyPhone is "600" and the field holds " 600 ", the
     * trimmed value equals it and nothing is sent; "601" would be sent. The value is captured as
     * final for the deferred callback.
     */
    private void saveEmergencyPhone() {
        try {
            final String value = emergencyPhoneField.getText().toString().trim();
            if (!value.equals(lastEmergencyPhone)) {
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() { return false; }
                    @Override
                    public void execute() {
                        ContactSync.setParentEmail(PhoneList.SELECTED, value);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("LockLayoutSettings", Log.getStackTraceString(e));
        }
        // Outside the try, so pendingField is cleared even when reading the field throws.
        pendingField = -1;
    }

    private void saveParentPhone() {
        try {
            // Same rule as the emergency field: the trimmed text is compared with lastParentPhone,
            // which was taken when the field gained focus.
            final String value = parentPhoneField.getText().toString().trim();
            if (!value.equals(lastParentPhone)) {
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() { return false; }
                    @Override
                    public void execute() {
                        ContactSync.setParentPhone(PhoneList.SELECTED, value);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("LockLayoutSettings", Log.getStackTraceString(e));
        }
        pendingField = -1;
    }

    /**
     * Reads the stored name and connection flag for the selected device and lets UiHelper draw
     * them into the toolbar title. Failures leave the title unchanged.
     */
    private void refreshTitle() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String sss = settings.getHijoNombre(PhoneList.SELECTED);
            boolean isParrent = settings.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this, titleView, sss, isParrent);
        } catch (Exception e) { }
    }

    private void refreshControls() {

        try {


            SettingsStore settings = SettingsStore.getInstance(this);

            // Each flag counts as on only when it equals 1; 0 or any other value shows the button
            // as off.
            int emergencies = settings.getKayActivarCientoDoce(PhoneList.SELECTED);
            int enabled = settings.getKeyActivarPadres(PhoneList.SELECTED);
            boolean eenabled = emergencies == 1;
            boolean penabled = enabled == 1;

			emergencyCallButton.setActivated(eenabled);
			padCallButton.setActivated(penabled);

            // The image follows the activated state just set. The drawable id is also stored as a
            // view tag under help_show_item, so the tag always matches the visible image.
            if (emergencyCallButton.isActivated()) {
                emergencyCallButton.setImageResource(R.drawable.activated);
                emergencyCallButton.setTag(R.id.help_show_item,R.drawable.activated);
            }
            else  {
                emergencyCallButton.setImageResource(R.drawable.desactivated);
                emergencyCallButton.setTag(R.id.help_show_item,R.drawable.desactivated);
            }

            if (padCallButton.isActivated()){
                padCallButton.setImageResource(R.drawable.activated);
                padCallButton.setTag(R.id.help_show_item,R.drawable.activated);
            }
            else {
                padCallButton.setImageResource(R.drawable.desactivated);
                padCallButton.setTag(R.id.help_show_item,R.drawable.desactivated);
            }

            String eemail = settings.getTlfnoEmergencias(PhoneList.SELECTED);
            // The error colour is set first and replaced by the ready colour and a check icon only
            // for a non-empty stored number. An empty string keeps the error colour and clears the
            // icon.
            emergencyPhoneField.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            int mColor = getResources().getColor(R.color.colorTextValidationReady);
            if (!eemail.equals("")) {
                emergencyPhoneField.setTextColor(mColor);
                emergencyPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkedbox, 0);
            } else {
                emergencyPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The text is set after the colour and icon, so the field shows the stored value in
            // its validation style.
            emergencyPhoneField.setText(eemail);




            String pemail = settings.getTlfnoParentNew(PhoneList.SELECTED);
            parentPhoneField.setTextColor(getResources().getColor(R.color.colorTextValidationError));
            mColor = getResources().getColor(R.color.colorTextValidationReady);
            if (!pemail.equals("")) {
                parentPhoneField.setTextColor(mColor);
                parentPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkedbox, 0);
            } else {
                parentPhoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            parentPhoneField.setText(pemail);


        } catch (Exception e) {}


    }


    //-------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns null, onCreate builds no layout and the view fields stay null. The
        // later callbacks then only reach their catch blocks.
        sessionManager = ServiceManager.getInstanceOrRedirect(this);
        // Created before the session check because onPause and onResume use it unconditionally.
        lockStateController = new WaitDialog(this, this );

        if (sessionManager != null) {

            try {
                setContentView(R.layout.activity_bloqueo);
                baseLayout = findViewById(R.id.baseLayout);
                lockController = new LoadingIndicator(this, this );
                titleView = UiHelper.setupToolbar(null, this, getString(R.string.ajustesbloqueo), helpListener);
                refreshTitle();
            } catch (Exception e) {
                Log.d("Genio",Log.getStackTraceString(e));
            }

			LinearLayout layoutEmergencies = (LinearLayout) findViewById(R.id.layoutEmergencies);
			layoutEmergencies.setVisibility(View.VISIBLE);

            // Stored for onCreateOptionsMenu, which puts it on the save item when the stored flag
            // asks for it.
            setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

            emergencyCallButton = (ImageButton) findViewById(R.id.llamaremer);
            padCallButton = (ImageButton) findViewById(R.id.llamarpad);

            LinearLayout layoutBtnParent = (LinearLayout) findViewById(R.id.layoutBtnParent);
            // Both button rows are hidden; refreshControls still sets the state and image of the
            // two ImageButtons.
            layoutBtnParent.setVisibility(View.GONE);

            LinearLayout layoutBtnEmergencies = (LinearLayout) findViewById(R.id.layoutBtnEmergencies);
            layoutBtnEmergencies.setVisibility(View.GONE);

            emergencyPhoneField = (EditText) findViewById(R.id.edTlfnoEmergencies);
            emergencyPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        saveEmergencyPhone();
                    } else {
                        // This snapshot is the baseline that saveEmergencyPhone compares against
                        // when focus leaves the field.
                        lastEmergencyPhone = emergencyPhoneField.getText().toString().trim();
                        pendingField = 1;
                    }
                }
            });
            emergencyPhoneField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Clearing focus fires the focus listener with hasFocus false, so Enter
                        // saves the number. Returning true consumes the key so no newline is
                        // inserted.
                        emergencyPhoneField.clearFocus();
                        return true;
                    }
                    return false;
                }
            });

            parentPhoneField = (EditText) findViewById(R.id.edPhoneParent);
            parentPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        saveParentPhone();
                    } else {
                        // Baseline for saveParentPhone, taken each time the field gains focus.
                        lastParentPhone = parentPhoneField.getText().toString().trim();
                        pendingField = 0;
                    }
                }
            });
            parentPhoneField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        parentPhoneField.clearFocus();
                        return true;
                    }
                    return false;
                }
            });

            // The initial load only runs when online. The indicator starts before the load, and
            // onUpdated or onCompleted stops it, because this activity is passed as the
            // listener.
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    return false;
                }

                @Override
                public void execute() {
                    lockController.show();
                    ContactSync.register(LockLayoutSettingsActivity.this, PhoneList.SELECTED, true, LockLayoutSettingsActivity.this);
                }
            });

        }


    }

//    --------------------------------------------------------------------------------------------


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_usodisp, menu);

        MenuItem mnuItem;

        mnuItem = menu.findItem(R.id.mnuCargar);
        // Both menu items stay hidden. The save item is still kept so onSupportNavigateUp can read
        // its enabled state.
        mnuItem.setVisible(false);

        mnuItem = menu.findItem(R.id.mnuGuardar);
        mnuItem.setVisible(false);
        setSaveItem(mnuItem);


        SettingsStore settings;
        settings = SettingsStore.getInstance(this);
        // Restores the icon and enabled state from the flag that onSupportNavigateUp wrote on an
        // earlier exit.
        if (settings.isDisqueteAjustaVanBloq()) {
            getSaveItem().setIcon(getSaveIcon());
            getSaveItem().setEnabled(true);
        }


        return true;
    }



//-------------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The indicator is dismissed first, then this activity is unregistered as the listener
            // it became in onCreate.
            lockController.dismiss(true);
            ContactSync.unregister(this);
        } catch (Exception e) {}
    }

//-------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The id is read but not used; handling goes to the superclass.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

//-------------------------------------------------------------------------------------------------

	SyncCallback sessionListener = new SyncCallback() {
		@Override
		public void onChanged(boolean result) {
	        try {

		        // Works only while resumed: a false result shows the wait dialog and a true result
		        // dismisses it.
		        if (lockStateController != null && resumed) {

			        if (!result) {
				        lockStateController.show();
			        }
			        else {
				        lockStateController.dismiss(true);
			        }

		        }

	        } catch (Exception e) {};
		}

		@Override
		public void onCompleted() {
			try {

				if (sessionManager != null) {
					// After restartAtLauncher, finishAndRemoveTask closes this screen and removes
					// its task.
					sessionManager.restartAtLauncher();
					finishAndRemoveTask();
				}

			} catch (Exception e) {}
		}

		@Override
		public void onFailed() {
			try {

                // On failure the title is redrawn, ContactSync is registered again with false
                // instead of the true passed in onCreate, and the latest cached notification is
                // shown.
                refreshTitle();
                ContactSync.register(LockLayoutSettingsActivity.this, PhoneList.SELECTED, false, LockLayoutSettingsActivity.this);
                new NotificationCache(LockLayoutSettingsActivity.this, PhoneList.SELECTED).showLatest(LockLayoutSettingsActivity.this);
			} catch (Exception e) {}
		}


    };


//-------------------------------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();


		try {

			// The listener is removed and resumed cleared before the dialog is dismissed; the
			// pending field is saved last.
			sessionManager.removeListener(sessionListener);
			resumed = false;
			lockStateController.dismiss(true);
            saveFocusedField();

        } catch (Exception e) {}


	}

	@Override
	public void onResume() {
		super.onResume();

		try {
            // Set before the listener is added, so a session change reported right away is
            // honoured.
            resumed = true;
            UiHelper.onActivityResumed(this);
		    if (!NetworkReceiver.isOnline(this)) {
				lockStateController.show();
			}
			sessionManager.addListener(sessionListener);
			// onPause saved the field that kept focus and cleared pendingField: it is tracked again
			// from its saved text, so later edits in it are saved too.
			View focused = getWindow().getDecorView().findFocus();
			if (focused != null && focused.getOnFocusChangeListener() != null) {
				focused.getOnFocusChangeListener().onFocusChange(focused, true);
			}
		} catch (Exception e) {}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onBackPressed2() {
        // BackListener's back path only finishes and does not call the superclass.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Keep the save state of the menu item for the next visit
        if (getSaveItem().isEnabled()) {
            // Stores the save item's current enabled state as the flag that onCreateOptionsMenu
            // reads on the next visit.
            SettingsStore.getInstance(this).setDisqueteAjustaVanBloq(true);
        } else {
            SettingsStore.getInstance(this).setDisqueteAjustaVanBloq(false);
        }

        finish();
        return true;
    }
}
