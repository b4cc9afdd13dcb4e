package com.pelrelio.parent.calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.calls.CallListDefaults;
import app.calls.CallLogStore;
import app.calls.MenuItemAdapter;
import app.common.SettingsStore;
import app.help.HelpDialog;
import app.sync.HistorySync;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncUtils;
import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.conf.ConfLlamadas;

import java.util.ArrayList;

/**
 * Calls menu of the selected child: allowed/blocked incoming and outgoing numbers, the call log
 * (shown over the menu, fed by HistorySync) and the call rules of ConfLlamadas.
 */
public class MenuCallActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, BackListener {
    private ListView listView;
    private ServiceManager session = null;
    private WaitDialog waitDialog = null;
    private boolean isResumed = false;
    private TextView statusLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = ServiceManager.getInstanceOrRedirect(this);
        waitDialog = new WaitDialog(this, this);
        if (session != null) {
            setContentView(R.layout.activity_menu_llamadas);
            statusLabel = UiHelper.setupToolbar(null, this, getString(R.string.llamadas), toolbarListener);
            refreshStatus();
            listView = (ListView) findViewById(R.id.lista);
            ArrayList<Elementos> items = new ArrayList<Elementos>();
            items.add(new Elementos(getString(R.string.llamadasentrantes), R.drawable.received_call, 2));
            items.add(new Elementos(getString(R.string.llamadassalientes), R.drawable.dialed_call, 2));
            items.add(new Elementos(getString(R.string.registrollamadas), R.drawable.missed_call, 2));
            items.add(new Elementos(getString(R.string.confllamadas), R.drawable.ic_settings_black_24dp, 2));
            listView.setAdapter(new MenuItemAdapter(this, items));
            listView.setOnItemClickListener(this);
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    return false;
                }

                @Override
                public void execute() {
                    HistorySync.addListener(MenuCallActivity.this, PhoneList.SELECTED, true, historyListener);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HistorySync.removeListener(historyListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch ((int) parent.getItemIdAtPosition(position)) {
            case 0:
                startActivity(new Intent(this, ActivityConfCall.class).putExtra("kind", 0));
                break;
            case 1:
                startActivity(new Intent(this, ActivityConfCall.class).putExtra("kind", 1));
                break;
            case 2:
                getSupportFragmentManager().beginTransaction().replace(R.id.callLog, new CallListDefaults())
                        .addToBackStack(null).commit();
                break;
            case 3:
                startActivity(new Intent(this, ConfLlamadas.class));
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        waitDialog.dismiss(true);
        if (session != null)
            session.removeListener(syncCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        UiHelper.onActivityResumed(this);
        if (!NetworkReceiver.isOnline(this))
            waitDialog.show();
        if (session != null)
            session.addListener(syncCallback);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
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

    private void refreshStatus() {
        SettingsStore settings = SettingsStore.getInstance(this);
        UiHelper.showChildStatus(this, statusLabel, settings.getHijoNombre(PhoneList.SELECTED), settings.isConectado(PhoneList.SELECTED));
    }

    /** A new call log is handed to the open call-log page through SettingsStore.forwardCalls. */
    SyncListener historyListener = new SyncListener() {
        public void onReady() { }
        public void onCompleted() { }
        public void onCanceled() { }
        public void onUpdated() {
            SettingsStore.getInstance(MenuCallActivity.this).forwardCalls(new CallLogStore(MenuCallActivity.this, PhoneList.SELECTED).getCalls());
        }
    };

    SyncCallback syncCallback = new SyncCallback() {
        @Override
        public void onChanged(boolean ready) {
            if (isResumed) {
                if (!ready)
                    waitDialog.show();
                else
                    waitDialog.dismiss(true);
            }
        }

        @Override
        public void onCompleted() {
            session.restartAtLauncher();
            finishAndRemoveTask();
        }

        @Override
        public void onFailed() {
            refreshStatus();
            new NotificationCache(MenuCallActivity.this, PhoneList.SELECTED).showLatest(MenuCallActivity.this);
        }
    };

    UiHelper.ToolbarListener toolbarListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            HelpDialog dialog = new HelpDialog(MenuCallActivity.this, 256);
            if (dialog.shouldShow())
                dialog.show();
        }

        @Override
        public void onHelpClick() {
            UiHelper.showHelp(MenuCallActivity.this, 64, R.array.help_menullamadas, new HighlightLayout.HighlightListener() {});
        }
    };
}
