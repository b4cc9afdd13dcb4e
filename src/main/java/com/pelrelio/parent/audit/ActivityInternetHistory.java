/*
 * Shows the internet history of the selected child phone in two tabs and keeps it in step with a
 * history subscription. onCreate builds the toolbar and tabs and, when the network is available,
 * shows the loading indicator and subscribes to HistorySync2, whose SyncListener callbacks show
 * and hide that indicator and refresh the current tab. While resumed, a session listener on the
 * ServiceManager shows a wait dialog when the connection drops, resubscribes and refreshes every
 * tab when the session fails, and closes the task when it completes. HistoryAdapter turns each
 * DataFilterHistory entry into one row of a history list.
 */
package com.pelrelio.parent.audit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.pelrelio.genio.R;

import app.analysis.AllHistoryFragment;
import app.analysis.AuditBase;
import app.analysis.HistoryListFragment;

import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncUtils;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.HistorySync2;
import app.sync.PhoneList;

import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import app.common.SettingsStore;

import app.help.HelpDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityInternetHistory extends AppCompatActivity implements SyncListener, BackListener {
	
	private Toolbar toolbar;
	private TabLayout tabLayout;
    private ViewPager viewPager;
    private final int loadRequestCode = 7;
    private final int saveRequestCode = 8;
    private final int tabCount = 2;
    private View baseLayout = null;
    private MenuItem historyMenuItem;
    /**
     * Set by the tab fragments through setCurrentTabFragment; onUpdated refreshes only this one.
     */
    private HistoryListFragment currentFragment = null;
    private LoadingIndicator loadingIndicator = null;
    private WaitDialog helper = null;
    /**
     * Set in onResume; the session listener reacts to connection changes only once it is true.
     */
    private boolean resumed = false;
    private TextView titleView;
    private ServiceManager serviceManager = null;
    ActivityInternetHistory.TabAdapter pagerAdapter = null;
    
	/**
	 * Tab order follows the addFragment calls. refreshTabFragments reloads the pages that the
	 * fragment manager holds, so pages restored after recreation are the ones reloaded.
	 */
	private void setupPager(ViewPager pager) {
		pagerAdapter = new ActivityInternetHistory.TabAdapter(getSupportFragmentManager());
		pagerAdapter.addFragment(new AuditBase(), getString(R.string.todo));
        pagerAdapter.addFragment(new AllHistoryFragment(), getString(R.string.bloqueadas2));
        pager.setAdapter(pagerAdapter);
    }
	
	/**
	 * Shows the selected child's name and connection state in the toolbar title; on failure the
	 * title is left as it is.
	 */
	private void updateTitle() {
		try {
			SettingsStore pref = SettingsStore.getInstance(this);
			String hijoNombre = pref.getHijoNombre(PhoneList.SELECTED);

			boolean online = pref.isConectado(PhoneList.SELECTED);
			
			UiHelper.showChildStatus(this, titleView, hijoNombre, online);
		} catch (Exception ignored) { }
	}
	
	private void refreshTabFragments() {
		try {
			// Goes through the fragments the manager actually holds and asks each history list to
			// reload if it is showing.
			for(Fragment frag : getSupportFragmentManager().getFragments()) {
				if (frag instanceof HistoryListFragment)
					((HistoryListFragment) frag).refreshIfVisible();
			}
		} catch (Exception ex) { }
	}
	
	public void setCurrentTabFragment(HistoryListFragment fragment) {
		this.currentFragment = fragment;
	}
	
	public void setHistoryMenuItem(MenuItem item) {
		this.historyMenuItem = item;
	}
	
	SyncCallback sessionListener = new SyncCallback() {
		@Override
		public void onChanged(boolean online) {
			try {
				// Going offline shows the wait dialog and coming back online dismisses it.
				if(helper != null && resumed){
					if(!online) {
						helper.show();
					} else 
						helper.dismiss(true);
				}
			} catch(Exception ex){}
		}

		@Override
		public void onFailed() {
			// After a failed session the title, the latest notification and the subscription are
			// refreshed, then every history tab reloads.
			try {
				updateTitle();

                NotificationCache noti = new NotificationCache(ActivityInternetHistory.this, PhoneList.SELECTED);
                noti.showLatest(ActivityInternetHistory.this);
				HistorySync2.subscribe(ActivityInternetHistory.this, PhoneList.SELECTED, false, ActivityInternetHistory.this);
				refreshTabFragments();
			}
			catch(Exception ex){ }
		}

		@Override
		public void onCompleted() {
			try {
				if( serviceManager != null ) {
					serviceManager.restartAtLauncher();
					// The task is closed only after restartAtLauncher has been called.
					finishAndRemoveTask();
				}
			} catch(Exception ex){}
		}
	};
	
	/**
	 * The SyncListener callbacks drive the loading indicator: onReady shows it, and onCompleted,
	 * onUpdated and onCanceled dismiss it; errors, such as an indicator that was never created,
	 * are ignored.
	 */
	@Override
	public void onReady() {
		try {
			loadingIndicator.show();
		} catch(Exception ex){}
	}
	@Override
	public void onCompleted() {
		try {
			loadingIndicator.dismiss(true);
		} catch(Exception ex){}
	}
	@Override
	public void onUpdated() {
		try {
			// New data refreshes only the tab that registered itself as current, before the
			// indicator is dismissed.
			if(currentFragment != null)
				currentFragment.refreshIfVisible();
		} catch(Exception ex){ }
		
		try {
			loadingIndicator.dismiss(true);
		} catch(Exception ex){}
		
	}
	@Override
	public void onBackPressed() {
	   super.onBackPressed();
	   finish();
	}
	@Override
	public void onCanceled() {
		try {
			loadingIndicator.dismiss(true);
		} catch(Exception ex){}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no ServiceManager, setup stops before a layout is set, leaving loadingIndicator
        // null; the wait dialog is built before the check, so onResume can still show it when
        // offline.
        serviceManager = ServiceManager.getInstanceOrRedirect(this);
        helper = new WaitDialog(this, this);
        
        if(serviceManager == null) 
	    	return;
	        
        setContentView(R.layout.activity_historial_internet);
        baseLayout = findViewById(R.id.baseLayout);
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        loadingIndicator = new LoadingIndicator(this, this);

		titleView = UiHelper.setupToolbar(toolbar, this, getString(R.string.historialinternet), toolbarListener);
		updateTitle();
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// A limit of 3 with two tabs keeps both pages alive while switching.
		viewPager.setOffscreenPageLimit(3);
		setupPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		
		// Horizontal spacing between the tab views
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
		    // Each tab view sits in the first child of the TabLayout; margins are in pixels, 15 on
		    // each side.
		    View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
		    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
		    p.setMargins(15, 0, 15, 0);
		    tabView.requestLayout();
		}

        // The first subscription, with true, happens only once the network check passes; onFailed
        // later resubscribes with false.
        SyncUtils.runIfOnline(this, new LoginCallback() {
			@Override
			public boolean isSkipped() { return false; }

			@Override
			public void execute() {
				loadingIndicator.show();
				HistorySync2.subscribe(ActivityInternetHistory.this, PhoneList.SELECTED, true, ActivityInternetHistory.this);
			}
        });


    }
	
	class TabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public TabAdapter(FragmentManager manager) {
            // Behavior 1 resumes only the page on screen; the other page is held at started.
            super(manager, 1);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Adds a page and its title at the same index, keeping the two lists aligned for getItem
         * and getPageTitle.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

	/**
	 * Rows of the history tabs (listamenu_historial): the address (or the search), how long ago,
	 * and the time spent on a visit or what the filter stopped.
	 */
	public static class HistoryAdapter extends ArrayAdapter<DataFilterHistory> {
		public HistoryAdapter(Context context, ArrayList<DataFilterHistory> entries) {
			super(context, 0, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataFilterHistory entry = getItem(position);
			// A recycled row is reused; a new one is inflated only when none is offered.
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_historial, parent, false);
			// Filter type 0 marks a visit, shown with the http icon and its duration; any other
			// type gets the black list icon and the blocked value in the last column. An empty
			// address falls back to the blocked value in the first column.
			boolean visit = entry.getTipoFiltro() == 0;
			((ImageView) convertView.findViewById(R.id.imgLogo)).setImageResource(visit ? R.drawable.ic_http_black_24dp : R.drawable.black_list);
			((TextView) convertView.findViewById(R.id.txtOpc)).setText(entry.getUrl().isEmpty() ? entry.getValbloq() : entry.getUrl());
			((TextView) convertView.findViewById(R.id.txtFecha)).setText(entry.getShowStartDate(getContext()));
			((TextView) convertView.findViewById(R.id.txtHora)).setText(visit ? entry.getShowDuration() : entry.getValbloq());
			return convertView;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_hist_internet, menu);
	    
	    // All three menu items start hidden; the history item is stored in historyMenuItem.
	    menu.findItem(R.id.mnuGuardar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        MenuItem itemMenu = menu.findItem(R.id.mnuHistorial).setVisible(false);
        setHistoryMenuItem(itemMenu);
        
        
	    return true;
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		try {
			loadingIndicator.dismiss(true);
			HistorySync2.unsubscribe(this);
		} catch(Exception ex){}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

     int id = item.getItemId();

     switch(id) {  
           // mnuCargar and mnuHistorial are consumed without action; other items go to the default
           // handling.
           case R.id.mnuCargar:
        	   
        	   break;
           case R.id.mnuHistorial:
        	   
        	   
        	   break;
           default:
               return super.onOptionsItemSelected(item);
     }

     return true;
	}
	
	@Override
	public void onPause() {
	    super.onPause();

	    try {
	    	// The session listener is registered only between onResume and onPause.
	    	serviceManager.removeListener(sessionListener);	
		}catch(Exception ex){ }
	    
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    try{
			
			resumed = true;
			UiHelper.onActivityResumed(this);
			
		     // Shows the wait dialog at once when the device is offline on resume, before the
		     // session listener reports anything.
		     if(!NetworkReceiver.isOnline(this)){
		    	 helper.show();
		     }

			serviceManager.addListener(sessionListener);

			
	    } catch(Exception ex){ }
	}
	
	UiHelper.ToolbarListener toolbarListener = new UiHelper.ToolbarListener() {
        @Override
        public void onHelpClick() {
            try {
                // Opens the help overlay for this screen; failures are ignored.
                UiHelper.showHelp(ActivityInternetHistory.this, 64, R.array.help_internethistory, new HighlightLayout.HighlightListener() {});
            } catch (Exception ex) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                // The info dialog appears only when shouldShow allows it.
                HelpDialog helpDialog = new HelpDialog(ActivityInternetHistory.this, 512);
                if (helpDialog.shouldShow())
                    helpDialog.show();
            } catch (Exception ex) {
            }
        }
    };

	/**
	 * Both the back listener and the toolbar's up arrow simply finish the activity.
	 */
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
