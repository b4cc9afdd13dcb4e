/*
 * Lists the parent's advanced settings and runs each chosen action through an online check before
 * opening its dialog. onCreate gets the session manager, builds the views and fills the option
 * list through loadOptions, and onResume rebuilds that list, registers the sync listener again and
 * closes the screen once a stored flag is set. Pull-to-refresh and the update menu item call
 * reloadData, which asks DeviceApi for the parent list and then rebuilds the options, or closes
 * the screen on failure. A pin change chains three PinDialog steps, then applyPin sends the pin,
 * signs out and finishes after a short delay. canShowDialog, switched by onPause and onResume,
 * decides whether sync events may show or hide the wait dialog.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.SettingsStore;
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
import app.sync.UserProfileSync;
import app.ui.ActionCallback;
import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.PinDialog;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import com.pelrelio.genio.R;
import com.pelrelio.sync.ParentData;

import java.util.ArrayList;

import app.adapter.OptionsAdapter;

/** Shows the advanced settings for the parent profile. */
public class AdvancedParentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, BackListener
{
  /**
   * Stays null when getInstanceOrRedirect returns null; onCreate then skips all view setup, and
   * later handlers that touch the views throw inside their try blocks and do nothing.
   */
  private ServiceManager sessionManager = null;
  private TextView emptyView;
  private ListView listView;
  /**
   * Backs the adapter; loadOptions clears and refills it, and onItemClick reads from it by the
   * index it derives from the clicked item's id.
   */
  private ArrayList<AdvancedOptions> options;
  private OptionsAdapter adapter;
  private SwipeRefreshLayout refreshLayout;
  private LoadingIndicator loadingIndicator = null;
  public int position = 0;
  /**
   * Wait dialog that the sync listener shows while the connection is down and that onResume shows
   * when the device starts offline.
   */
  private WaitDialog syncTask = null;
  /**
   * The listener shows or dismisses syncTask only while this is true. onPause sets it false and
   * onResume sets it true.
   */
  private boolean canShowDialog = false;
  /**
   * Created while the activity is constructed, so posted runnables such as finishTask run on that
   * same thread.
   */
  private Handler handler = new Handler();

  private final int stateNone = 0;
  private final int stateSelect = 1;
  private final int stateSync = 2;
  private final int limit = 10;

  /** Listener registered with the session manager while the screen is active. */
  SyncCallback listener = new SyncCallback()
  {
    // Reacts to connectivity changes: a lost connection shows the wait dialog and a restored one
    // dismisses it, but only after onCreate built it and only while the screen is between onResume
    // and onPause.
    @Override
    public void onChanged(boolean connected)
    {
      try
      {
        if (syncTask != null && canShowDialog)
        {
          if (connected == false)
          {
            syncTask.show();
          }
          else
          {
            syncTask.dismiss(true);
          }
        }
      } catch (Exception Ex) { }
    }

    // Called on completion from the session manager; restarts the app at its launcher and removes
    // this task, but only if a session manager was obtained.
    @Override
    public void onCompleted()
    {
      try
      {
        if (sessionManager != null)
        {
          sessionManager.restartAtLauncher();
          finishAndRemoveTask();
        }
      } catch (Exception Ex) { }
    }

    // Shows the most recent cached notification for the selected phone, then rebuilds the option
    // list.
    @Override
    public void onFailed()
    {
      try
      {
        NotificationCache log = new NotificationCache(AdvancedParentActivity.this, PhoneList.SELECTED);
        log.showLatest(AdvancedParentActivity.this);
        loadOptions();
      } catch (Exception Ex) { }
    }
  };

  /** Reloads the parent list and refreshes the options; closes the screen if the request fails. */
  private void reloadData()
  {
    // execute sends the request; isSkipped only stops the pull-to-refresh spinner and returns
    // false.
    SyncUtils.runIfOnline(this, new LoginCallback() {
      @Override
      public void execute() {
        loadingIndicator.show();
        // The loaded list is not read here; loadOptions rebuilds the rows from ParentList for the
        // selected phone.
        DeviceApi.listParents(AdvancedParentActivity.this, PhoneList.SELECTED, new DeviceApi.ListCallback() {
          @Override
          public void onFailure() {
            try {
              loadingIndicator.dismiss(true);
              refreshLayout.setRefreshing(false);
              // A failed request ends the activity instead of showing the old list.
              finish();
            } catch (Exception e) {
            }
          }

          @Override
          public void onLoaded(ArrayList<ParentData> resultados) {
            try {
              loadingIndicator.dismiss(true);
              refreshLayout.setRefreshing(false);
              loadOptions();
            } catch (Exception e) {
            }
          }
        });
      }

      @Override
      public boolean isSkipped() {
        refreshLayout.setRefreshing(false);
        return false;
      }
    });
  }

  /** Sends the new pin; on success also stores it locally. Either way signs out and closes the screen. */
  private void applyPin(final String pin)
  {
    // Shown before the online check so isSkipped has an indicator to dismiss.
    loadingIndicator.show();
    SyncUtils.runIfOnline(this, new LoginCallback() {
      @Override
      public void execute() {
        DeviceApi.changePin(AdvancedParentActivity.this, pin, new DeviceApi.ActionCallback() {
          @Override
          public void onSuccess() {
            loadingIndicator.show();
            // The pin is stored and the flag set only on success; onResume checks this flag and
            // closes the screen when it is true.
            SettingsStore settings = SettingsStore.getInstance(AdvancedParentActivity.this);
            settings.setPin(pin);
            settings.setInicioPhoneKid(true);
            if (AuthManager.isLoggedIn())
            {
              AuthManager.signOut();
            }
            // Waits 500 ms before finishing so the sign-out runs first while the indicator stays
            // visible.
            handler.postDelayed(finishTask, 500);
          }

          @Override
          public void onFailure() {
            // Failure neither stores the pin nor sets the flag, yet still signs out and closes the
            // screen the same way.
            loadingIndicator.show();
            if (AuthManager.isLoggedIn())
            {
              AuthManager.signOut();
            }
            handler.postDelayed(finishTask, 500);
          }
        });
      }

      @Override
      public boolean isSkipped() {
        loadingIndicator.dismiss(true);
        return false;
      }
    });
  }

  /** Toolbar callbacks; the help action shows the help overlay of this screen. */
  UiHelper.ToolbarListener helpListener = new UiHelper.ToolbarListener()
  {
    @Override
    public void onInfoClick()
    {

    }

    @Override
    public void onHelpClick()
    {
      try
      {
        UiHelper.showHelp(AdvancedParentActivity.this, 64, R.array.help_advancedchild, new HighlightLayout.HighlightListener() {});
      } catch (Exception Ex) { }
    }
  };

  /** Shows the dialog to change the parent's user name. */
  private void showUsernameDialog() {
    // Builds a cancelable, untitled dialog on the dialogo_username layout, prefilled with the
    // stored parent name; saving sends the trimmed name and reloads the data.
    try {
      final SettingsStore settings = SettingsStore.getInstance(this);
      //creamos el dialog
      final Dialog dialog = new Dialog(this);
      /**
       * Preparamos para pantalla
       */
      try {
        // getWindow can return null; the catch only logs, so the dialog is still built.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      } catch (Exception Ex) {
        Log.d("AdvancedMainActivity", Log.getStackTraceString(Ex));
      }
      //sin parte superior (titulo)
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      //cancelable
      dialog.setCancelable(true);
      //layout
      dialog.setContentView(R.layout.dialogo_username);
      TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
      txtTitulo.setVisibility(View.GONE);
      TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
      txtMsg.setText(R.string.usernamepadrenuevo);
      //instanciamos las vistas
      final EditText nuevoRegistro = (EditText) dialog.findViewById(R.id.nuevoRegistro);
      try {
        nuevoRegistro.setText(settings.getPadreNombre());
      } catch (Exception Ex) {
        Log.d("AdvancedMainActivity", Log.getStackTraceString(Ex));
      }
      //Boton OK (ok)
      Button ok = (Button) dialog.findViewById(R.id.btnOk);
      ButtonLabels.setSaveButton(this, ok);
      ok.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The online check runs on every tap of OK, before the name is read.
          SyncUtils.runIfOnline(AdvancedParentActivity.this, new LoginCallback() {
            @Override
            public void execute() {
              final String name = nuevoRegistro.getText().toString().trim();
              // A blank or all-space name does nothing and leaves the dialog open.
              if (!name.equals("")) {
                loadingIndicator.show();
                UserProfileSync.updateName(AdvancedParentActivity.this, name, new LoginCallback() {
                  @Override
                  public void execute() {
                    // On success the dialog closes and reloadData refreshes the list; reloadData
                    // is also what dismisses the loading indicator shown above.
                    dialog.dismiss();
                    reloadData();
                  }

                  @Override
                  public boolean isSkipped() {
                    loadingIndicator.dismiss(true);
                    return false;
                  }
                });
              }
            }

            @Override
            public boolean isSkipped() {
              return false;
            }
          });
        }
      });

      //Boton cancelar (cancelar)
      Button cancelar = (Button) dialog.findViewById(R.id.btnCancel);
      ButtonLabels.setCancelButton(this, cancelar);
      cancelar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss(); //cerramos la ventana
        }
      });
      //mostramos el dialogo
      dialog.show();
    } catch (Exception Ex) {
    }
  }


  /** Runs the pin dialog in three steps and applies the new pin when the last two entries match. */
  private void askPin()
  {
    // Step 1 only opens step 2 when it is dismissed; step 2 hands its entry as first and opens
    // step 3, whose entry is second. For example, "1234" then "1234" calls applyPin("1234"), while
    // "1234" then "1243" only shows the pinerror toast and sends nothing.
    SettingsStore settings = SettingsStore.getInstance(this);
    final PinDialog pinDialog = new PinDialog(this);
    pinDialog.requestPin(1, new ActionCallback()
    {
          @Override
          public void onMessage(String text)
          {

          }

          @Override
          public void onConfirm()
          {

          }

          @Override
          public void onCancel()
          {

          }

          @Override
          public void onDismiss()
          {
            pinDialog.requestPin(2, new ActionCallback() {
              @Override
              public void onConfirm() {

              }

              @Override
              public void onCancel() {

              }

              @Override
              public void onDismiss() {

              }

              @Override
              public void onMessage(String first) {
                pinDialog.requestPin(3, new ActionCallback() {
                  @Override
                  public void onConfirm() {

                  }

                  @Override
                  public void onCancel() {

                  }

                  @Override
                  public void onDismiss() {

                  }

                  @Override
                  public void onMessage(String second) {
                    if (first.equals(second))
                    {
                      applyPin(second);
                    }
                    else
                    {
                      Toast.makeText(AdvancedParentActivity.this, getString(R.string.pinerror), Toast.LENGTH_SHORT).show();
                    }
                  }
                });
              }
            });
          }
        });
  }

  /** Reloads the data on pull-to-refresh. */
  @Override
  public void onRefresh()
  {
    // Exceptions from the reload are swallowed, so the spinner can keep turning if reloadData
    // throws before a callback resets it.
    try {
      reloadData();
    } catch (Exception Ex) { }
  }

  /** Prepares or updates a collection of items before it is shown. */
  public void loadOptions()
  {
    // If any step throws, for instance when getParent yields null and padre.admin is read, the
    // error is logged and the list keeps its previous rows because clear runs only after the
    // parent is read.
    try {
      SettingsStore settings = SettingsStore.getInstance(this);
      ParentList repository = new ParentList(this, PhoneList.SELECTED);
      ParentData padre = repository.getParent();
      int admin = padre.admin;
      options.clear();
      // The last argument is the action that onItemClick switches on: 0 opens the pin flow and 1
      // the parent-name dialog.
      options.add( new AdvancedOptions( getString(R.string.cambiarpin), R.drawable.pincode, 2, 0)  );
      options.add( new AdvancedOptions( getString(R.string.modifsunombre), R.drawable.ic_text_fields_black_24dp, 2, 1)  );
      // A new adapter is made on every reload and set on the list together with this activity as
      // click listener.
      adapter = new OptionsAdapter( this, options );
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
    }
    catch (Exception Ex)
    {
      Log.d("AdvancedMainActivity", Log.getStackTraceString(Ex));
    }
  }

  @Override
  public void onBackPressed2()
  {
    finish();
  }

  /**
   * Finishes the activity; run after the pin change and from onResume when the stored flag is set.
   */
  private Runnable finishTask = new Runnable() {
    @Override
    public void run() {
      try {
        finish();
      } catch (Exception Ex) { }
    }
  };

  @Override
  public void onBackPressed()
  {
    // finish is called again after the default back handling; both go through the override below
    // that plays the slide transition.
    super.onBackPressed();
    finish();
  }

  @Override
  public boolean onSupportNavigateUp()
  {
    finish();
    return true;
  }

  /** Shows the dialog to change the name of the selected child. */
  public void showChildNameDialog() {
    // Opens the dialog only when a selected device exists; otherwise the method returns without
    // any visible effect.
    try {
      final SettingsStore settings = SettingsStore.getInstance(AdvancedParentActivity.this);
      //obtener el telefono seleccionado
      PhoneList repository = new PhoneList(AdvancedParentActivity.this);
      if (repository.getDevice(PhoneList.SELECTED) != null) {
        //creamos el dialog
        final Dialog dialog = new Dialog(this);
        /**
         * Preparamos para pantalla
         */
        try {
          dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception Ex) {
          Log.d("AdvancedMainActivity", Log.getStackTraceString(Ex));
        }
        //sin parte superior (titulo)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //cancelable
        dialog.setCancelable(true);
        //layout
        dialog.setContentView(R.layout.dialogo_username);
        TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
        txtTitulo.setVisibility(View.GONE);
        TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.usernamehijonuevo);
        //instanciamos las vistas
        final EditText nuevoRegistro = (EditText) dialog.findViewById(R.id.nuevoRegistro);
        try {
          nuevoRegistro.setText(settings.getHijoNombre(PhoneList.SELECTED));
        } catch (Exception Ex) {
          Log.d("AdvancedMainActivity", Log.getStackTraceString(Ex));
        }
        //Boton OK (ok)
        Button ok = (Button) dialog.findViewById(R.id.btnOk);
        ButtonLabels.setSaveButton(this, ok);
        ok.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            //obtenemos el nombre
            final String name = nuevoRegistro.getText().toString().trim();

            //si no viene en blanco guardamos
            if (!name.matches("")) {
              // Here the name is checked before the online check, so blank input never triggers
              // the online check.
              SyncUtils.runIfOnline(AdvancedParentActivity.this, new LoginCallback() {
                @Override
                public void execute() {
                  loadingIndicator.show();
                  // Success closes the dialog without reloading, so the list is not refreshed from
                  // the server.
                  SettingSync.saveName(PhoneList.SELECTED, name, new LoginCallback() {
                    @Override
                    public void execute() {
                      loadingIndicator.dismiss(true);
                      dialog.dismiss();
                    }

                    @Override
                    public boolean isSkipped() {
                      loadingIndicator.dismiss(true);
                      return false;
                    }
                  });
                }

                @Override
                public boolean isSkipped() {
                  return false;
                }
              });
            }
          }
        });

        //Boton cancelar (cancelar)
        Button cancelar = (Button) dialog.findViewById(R.id.btnCancel);
        ButtonLabels.setCancelButton(this, cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss(); //cerramos la ventana
          }
        });
        //mostramos el dialogo
        dialog.show();
      }
    } catch (Exception Ex) {
    }
  }

  /** Manda la transicion de slide al hacer finish */
  @Override
  public void finish()
  {
    super.finish();
    // Must follow super.finish so the slide animation replaces the default exit transition.
    overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // When this returns null, nothing else in onCreate runs and the layout is never set.
    sessionManager = ServiceManager.getInstanceOrRedirect(this);
    // Created before the null check so onPause and onResume always have a dialog to dismiss or
    // show.
    syncTask = new WaitDialog(this, this);
    if (sessionManager != null) {
      try {
        SettingsStore settings = SettingsStore.getInstance(this);
        sessionManager.addListener(listener);
        setContentView(R.layout.activity_ajustes_avanzados);
        loadingIndicator = new LoadingIndicator(this, this);
        emptyView = UiHelper.setupToolbar( null, this, getString(R.string.advancedsettingsyour), helpListener);
        listView = (ListView) findViewById(R.id.listaAjusAvan);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        // The list must exist before loadOptions, which clears it first.
        options = new ArrayList<>();
        loadOptions();
      } catch (Exception Ex) {
      }
    }
  }

  /** Prepares the option menu for the current screen state. */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_advanced, menu);
    // The update item is forced visible; onOptionsItemSelected maps it to reloadData.
    MenuItem mnuUpdate = menu.findItem(R.id.mnuUpdate); mnuUpdate.setVisible(true);
    return true;
  }

  /** Clears loading indicators or listeners before the activity leaves the screen. */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    try
    {
      // Runs after super.onDestroy; a null indicator or manager throws and is ignored.
      loadingIndicator.dismiss(true);
      sessionManager.removeListener(listener);
    }
    catch (Exception Ex)
    {

    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    SettingsStore settings = SettingsStore.getInstance(this);
    if (parent == listView)
    {
      // The index is the adapter's item id, not the row position, so it only matches options when
      // the adapter returns list indexes as ids.
      int idx = (int) parent.getItemIdAtPosition(position);
      AdvancedOptions opcion = options.get(idx);
      LoginCallback callback;

      // Each case only wraps a dialog opener in a callback; an unknown action returns before the
      // online check.
      switch ( opcion.action )
      {
        //Pin
        case 0:
        {
          callback = new LoginCallback() {
                @Override
                public void execute() {
                  askPin();
                }

                @Override
                public boolean isSkipped() {
                  return false;
                }
              };
          break;
        }

        //Modify parent name
        case 1:
        {
          callback = new LoginCallback() {
                @Override
                public void execute() {
                  showUsernameDialog();
                }

                @Override
                public boolean isSkipped() {
                  return false;
                }
              };
          break;
        }

        //Modify child name
        case 2:
        {
          // Opens the child-name dialog for an option with action 2.
          callback = new LoginCallback()
          {
            @Override
            public void execute()
            {
              showChildNameDialog();
            }

            @Override
            public boolean isSkipped()
            {
              return false;
            }
          };
          break;
        }

        default:
          return;
      };

      // The chosen action runs only through the online check.
      SyncUtils.runIfOnline(this, callback);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == R.id.mnuUpdate) reloadData();
    return super.onOptionsItemSelected(item);
  }

  /**
   * Desactivamos listener
   */
  @Override
  public void onPause()
  {
    super.onPause();
    try
    {
      // Cleared first so a sync event arriving during teardown cannot show the wait dialog again.
      canShowDialog = false;
      sessionManager.removeListener(listener);
      syncTask.dismiss(true);
    }
    catch (Exception Ex) { }
  }

  /**
   * Activamos listener
   */
  @Override
  public void onResume()
  {
    super.onResume();
    try
    {
      // loadOptions already sets a fresh adapter, so the next line sets that same adapter a second
      // time.
      loadOptions();
      listView.setAdapter(adapter);
      sessionManager.addListener(listener);
      SettingsStore settings = SettingsStore.getInstance(this);
      // True after a successful pin change in applyPin, so coming back to this screen closes it at
      // once.
      if ( settings.isInicioPhoneKid() ) handler.post(finishTask);
    }
    catch (Exception Ex) { }
    // This block runs even if the reload above throws.
    try
    {
      canShowDialog = true;
      UiHelper.onActivityResumed(this);
      // At resume the wait dialog is shown only if the device is offline; the listener hides it
      // when the connection returns.
      if (NetworkReceiver.isOnline(this) == false) syncTask.show();
    }
    catch (Exception Ex) { }
  }
}
