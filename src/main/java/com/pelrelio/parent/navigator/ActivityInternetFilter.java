/*
 * Shows and edits the internet filter of the phone selected in PhoneList.SELECTED. onCreate builds
 * the toolbar and a five-page ViewPager of filter lists, which a top TabLayout and a secondary
 * TabLayout steer, with three listeners keeping tabs, page and title text in step. It also builds
 * a grid of two filter-mode items and, when online, subscribes to FilterSync and registers
 * filterCallback with SyncManager. The sync callbacks show or hide the LoadingIndicator and reload
 * the list fragment held in activeDialog. onResume and onPause attach and detach stateListener on
 * the ServiceManager, which shows a WaitDialog while the connection is down.
 */
package com.pelrelio.parent.navigator;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.dialog.BlacklistFragment;
import app.dialog.FilterCallback;
import app.dialog.FilterList;
import app.dialog.FilterListFragment;
import app.dialog.FilterMenuAdapter;
import app.dialog.UrlFragment;
import app.dialog.WhitelistFragment;
import app.dialog.WordListFragment;
import app.sync.FilterSync;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncManager;
import app.sync.SyncUtils;
import app.ui.BackListener;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;
import app.help.HelpDialog;
import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.google.android.material.tabs.TabLayout;
import app.common.SettingsStore;
import app.sync.LocalizedName;

import java.util.ArrayList;
import java.util.List;

public class ActivityInternetFilter extends AppCompatActivity implements SyncListener, FilterCallback, BackListener {

    private final int firstCode = 7;
    private final int secondCode = 6;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private TabLayout tabLayout2;
    private ViewPager viewPager;
    private ViewPager viewPager2;
    private TextView barText;
    private TextView titleView;
    private TextView statusView;
    /**
     * Created in setupViewPager; onCompleted checks it so a completion that arrives before the
     * pages exist does not reload the active list.
     */
    private ActivityInternetFilter.TabPagerAdapter pagerAdapter = null;
    private GridView filterGrid = null;
    private ArrayList<Elementos> filterItems = null;
    private FilterMenuAdapter filterAdapter = null;
    private ServiceManager sessionHolder = null;
    private WaitDialog internetFilterMonitor = null;
    private LoadingIndicator loadingHelper = null;
    /**
     * Set to true in onResume and false in onPause; stateListener only shows or hides the wait
     * dialog while this is true, so a paused screen never pops it up.
     */
    private boolean resumed = false;
    /**
     * Added to sessionHolder in onResume and removed in onPause, so it only receives events while
     * the screen is in the foreground; each handler swallows its own exceptions.
     */
    SyncCallback stateListener = new SyncCallback() {
        @Override
        public void onChanged(boolean online) {
            try {
                // Going offline shows the wait dialog and coming back online dismisses it; a null
                // dialog or a paused screen skips both.
                if (internetFilterMonitor != null && resumed) {
                    if (!online)
                        internetFilterMonitor.show();
                    else
                        internetFilterMonitor.dismiss(true);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                if (sessionHolder != null) {
                    // Sends the app back to the launcher and then removes this task; nothing
                    // happens when onCreate got no ServiceManager.
                    sessionHolder.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onFailed() {
            try {
                // Refreshes the status line, subscribes again to FilterSync for the selected phone
                // with false as the flag, and then shows the latest cached notification for that
                // phone.
                refreshStatus();
                FilterSync.subscribe(ActivityInternetFilter.this, PhoneList.SELECTED, false, ActivityInternetFilter.this);
                new NotificationCache(ActivityInternetFilter.this, PhoneList.SELECTED).showLatest(ActivityInternetFilter.this);
            } catch (Exception ignored) {
            }
        }
    };
    UiHelper.ToolbarListener toolbarListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                HelpDialog dlg = new HelpDialog(ActivityInternetFilter.this, 512);
                // The help dialog opens only when its own shouldShow check allows it.
                if (dlg.shouldShow())
                    dlg.show();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onHelpClick() {
            try {
                // Passes an empty highlight listener, so nothing reacts when the highlighted help
                // steps finish.
                UiHelper.showHelp(ActivityInternetFilter.this, 64, R.array.help_internetfilter, new HighlightLayout.HighlightListener() {
                });
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Registered with SyncManager only in the online branch of onCreate and unregistered in
     * onDestroy; of its callbacks, only onUpdated does anything: it rebuilds the filter-mode grid
     * from the stored settings.
     */
    private SyncListener filterCallback = new SyncListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onUpdated() {
            try {
                SettingsStore.getInstance(ActivityInternetFilter.this);
                updateFilterItems();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
        }
    };
    /**
     * The list fragment that was last passed to setActiveDialog; onCompleted and onUpdated reload
     * its items after a sync.
     */
    private FilterListFragment activeDialog = null;
    /**
     * Handles taps on the filter-mode grid: it reads the mode stored in the tapped Elementos,
     * which updateFilterItems sets to 10 or 9, and saves that mode for the selected phone only if
     * SyncUtils finds the device online.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
            try {
                final int mode = filterItems.get(position).mode;
                SyncUtils.runIfOnline(ActivityInternetFilter.this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        try {
                            SyncManager.saveFirewallMode(PhoneList.SELECTED, mode, null, 10);
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Exceptions are swallowed, for example when loadingHelper is still null because onCreate got
     * no ServiceManager and onDestroy then calls this.
     */
    private void stopLoading() {
        try {
            loadingHelper.dismiss(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * The order in which pages are added sets their indices: 0 whitelist, 1 web page, 2 word list,
     * 3 URL list, 4 categories. The tab and page listeners in onCreate rely on these indices, so
     * reordering means updating all three listeners.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new ActivityInternetFilter.TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new WhitelistFragment(), getString(R.string.whitelist));
        pagerAdapter.addFragment(new BlacklistFragment(), getString(R.string.webpage));
        pagerAdapter.addFragment(new WordListFragment(), getString(R.string.weblist));
        pagerAdapter.addFragment(new UrlFragment(), getString(R.string.urllist));
        pagerAdapter.addFragment(new NavigatorOption(), getString(R.string.blackcategories));
        viewPager.setAdapter(pagerAdapter);
    }

    private void startLoading() {
        try {
            loadingHelper.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the two grid items from the selected phone's stored filter value. The first call
     * creates the list and adapter and wires the grid, so filterGrid must already be set. Later
     * calls clear and reuse the same list. Example: value 1 gives the first item the enabled
     * drawable and mode 10, and the second the disabled drawable and mode 9. Value 0 gives the
     * reverse. Any other value gives both items the disabled drawable and mode 9.
     */
    private void updateFilterItems() {
        SettingsStore info = SettingsStore.getInstance(ActivityInternetFilter.this);
        int value = info.getPermitirTodoInt(PhoneList.SELECTED);
        if (filterItems == null) {
            filterItems = new ArrayList<>();
            filterAdapter = new FilterMenuAdapter(ActivityInternetFilter.this, filterItems);
            filterGrid.setAdapter(filterAdapter);
            filterGrid.setOnItemClickListener(itemClickListener);
        } else
            filterItems.clear();
        int resId = value == 1 ? R.drawable.filteractiveenabled : R.drawable.filteractivedisabled;
        int mode = value == 1 ? 10 : 9;
        String title = getString(R.string.filteractive);
        // The last argument is 1 for this first item and 0 for the second.
        Elementos filterItem = new Elementos(title, resId, mode, 1);
        filterItems.add(filterItem);
        resId = value == 0 ? R.drawable.filterfreeenabled : R.drawable.filterfreedisabled;
        mode = value == 0 ? 10 : 9;
        title = getString(R.string.filterfree);
        filterItem = new Elementos(title, resId, mode, 0);
        filterItems.add(filterItem);
        // The adapter is told to redraw because it holds the same list, which has been refilled in
        // place.
        filterAdapter.notifyDataSetInvalidated();
    }

    /**
     * Subscribes this activity to FilterSync for the selected phone, then shows that phone's
     * stored name and online flag in the toolbar status view. Any failure, such as a null
     * statusView when the toolbar setup failed, is swallowed.
     */
    private void refreshStatus() {
        try {
            SettingsStore info = SettingsStore.getInstance(ActivityInternetFilter.this);
            FilterSync.subscribe(this, PhoneList.SELECTED, false, this);
            String childName = info.getHijoNombre(PhoneList.SELECTED);
            boolean online = info.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this, statusView, childName, online);
        } catch (Exception ignored) {
        }
    }

    /**
     * Forwards the edited entry to FilterSync.removeEntries and returns false.
     */
    @Override
    public boolean onFilterSaved(String url, int type, FilterList whitelist, FilterList blacklist, ArrayList<String> hiddenApps) {
        FilterSync.removeEntries(url, whitelist, blacklist, hiddenApps);
        return false;
    }

    /**
     * Forwards the entry entered in the dialog to FilterSync.addEntries and returns false.
     */
    @Override
    public boolean onFilterSavedInDialog(Dialog dlg, String url, int type, FilterList whitelist, FilterList blacklist, ArrayList<String> hiddenApps) {
        FilterSync.addEntries(url, whitelist, blacklist, hiddenApps);
        return false;
    }

    /**
     * Forwards the entry and its networkFilter flag to FilterSync.updateEntries and returns false.
     */
    public boolean onFilterSelected(String url, int type, FilterList whitelist, FilterList blacklist, ArrayList<String> hiddenApps, boolean networkFilter) {
        FilterSync.updateEntries(url, whitelist, blacklist, hiddenApps, networkFilter);
        return false;
    }

    /**
     * Called by a list fragment so that later sync callbacks reload that fragment;
     * UiHelper.onActivityResumed then runs for this activity.
     */
    public void setActiveDialog(FilterListFragment activeDialog) {
        try {
            this.activeDialog = activeDialog;
            UiHelper.onActivityResumed(this);
        } catch (Exception ignored) {
        }
    }

    public void refreshDialogs() {
        try {
            UiHelper.onActivityResumed(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called when a sync starts; it shows the loading indicator, which onCompleted, onUpdated and
     * onCanceled hide again.
     */
    @Override
    public void onReady() {
        try {
            startLoading();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCompleted() {
        try {
            // Reloads the active list fragment only when both the pages and a registered fragment
            // exist, then hides the loading indicator in every case.
            if (pagerAdapter != null && activeDialog != null)
                activeDialog.reloadItems();
            stopLoading();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onUpdated() {
        try {
            if (activeDialog != null)
                activeDialog.reloadItems();
            stopLoading();
        } catch (Exception ignored) {
        }
    }

    /**
     * Every call to finish, including those from the back and up handlers, closes with a slide
     * animation.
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
    public void onCanceled() {
        try {
            stopLoading();
        } catch (Exception ignored) {
        }
    }

    /**
     * getInstanceOrRedirect may return null. In that case only the WaitDialog is built, no layout
     * is set, and every later use of views or loadingHelper fails inside a try block.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionHolder = ServiceManager.getInstanceOrRedirect(ActivityInternetFilter.this);
        internetFilterMonitor = new WaitDialog(this, this);
        if (sessionHolder != null) {
            setContentView(R.layout.activity_internet_filter);
            loadingHelper = new LoadingIndicator(this, this);
            toolbar = findViewById(R.id.toolbar);
            try {
                // A failure in the toolbar setup is only logged, so the rest of the screen is
                // still built.
                statusView = UiHelper.setupToolbar(toolbar, this, getString(R.string.filtrodeinternet), toolbarListener);
                refreshStatus();
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // With a limit of 4, all five pages stay alive from any position; on page 0, for
            // example, pages 1 to 4 are kept as well.
            viewPager.setOffscreenPageLimit(4);
            viewPager2 = (ViewPager) findViewById(R.id.viewpager2);
            viewPager2.setOffscreenPageLimit(3);
            barText = (TextView) findViewById(R.id.txtBarra);
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // The category catalogue ships with the app (R.array.filter_categories); the filter stores a category as "#<key>".
            ArrayList<LocalizedName> categories = new ArrayList<>();
            for (String key : getResources().getStringArray(R.array.filter_categories)) {
                LocalizedName category = new LocalizedName();
                category.name = "#" + key;
                categories.add(category);
            }
            // The category list is stored before setupViewPager creates the pages.
            SettingsStore.getInstance(this).updateSettingsCategories(categories);
            setupViewPager(viewPager);
            tabLayout2 = (TabLayout) findViewById(R.id.tabs2);
            // The screen opens on the whitelist page, with the top tab indicator on its first tab.
            viewPager.setCurrentItem(0);
            tabLayout.setScrollPosition(0, 0, true); //selecionar whitelist
            titleView = (TextView) findViewById(R.id.txtTitle);
            filterGrid = (GridView) findViewById(R.id.listaFilterState);

            // Top tabs: tab 0 hides the secondary bar and title and moves to page 0; any other tab
            // shows them and moves to page 1. setScrollPosition only moves the indicators and
            // fires no selection listeners, so these calls do not loop back.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        tabLayout2.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.GONE);
                        tabLayout.setScrollPosition(0, 0, true); //seleccionar permitidos
                        tabLayout2.setScrollPosition(0, 0, true);//seleccionar webpage
                        viewPager.setCurrentItem(0);
                        titleView.setVisibility(View.GONE);
                    } else {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);
                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(0, 0, true);//seleccionar webpage
                        viewPager.setCurrentItem(1);
                        titleView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });

            // Secondary tab i in the range 0 to 3 moves to page i+1 and keeps the top indicator on
            // tab 1; for example, tab 2 leads to page 3, the URL list. Any other position only
            // restores the indicators, hides the title and returns before the title text is set.
            tabLayout2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);

                        viewPager.setCurrentItem(1);
                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(0, 0, true);//seleccionar webpage
                    } else if (tab.getPosition() == 1) {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);

                        viewPager.setCurrentItem(2);
                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(1, 0, true);//seleccionar weblist
                    } else if (tab.getPosition() == 2) {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);

                        viewPager.setCurrentItem(3);
                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(2, 0, true);//seleccionar urllist
                    } else if (tab.getPosition() == 3) {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);

                        viewPager.setCurrentItem(4);
                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(3, 0, true);//seleccionar blackcategories
                    } else { //Posicion no contemplada

                        tabLayout.setScrollPosition(tabLayout.getSelectedTabPosition(), 0, true); //select
                        tabLayout2.setScrollPosition(tabLayout2.getSelectedTabPosition(), 0, true);//select
                        titleView.setVisibility(View.GONE); //Ocultar texto de menu
                        return;
                    }
                    // Reached only for the four known tabs; the title shows the text of the tapped
                    // secondary tab.
                    titleView.setVisibility(View.VISIBLE); //Mostrar texto del menu.
                    titleView.setText(tab.getText()); //Escribir texto del menu.
                }


                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });


            // Mirrors the tab listeners for swipes and setCurrentItem calls: page 0 hides the
            // secondary bar and title, and page p from 1 to 4 puts the secondary indicator on tab
            // p-1 and shows that tab's text as the title.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int position) {

                }

                @Override
                public void onPageSelected(int position) {

                    if (position == 0) { //Si se selecciona el primera funcion del menu
                        tabLayout2.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE); //descubrir vista
                        barText.setVisibility(View.GONE);

                        titleView.setVisibility(View.GONE); //Esconder el texto del menu para esta funcion.

                        tabLayout.setScrollPosition(0, 0, true); //seleccionar permitidos



                    } else if (position == 1) {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);

                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(0, 0, true);//seleccionar webpage

                        // select() runs the top listener's onTabSelected only when tab 1 was not
                        // already selected; that listener moves to page 1, which is the page
                        // reached here by a swipe from page 0.
                        tabLayout.getTabAt(1).select();

                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(tabLayout2.getTabAt(0).getText());

                    } else if (position == 2) {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);

                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(1, 0, true);//seleccionar weblist

                        tabLayout.getTabAt(1).select();

                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(tabLayout2.getTabAt(1).getText());

                    } else if (position == 3) {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);

                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(2, 0, true);//seleccionar urllist

                        tabLayout.getTabAt(1).select();

                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(tabLayout2.getTabAt(2).getText());

                    } else if (position == 4) {
                        //Descubrir barra de menu
                        tabLayout2.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        barText.setVisibility(View.VISIBLE);

                        tabLayout.setScrollPosition(1, 0, true); //seleccionar bloquedos
                        tabLayout2.setScrollPosition(3, 0, true);//seleccionar blackcategories

                        tabLayout.getTabAt(1).select();

                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(tabLayout2.getTabAt(3).getText());

                    } else {
                        //Posicion no contemplada
                        tabLayout.setScrollPosition(tabLayout.getSelectedTabPosition(), 0, true); //select
                        tabLayout2.setScrollPosition(tabLayout2.getSelectedTabPosition(), 0, true);//select
                        titleView.setVisibility(View.GONE);
                    }

                }
            });

            //Increase space between tabs
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                // The first child of a TabLayout is the strip that holds the tab views, so child i
                // of that strip is tab i.
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                // setMargins takes pixels, so each tab gets 15 px on both sides whatever the
                // screen density; requestLayout then applies the new margins.
                p.setMargins(15, 0, 15, 0);
                tab.requestLayout();
            }

            //Increase space between tabs2
            for (int i = 0; i < tabLayout2.getTabCount(); i++) {
                View tab = ((ViewGroup) tabLayout2.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                p.setMargins(15, 0, 15, 0);
                tab.requestLayout();
            }

            // Only when online: shows the loading indicator, subscribes to FilterSync with true as
            // the flag, and registers filterCallback. Offline, none of these run, and onDestroy's
            // unsubscribe calls run inside a try block.
            SyncUtils.runIfOnline(ActivityInternetFilter.this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    return false;
                }

                @Override
                public void execute() {
                    startLoading();
                    FilterSync.subscribe(ActivityInternetFilter.this, PhoneList.SELECTED, true, ActivityInternetFilter.this);
                    SyncManager.register(ActivityInternetFilter.this, PhoneList.SELECTED, true, filterCallback);
                }
            });

            // The mode grid is filled from the stored settings whether or not the device is
            // online.
            updateFilterItems();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the loading indicator, unsubscribes from FilterSync and unregisters
        // filterCallback; any failure is swallowed, such as when onCreate stopped early.
        try {
            stopLoading();
            FilterSync.unsubscribe(this);
            SyncManager.unregister(filterCallback);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Cleared before the listener is removed, so an event that is still being delivered no
            // longer shows the dialog.
            resumed = false;
            internetFilterMonitor.dismiss(true);
            sessionHolder.removeListener(stateListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed = true;
            UiHelper.onActivityResumed(this);
            // Checks connectivity directly, so the wait dialog shows at once when the screen
            // resumes offline, without waiting for stateListener.
            if (!NetworkReceiver.isOnline(this)) {
                internetFilterMonitor.show();
            }
            sessionHolder.addListener(stateListener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Back requests passed through BackListener only close the screen.
     */
    @Override
    public void onBackPressed2() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        finish();
        return true;
    }

    /**
     * Keeps two parallel lists in which index i holds page i's fragment and title. The same
     * fragment instances are returned on every call, and an index at or past the count throws.
     */
    class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            // The value 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only
            // the page on screen reaches the resumed state.
            super(manager, 1);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
