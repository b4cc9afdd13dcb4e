/*
 * Shows a fixed three-entry advanced menu for the selected device that opens one of two settings
 * activities or an about dialog. Item clicks are switched off as soon as an entry is chosen. They
 * are switched back on in onResume or when the about dialog closes, so later taps are ignored
 * until then. The activity finishes itself when SettingsStore.isInicioPhoneKid is true, checked in
 * refreshTitle and in onResume. sessionListener shows the WaitDialog while resumed and the session
 * result is false.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.PhoneList;
import app.sync.NotificationCache;

import app.help.HelpDialog;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import app.common.SettingsStore;

import menu.MenuAdapter;

import java.util.ArrayList;

public class MenuAdvancedActivity extends AppCompatActivity implements ListView.OnItemClickListener, BackListener {

	private ListView listView;
	private MenuAdapter adapter;
	private ArrayList <Elementos> options;
	private TextView titleView;

	//	---------------------------------------------------------------------------------------------
	private final int initialMode = 2;

	//	---------------------------------------------------------------------------------------------
	private ServiceManager sessionManager = null;
	private View baseLayout = null;
	private WaitDialog lockStateController = null;
	private boolean resumed = false;

	//	---------------------------------------------------------------------------------------------
	UiHelper.ToolbarListener helpListener = new UiHelper.ToolbarListener() {
		@Override
		public void onInfoClick() {

			try {
				HelpDialog md = new HelpDialog(MenuAdvancedActivity.this, 0);
				if (md.shouldShow()) {
					md.show();
				}
			} catch (Exception e) {
			}

		}

		@Override
		public void onHelpClick() {

			try {
				UiHelper.showHelp(MenuAdvancedActivity.this, 64, R.array.help_advancedmenu, new HighlightLayout.HighlightListener() {
				});
			} catch (Exception e) {
			}

		}


	};

    // ---------------------------------------------------------------------------------------------

    private Handler handler = new Handler();
	/**
	 * Posted from refreshTitle. The Handler is created with the activity, and runOnUiThread makes
	 * sure finish runs on the UI thread.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	};

	//	---------------------------------------------------------------------------------------------
	private void refreshTitle () {
		try {
			SettingsStore settings = SettingsStore.getInstance(this);
			String sss = settings.getHijoNombre(PhoneList.SELECTED);
			boolean isParrent = settings.isConectado(PhoneList.SELECTED);
			UiHelper.showChildStatus(this, titleView, sss, isParrent);
			// The title is drawn first, then the finish is posted rather than called inline.
			if (settings.isInicioPhoneKid()) {
				handler.post(finishRunnable);
			}
		} catch (Exception e) { }
	}

	//	---------------------------------------------------------------------------------------------
	public void populateMenu () {

		// The default case falls into cases 1 and 2, so every mode rebuilds the list the same way.
		// options.clear stops entries from doubling when populateMenu runs again.
		switch (initialMode) {

			default:
			case 1:
			case 2:
				options.clear();

				if (initialMode == 2) {
					options.add(new Elementos(getString(R.string.advancedsettingsyour), R.drawable.ic_subbuild_black_24dp,2));
				}

				options.add(new Elementos(getString(R.string.advancedsettingschild), R.drawable.ic_subbuild_black_24dp,2));
				options.add(new Elementos(getString(R.string.acercade), R.drawable.ic_info_outline_black_24dp,2));
				break;

		}

		// A new adapter is built on each call and the click listener is attached again.
		adapter = new MenuAdapter(this, options, 0);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

	}

	//--------------------------------------------------------------------------------------------

	@Override
	public void finish() {
		super.finish();

		// Runs after every finish, whether it comes from back, up or either runnable, so all exits
		// use the same slide animation.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	//--------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	//--------------------------------------------------------------------------------------------
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		sessionManager = ServiceManager.getInstanceOrRedirect(this);
		lockStateController = new WaitDialog(this, this );

		if (sessionManager != null) {
			// Added here and again in onResume; onPause removes it.
			sessionManager.addListener(sessionListener);
			setContentView(R.layout.activity_menuadvanced);

			baseLayout = findViewById(R.id.baseLayout);

			titleView = UiHelper.setupToolbar(null, this, getString(R.string.ajustesavanzados), helpListener);
			refreshTitle();


			listView = (ListView) findViewById(R.id.lista);
			options = new ArrayList <Elementos>();
			populateMenu();
		}
	}


	//--------------------------------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView <?> parent, View view, int position, long id) {

		// Detached at once so further taps do nothing while the chosen entry opens.
		listView.setOnItemClickListener(null);

		// The switch uses the adapter's item id, not the raw position. Ids outside 0 to 2 do
		// nothing and leave clicks off until onResume.
		int position2 = (int) parent.getItemIdAtPosition(position);

		switch (initialMode) {

			default:
			case 2:
				switch (position2) {
					default:
						break;

					case 0: {

						// Cases 0 and 1 only start an activity; onResume turns clicks back on when
						// the user returns.
						Intent i = new Intent(this, AdvancedParentActivity.class);
						startActivity(i);

						break;
					}



					case 1: {

						Intent i = new Intent(this, AdvancedChildActivity.class);
						startActivity(i);

						break;
					}



					case 2: {
						Dialog dialog = new Dialog(this);
						// The window background is made transparent so only the dialog layout
						// itself is drawn.
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						dialog.setContentView(R.layout.dialog_acercade);


						TextView TxtVersion = (TextView) dialog.findViewById(R.id.txtV);
						TextView TxtWebG = (TextView) dialog.findViewById(R.id.txtWeb);
						TextView TxtPS = (TextView) dialog.findViewById(R.id.txtPS);
						TextView TxtMarca = (TextView) dialog.findViewById(R.id.txtMarca);
						TextView TxtFunc = (TextView) dialog.findViewById(R.id.txtFunc);

						String url = "";

						try {
							PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
							TxtVersion.setText(String.format("%s: %s", getString(R.string.version), pInfo.versionName));
							// The package name fills the store link. If the lookup fails, url
							// stays empty and the version view keeps its layout text.
							url = pInfo.packageName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						TxtWebG.setText(getString(R.string.weblink));
						TxtPS.setText(String.format("%s: https://play.google.com/store/apps/details?id=%s", getString(R.string.verenps), url));
						TxtMarca.setText(getString(R.string.marcareg));
						TxtFunc.setText(getString(R.string.txtfunc));

						dialog.setCancelable(true);
						dialog.show();


						// Cancelable is true, so dismissing by back or by a touch outside also
						// reaches this listener and turns clicks back on.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface di) {
								listView.setOnItemClickListener(MenuAdvancedActivity.this);
							}
						});

						break;

					}

				}
				break;

		}
	}

	//	---------------------------------------------------------------------------------------------
	SyncListener pinCallbacks = new SyncListener() {

		@Override
		public void onReady() { }

		@Override
		public void onCompleted() { }

		@Override
		public void onUpdated() {
			try {

				populateMenu();

			} catch (Exception e) {}
		}

		@Override
		public void onCanceled() { }

	};


	//--------------------------------------------------------------------------------------------
	SyncCallback sessionListener = new SyncCallback() {
		@Override
		public void onChanged(boolean result) {
			try {

				// Only while resumed: a false result shows the wait dialog and a true result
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
					// After restartAtLauncher, finishAndRemoveTask closes this menu and removes
					// its task.
					sessionManager.restartAtLauncher();
					finishAndRemoveTask();
				}

			} catch (Exception e) {}
		}

		@Override
		public void onFailed() {
			try {

				// On failure the title is redrawn, which can also post the finish, and the latest
				// cached notification is shown.
				refreshTitle();
				new NotificationCache(MenuAdvancedActivity.this, PhoneList.SELECTED).showLatest(MenuAdvancedActivity.this);
			} catch (Exception e) {}
		}

	};


	//--------------------------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();


		try {

			sessionManager.removeListener(sessionListener);

		} catch (Exception e) {}

		// A separate try, so the dialog is still dismissed and resumed cleared even if removing
		// the listener fails.
		try {

			resumed = false;
			lockStateController.dismiss(true);

		} catch (Exception e) {}
	}

	@Override
	public void onResume() {
		super.onResume();



		try {

			SettingsStore settings = SettingsStore.getInstance(this);
			// The finish is posted, so it runs after onResume returns.
			if (settings.isInicioPhoneKid()) {
				handler.post(delayedFinishRunnable);
			}
		} catch (Exception e) {}

		try {
			sessionManager.addListener(sessionListener);
			// Turns clicks back on after the user returns from a settings activity started in
			// onItemClick.
			listView.setOnItemClickListener(this);
		} catch (Exception e) {}

		try {
			// Set before the connectivity check, so sessionListener can dismiss the dialog shown
			// here once the session reports true.
			resumed = true;
			UiHelper.onActivityResumed(this);
			if (!NetworkReceiver.isOnline(this)) {
				lockStateController.show();
			}
		} catch (Exception e) {}
	}

	//---------------------------------------------------------------------------------------------
	private Runnable delayedFinishRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				finish();
			} catch (Exception e) {}
		}
	};

//--------------------------------------------------------------------------------------------


	@Override
	public void onBackPressed2() {
		finish();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
