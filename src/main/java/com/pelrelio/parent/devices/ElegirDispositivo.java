/*
 * Lists the devices known to PhoneList and lets the user pick one or link a new one by QR scan.
 * Tapping a row selects that serial and closes the screen. The FAB or menu item opens a confirm
 * dialog and then the scanner. A valid scan yields deviceSerial, which registerScannedDevice
 * either selects at once or registers through DeviceApi; mGetDevice then polls until the serial
 * shows up locally. While the screen is resumed, link events from the ServiceManager session
 * arrive through linkDeviceCallback, and these may end the task or prompt for a name for a newly
 * selected device.
 */
package com.pelrelio.parent.devices;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;
import com.pelrelio.sync.PhoneData;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.client.android.CaptureActivity;

import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.LoginCallback;
import app.sync.SyncCallback;
import app.sync.SyncUtils;
import app.sync.SettingSync;
import app.sync.DeviceApi;

import app.ui.ButtonLabels;
import ui.Notifier;
import app.ui.UiHelper;

import app.chat.PhotoCache;

import app.common.AppUtils;
import app.common.SettingsStore;

import devicelist.DeviceListAdapter;

public class ElegirDispositivo extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Device list used by refreshList and onItemClick; onFailed replaces it with a fresh
	 * PhoneList.
	 */
	private PhoneList pm = null;
	private ListView listV;
	private DeviceListAdapter adapter;
	private ServiceManager session = null;
	private TextView nombreHijo = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Name prompt dialog. Non-null means it is showing, which stops showUsernameDialog from
	 * opening a second one.
	 */
	private Dialog username = null;
	private Notifier notifier = null;
	/**
	 * Serial from the last valid scan, which mGetDevice polls for. It is saved and restored under
	 * "scanSerial" so it survives recreation.
	 */
	private String deviceSerial = "";
	private Handler mHandler = new Handler();
	private FloatingActionButton fab1 = null;

	/**
	 * Registered with session in onResume and removed in onPause, so link events reach this screen
	 * only while it is in front.
	 */
	SyncCallback linkDeviceCallback = new SyncCallback() {
		public void onChanged(boolean isFull) {
		}

		// Restarts at the launcher and ends the whole task, not just this screen.
		public void onCompleted() {
			try {
				if (session != null) {
					session.restartAtLauncher();
					finishAndRemoveTask();
				}
			} catch (Exception e) {
			}
		}

		// Updates the toolbar names, reloads the device list and asks PhoneList.requestInitDevice
		// for a serial. A non-empty serial is selected and the name prompt is shown; an empty one
		// closes any prompt and rebuilds the list.
		public void onFailed() {
			try {
				SettingsStore sp = SettingsStore.getInstance(ElegirDispositivo.this);
				nombreHijo.setText(sp.getHijoNombre(PhoneList.SELECTED));
				((TextView) findViewById(R.id.bar_top_title)).setText(sp.getHijoNombre(PhoneList.SELECTED));
				pm = new PhoneList(ElegirDispositivo.this);
				String result = pm.requestInitDevice(ElegirDispositivo.this);
				if (!result.equals("")) {
					pm.selectDevice(result);
					showUsernameDialog();
				} else {
					dismissUsernameDialog();
					refreshList();
				}
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Redraws the rows when PhotoCache reports an update; added in onCreate and removed in
	 * onDestroy.
	 */
	PhotoCache.CacheListener dataListener = new PhotoCache.CacheListener() {
		public void onCacheUpdated(String what) {
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
	};

	private void showUsernameDialog() {
		// The dialog is built only inside the LoginCallback passed to SyncUtils.runIfOnline, whose
		// isSkipped returns false.
		SyncUtils.runIfOnline(ElegirDispositivo.this, new LoginCallback() {
			public boolean isSkipped() {
				return false;
			}

			public void execute() {
				if (username == null) {
					username = new Dialog(ElegirDispositivo.this);
					username.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					username.requestWindowFeature(Window.FEATURE_NO_TITLE);
					username.setCancelable(true);
					username.setContentView(R.layout.dialogo_username);
					TextView txtTitulo = (TextView) username.findViewById(R.id.txtTitulo);
					txtTitulo.setText(R.string.usernamehijo);
					TextView txtMsg = (TextView) username.findViewById(R.id.txtMsg);
					txtMsg.setVisibility(View.GONE);
					final EditText nuevoHijo = (EditText) username.findViewById(R.id.nuevoRegistro);
					Button btnOk = (Button) username.findViewById(R.id.btnOk);
					ButtonLabels.setSaveButton(ElegirDispositivo.this, btnOk);
					btnOk.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								// Empty input or a failed save closes the dialog and opens a fresh
								// one, so only a non-empty name or Cancel ends the prompt.
								if (nuevoHijo.getText().length() > 0) {
									String hijo = nuevoHijo.getText().toString();
									SettingSync.saveName(PhoneList.SELECTED, hijo, null);
									username.dismiss();
									// Cleared so the next showUsernameDialog call builds a new
									// dialog.
									username = null;
								} else {
									username.dismiss();
									username = null;
									showUsernameDialog();
								}
							} catch (Exception e) {
								username.dismiss();
								username = null;
								showUsernameDialog();
							}
						}
					});
					Button btnCancel = (Button) username.findViewById(R.id.btnCancel);
					ButtonLabels.setCancelButton(ElegirDispositivo.this, btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							username.dismiss();
							username = null;
						}
					});
					username.show();
				}
			}
		});
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("scanSerial", deviceSerial);
		super.onSaveInstanceState(outState);
	}

	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		readSavedSerial(inState);
	}

	/**
	 * A null bundle, as on a first launch, leaves deviceSerial unchanged.
	 */
	private void readSavedSerial(Bundle inState) {
		if (inState != null) {
			deviceSerial = inState.getString("scanSerial", "");
		}
	}

	private void startScanner() {
		try {
			Intent scanner = new Intent(this, CaptureActivity.class);
			// Request code 1010 is the one onActivityResult matches to read the scan.
			startActivityForResult(scanner, 1010);
		} catch (Exception e) {
		}
	}

	private void showProgress() {
		try {
			// Only one progress dialog exists at a time; dismissProgress clears the field so the
			// next call builds a new one.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.mensDialogProgressLoad));
				progressDialog.setIndeterminate(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		} catch (Exception e) {
		}
	}

	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}

	private void dismissUsernameDialog() {
		try {
			if (username != null) username.dismiss();
			username = null;
		} catch (Exception e) {

		}
	}

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notifier = new Notifier(this);
		session = ServiceManager.getInstanceOrRedirect(this);
		// Without a session, setup stops here, before the layout is set.
		if (session == null) return;

		PhotoCache.addListener(dataListener);
		// Starts empty, and a serial saved in the bundle then replaces it.
		this.deviceSerial = "";
		progressDialog = null;
		readSavedSerial(savedInstanceState);
		SettingsStore sp = SettingsStore.getInstance(this);
		pm = new PhoneList(this);

		setContentView(R.layout.activity_elegir_dispositivo);
		fab1 = (FloatingActionButton) findViewById(R.id.btn_item_float_add);

		listV = (ListView) findViewById(R.id.listaDisp);
		try {
			nombreHijo = UiHelper.setupToolbar(null, this, sp.getHijoNombre(PhoneList.SELECTED), null);
		} catch (Exception e1) {
			Log.d("Genio", Log.getStackTraceString(e1));
		}
		refreshList();

		// Without a FAB, the add flow is reached through the menu item instead.
		if (fab1 != null) {
			fab1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showConfirmDialog();
				}
			});
		}
	}

	public void refreshList() {
		// A new adapter is built from pm each time, so a pm replaced by onFailed is picked up.
		adapter = new DeviceListAdapter(this, pm.getList());
		listV.setAdapter(adapter);
		listV.setOnItemClickListener(this);
	}

	public void showConfirmDialog() {
		try {
			final Dialog dialogo = new Dialog(this);
			dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogo.setCancelable(true);
			dialogo.setContentView(R.layout.dialogo_nuevoregistro);
			TextView txtTitulo = (TextView) dialogo.findViewById(R.id.txtTitulo);
			txtTitulo.setText(R.string.confirm);
			TextView txtMsg = (TextView) dialogo.findViewById(R.id.txtMsg);
			txtMsg.setText(R.string.areyousurevinc);
			EditText nuevoHijo = (EditText) dialogo.findViewById(R.id.nuevoRegistro);
			nuevoHijo.setVisibility(View.GONE);
			Button btnOk = (Button) dialogo.findViewById(R.id.btnOk);
			ButtonLabels.setYesButton(this, btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Yes opens the QR scanner; the dialog itself only asks for confirmation.
					startScanner();
					dialogo.dismiss();
				}
			});
			Button btnCancel = (Button) dialogo.findViewById(R.id.btnCancel);
			ButtonLabels.setNoButton(this, btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogo.dismiss();
				}
			});
			dialogo.show();
		} catch (Exception ignored) {
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chat_menu_add, menu);
		MenuItem item1 = menu.findItem(R.id.mnu_add_user);
		// Hides the menu entry when the FAB exists, so only one add control shows.
		if (fab1 != null) {
			item1.setVisible(false);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mnu_add_user:
				showConfirmDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		try {
			PhotoCache.removeListener(dataListener);
		} catch (Exception ignored) {
		}
		try {
			notifier.cancel(true);
		} catch (Exception ignored) {
		}
		try {
			// Stops any pending poll so mGetDevice does not run after the screen is gone.
			mHandler.removeCallbacks(mGetDevice);
		} catch (Exception ignored) {
		}
		try {
			if (username != null) username.dismiss();
		} catch (Exception ignored) {
		}
	}

	protected void onPause() {
		super.onPause();
		try {
			session.removeListener(linkDeviceCallback);
		} catch (Exception ignored) {
		}
	}

	protected void onResume() {
		super.onResume();
		try {
			SettingsStore sp = SettingsStore.getInstance(this);
			setTitle(sp.getHijoNombre(PhoneList.SELECTED));
			session.addListener(linkDeviceCallback);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Checks every 1000 ms whether PhoneList knows deviceSerial. Once it does, it selects the
	 * serial, flags the main screen for refresh and dismisses progress. It keeps rescheduling
	 * itself until the serial appears or onDestroy removes it.
	 */
	private Runnable mGetDevice = new Runnable() {
		public void run() {
			PhoneList pm2 = new PhoneList(ElegirDispositivo.this);
			if (pm2.exists(deviceSerial)) {
				pm2.selectDevice(deviceSerial);
				SettingsStore.getInstance(ElegirDispositivo.this).setNeedRefreshMain(true);
				dismissProgress();
			} else {
				mHandler.postDelayed(mGetDevice, 1000);
			}
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 1010:
				if (resultCode == Activity.RESULT_OK) {
					if (resultCode == Activity.RESULT_OK) {
						try {
							// A scan counts only if it has a "codeqr" extra that
							// AppUtils.isValidCode accepts; the serial is then derived from it by
							// AppUtils.rotateKey.
							String codeQr = intent.getStringExtra("codeqr");
							if (codeQr != null && AppUtils.isValidCode(this, codeQr, false)) {
								this.deviceSerial = AppUtils.rotateKey(codeQr);
								registerScannedDevice();
							}
						} catch (Exception ee) {
							Log.d("Genio", ee.toString());
						}
					}
				}
				break;
			default:
		}
	}

	private void registerScannedDevice() {
		PhoneList pm2 = new PhoneList(this);
		// A serial that is already known is selected at once, with no network call.
		if (!pm2.exists(deviceSerial)) {
			showProgress();
			SyncUtils.runIfOnline(this, new LoginCallback() {
				public boolean isSkipped() {
					dismissProgress();
					return false;
				}
				public void execute() {
					// onSuccess and onCode4 both start mGetDevice polling; onCode4 also dismisses
					// progress and shows the linkdevicedisabled notice. onError, onCode1 and
					// onCode2 only dismiss progress, and onCode3 also flags the main screen for
					// refresh.
					DeviceApi.registerDevice(ElegirDispositivo.this, deviceSerial, new DeviceApi.RegisterCallback() {
						public void onError() { dismissProgress(); }
						public void onSuccess() {
							mHandler.postDelayed(mGetDevice, 1000);
						}
						public void onCode4() {
							dismissProgress();
							try {
								SettingsStore.getInstance(ElegirDispositivo.this).setNeedRefreshMain(true);
							} catch (Exception ee) {
							}
							notifier.show(getResources().getString(R.string.linkdevicedisabled));
							mHandler.postDelayed(mGetDevice, 1000);
						}
						public void onCode1() { dismissProgress(); }
						public void onCode2() { dismissProgress(); }
						public void onCode3() {
							try {
								dismissProgress();
								SettingsStore.getInstance(ElegirDispositivo.this).setNeedRefreshMain(true);
							} catch (Exception ee) {
							}
						}
					});
				}
			});
		} else {
			pm2.selectDevice(deviceSerial);
		}
	}

	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// position indexes a fresh pm.getList() call, so this relies on that list having the
			// same order as the one the adapter was built from.
			PhoneData childItem = pm.getList().get(position);
			String serial = childItem.getSnumber();
			pm.selectDevice(serial);
			// Closes only when the selection above did not throw.
			finish();
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
