/*
 * Shows the selected child's apps as nine swipeable category pages, with a row of image buttons, a
 * tab title and a search field kept in step with the pager. onCreate builds the views and wires
 * each button to a pager position and each page change back to selectTab. When online, it then
 * shows the loading indicator and starts both sync subscriptions for PhoneList.SELECTED.
 * SyncListener callbacks refresh the registered AllAppsFragment and hide the indicator. The
 * SyncCallback, added in onResume and removed in onPause, handles restart, connectivity and
 * failure, and search text goes to whichever fragment last called setAppsFragment.
 */
package com.pelrelio.parent.apps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.genio.R;

import app.ui2.CameraAppType;
import app.ui2.EbookAppType;
import app.ui2.FeaturedAppType;
import app.ui2.GamesAppType;
import app.ui2.GeneralAppType;
import app.ui2.MediaAppType;
import app.ui2.OptionSelectListener;
import app.ui2.SocialAppType;
import app.ui2.StudyAppType;
import app.ui2.UnknownAppType;
import app.help.HelpDialog;
import app.common.SettingsStore;
import app.sync.PhoneList;
import app.sync.FirebaseSync;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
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

import java.util.ArrayList;
import java.util.List;

public class ActivityApps extends AppCompatActivity implements SyncListener, OptionSelectListener, BackListener  {
    private TabAdapter tabAdapter;
    private ViewPager viewPager;
    private TextView tabTitleView;
    /**
     * One button for each filter id: -1, 0, 1 and 3 to 8; disabledButton has no id and is hidden
     * in onCreate.
     */
    private ImageButton completeButton, recentButton, featuredButton, studyButton, gamesButton, ebookButton, musicButton, cameraButton, socialButton, disabledButton;
    /**
     * Starts at -2, an id no button uses, so the first selectTab call passes its change check.
     */
    private int currentTab = -2;
    private EditText searchField;
    private Toolbar toolbar;
    private View baseLayout;
    /**
     * Null when ServiceManager.getInstanceOrRedirect gives no instance, in which case onCreate
     * builds no views.
     */
    private ServiceManager appStore = null;
    /**
     * Loading indicator shown while a sync runs; lockScreen and unlockScreen wrap its show and
     * dismiss.
     */
    private LoadingIndicator lockController = null;
    private Drawable saveIcon;
    /**
     * Panel shown while offline or when the sync callback reports not visible, gated by resumed.
     */
    private WaitDialog controlPanel;
    private TextView titleView;
    /**
     * True between onResume and onPause; onChanged only touches controlPanel while it is set.
     */
    private boolean resumed;

    /**
     * Page that receives search filters and refresh requests; it is set from outside through
     * setAppsFragment and may be null.
     */
    private AllAppsFragment appsFragment = null;

    /**
     * Applies the activated look to one tab button: image, a help tag holding the drawable id now
     * shown, and a pressed or plain background. It does nothing when the activated flag already
     * matches, unless force is set. This matters on the first pass, where every button starts
     * unactivated and the inactive ones would otherwise never get their inactive image and tag.
     */
    private void setButtonState(boolean active, ImageButton button, int activeDrawable, int inactiveDrawable, boolean force) {
        if (button.isActivated() != active || force) {
            button.setActivated(active);
            button.setImageResource(active ? activeDrawable : inactiveDrawable);
            button.setTag(R.id.help_show_item, !active ? inactiveDrawable : activeDrawable);
            button.setBackgroundResource(active ? R.drawable.layerlist_pressed5round : R.drawable.layerlist5round);
        }
    }

    /**
     * Shows the loading indicator; failures, including a null indicator when onCreate built no
     * views, are swallowed.
     */
    private void lockScreen() {
        try {
            lockController.show();
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * Maps a tab id to its entry in tabTitles: -1 to index 0, 0 to 1, 1 to 2, and 3 through 8 to
     * the same index, so id 5 gives tabTitles[5]. Any other id, including 2, yields an empty
     * title.
     */
    private String getTabTitle(int index) {
        String title = "";
        switch (index) {
            case -1:
                title = tabTitles[0];
                break;
            case 0:
                title = tabTitles[1];
                break;
            case 1:
                title = tabTitles[2];
                break;
            case 3:
                title = tabTitles[3];
                break;
            case 4:
                title = tabTitles[4];
                break;
            case 5:
                title = tabTitles[5];
                break;
            case 6:
                title = tabTitles[6];
                break;
            case 7:
                title = tabTitles[7];
                break;
            case 8:
                title = tabTitles[8];
                break;
        }
        return title;
    }

    /**
     * Filled from the titulosapps string array in onCreate; getTabTitle reads indexes 0 to 8, so
     * the array needs at least nine entries.
     */
    public static String[] tabTitles;

    /**
     * Creates a fresh adapter with the nine category fragments in a fixed order and attaches it.
     * The order in this list is the pager position that findPosition and getCategoryId translate
     * to and from filter ids.
     */
    private void setupViewPager(ViewPager viewPager, int requestedType) {

        tabAdapter = new TabAdapter(getSupportFragmentManager());

        tabAdapter.addFragment(new UnknownAppType(), "");
        tabAdapter.addFragment(new GeneralAppType(), "");
        tabAdapter.addFragment(new FeaturedAppType(), "");
        tabAdapter.addFragment(new StudyAppType(), "");
        tabAdapter.addFragment(new GamesAppType(), "");
        tabAdapter.addFragment(new EbookAppType(), "");
        tabAdapter.addFragment(new MediaAppType(), "");
        tabAdapter.addFragment(new CameraAppType(), "");
        tabAdapter.addFragment(new SocialAppType(), "");

        viewPager.setAdapter(tabAdapter);
    }

    /**
     * Dismisses the loading indicator, ignoring failures; called when a sync finishes, is
     * cancelled, or the activity is destroyed.
     */
    private void unlockScreen() {
        try {
            lockController.dismiss(false);
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * Shows the selected child's stored name and connection state in the toolbar title view; it
     * runs at startup and again after a sync failure.
     */
    private void updateHeader() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String nombre = settings.getHijoNombre(PhoneList.SELECTED);
            boolean isConnected = settings.isConectado(PhoneList.SELECTED);

            UiHelper.showChildStatus(this, titleView, nombre, isConnected);
        } catch (Exception ex) {
            //Ignore error
        }
    }


    /**
     * Sets the tab title and marks the button whose id matches as active; ids without a button
     * leave all buttons inactive. The whole update is skipped when tabId equals currentTab, even
     * with forceUpdate set, so force only matters on an actual change. Button clicks and pager
     * page changes both call it; once one has set currentTab, the other's call for the same id
     * does nothing.
     */
    private void selectTab(int tabId, boolean forceUpdate) {
        try {
            if (tabId != currentTab) {
                currentTab = tabId;
                tabTitleView.setText(getTabTitle(currentTab));
                setButtonState(currentTab == -1, completeButton, R.drawable.completo, R.drawable.completo_disabled, forceUpdate);
                setButtonState(currentTab == 0, recentButton, R.drawable.recieninstall, R.drawable.recieninstall_disabled, forceUpdate);
                setButtonState(currentTab == 1, featuredButton, R.drawable.destacadas, R.drawable.destacadas_disabled, forceUpdate);
                setButtonState(currentTab == 3, studyButton, R.drawable.estudio, R.drawable.estudio_disabled, forceUpdate);
                setButtonState(currentTab == 4, gamesButton, R.drawable.juegoonline, R.drawable.juegoonline_disabled, forceUpdate);
                setButtonState(currentTab == 5, ebookButton, R.drawable.ebook, R.drawable.ebook_disabled, forceUpdate);
                setButtonState(currentTab == 6, musicButton, R.drawable.musica, R.drawable.musica_disabled, forceUpdate);
                setButtonState(currentTab == 7, cameraButton, R.drawable.camara, R.drawable.camara_disabled, forceUpdate);
                setButtonState(currentTab == 8, socialButton, R.drawable.snapchat, R.drawable.snapchat_disabled, forceUpdate);
            }
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * Pager adapter holding the category fragments. The position and filter-id lookups cast each
     * fragment to AllAppsFragment to read its filterIndex.
     */
    class TabAdapter extends FragmentPagerAdapter {

        /**
         * Parallel lists: index i of titles belongs to fragment i, so addFragment adds to both.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabAdapter(FragmentManager manager) {
            // 1: only the current fragment is resumed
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

        public void addFragment(Fragment f, String title) {
            fragments.add(f);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Returns the filter id of the page at a position, or -1 for a position outside the list.
         * -1 is also the complete-list button's id, so selectTab then treats it as that tab.
         */
        public int getCategoryId(int position) {
            if (position >= 0 && position < fragments.size()) {
                return ((AllAppsFragment) fragments.get(position)).filterIndex;
            }
            return -1;
        }

        /**
         * Linear search for the first page whose filterIndex matches, falling back to position 0
         * when nothing matches or a cast fails. For example, findPosition(7) returns the index of
         * whichever fragment reports filterIndex 7.
         */
        public int findPosition(int filterIndex) {
            try {
                for (int i = 0; i < fragments.size(); i++) {
                    if (((AllAppsFragment) fragments.get(i)).filterIndex == filterIndex)
                        return i;
                }
            } catch (Exception ex) {
                //Ignore error
            }
            return 0;
        }
    }

    /**
     * Returns the search field's current text; searchField is only set once onCreate has built the
     * views.
     */
    public String getSearchText() {
        return searchField.getText().toString();
    }


    /**
     * Registers the page that receives setFilter on each text change and requestRefresh after
     * syncs; the last caller wins.
     */
    public void setAppsFragment(AllAppsFragment fragment) {
        appsFragment = fragment;
    }

    /**
     * Added to appStore in onResume and removed in onPause, so it only reacts while the activity
     * is in the foreground.
     */
    SyncCallback syncListener = new SyncCallback() {
        // On completion, restarts the app at its launcher and closes this task; nothing happens
        // when appStore is null.
        @Override
        public void onCompleted() {
            try {
                if (appStore != null) {
                    appStore.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception e) {
                //Ignore error
            }
        }

        // Shows the panel when visible is false and dismisses it when true, but only while
        // resumed, so no dialog opens over a paused activity.
        @Override
        public void onChanged(boolean visible) {
            try {
                if (controlPanel != null && resumed)
                    if (!visible)
                        controlPanel.show();
                    else
                        controlPanel.dismiss(true);
            } catch (Exception e) {
                //Ignore error
            }
        }

        // Refreshes the header and subscribes both syncs again, this time with the Firebase flag
        // false rather than the true used at startup. It then shows the latest cached notification
        // for the selected child.
        @Override
        public void onFailed() {
            try {
                updateHeader();
                FirebaseSync.subscribe(ActivityApps.this, PhoneList.SELECTED, false, ActivityApps.this);
                SyncManager.register(ActivityApps.this, PhoneList.SELECTED, false, ActivityApps.this);
                new NotificationCache(ActivityApps.this, PhoneList.SELECTED).showLatest(ActivityApps.this);
            } catch (Exception e) {
                //Ignore error
            }
        }
    };

    /**
     * Builds the screen only when ServiceManager.getInstanceOrRedirect returns an instance; with
     * null, no layout is set and the view fields stay null. Any exception during setup is
     * swallowed, leaving the screen partly built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appStore = ServiceManager.getInstanceOrRedirect(this);
        controlPanel = new WaitDialog(this, this);

        if (appStore != null)
            try {
                setContentView(R.layout.activity_apps);
                baseLayout = findViewById(R.id.baseLayout);
                toolbar = findViewById(R.id.toolbar);
                lockController = new LoadingIndicator(this, this);
                // setupToolbar returns the view that updateHeader writes to, so it runs before
                // updateHeader.
                titleView = UiHelper.setupToolbar(toolbar, this, getString(R.string.apps), menuListener);

                updateHeader();
                tabTitleView = (TextView) findViewById(R.id.tituloTab);
                // Loaded before the first selectTab below, which reads titles through getTabTitle.
                tabTitles = getResources().getStringArray(R.array.titulosapps);
                completeButton = (ImageButton) findViewById(R.id.btnCompleto);
                recentButton = (ImageButton) findViewById(R.id.btnRecien);
                featuredButton = (ImageButton) findViewById(R.id.btnDestacadas);
                studyButton = (ImageButton) findViewById(R.id.btnEstudio);
                gamesButton = (ImageButton) findViewById(R.id.btnJugar);
                ebookButton = (ImageButton) findViewById(R.id.btnEbook);
                musicButton = (ImageButton) findViewById(R.id.btnMusica);
                cameraButton = (ImageButton) findViewById(R.id.btnCamara);
                socialButton = (ImageButton) findViewById(R.id.btnRRSS);
                disabledButton = (ImageButton) findViewById(R.id.btnDisabled);

                searchField = (EditText) findViewById(R.id.seachApp);
                // The right compound drawable exists only while text is present, as set by the
                // text watcher below, so taps on an empty field fall through to normal handling.
                searchField.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // getCompoundDrawables orders left, top, right, bottom, so index 2 is the
                        // right drawable.
                        final int DRAWABLE_RIGHT = 2;
                        Rect cd = null;
                        Drawable cdr = searchField.getCompoundDrawables()[DRAWABLE_RIGHT];
                        if (cdr != null)
                            cd = cdr.getBounds();

                        // A tap on the right-hand icon clears the search text
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The icon counts as tapped from the field's right edge minus the icon
                            // width. For example, with width 1000 and a 48-pixel icon, taps at x
                            // of 952 or more within the field clear the text.
                            if (cd != null && event.getX() >= (searchField.getWidth() - cd.width())) {
                                // Setting empty text fires the text watcher, which clears the
                                // fragment's filter and removes the icon; returning true consumes
                                // the tap.
                                searchField.setText("");
                                return true;
                            }
                        }
                        return false;
                    }
                });

                // Each change forwards the whole text to the registered fragment as its filter and
                // shows the remove icon only while the text is not empty.
                searchField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {
                        String filter = text.toString();
                        if (appsFragment != null)
                            appsFragment.setFilter(filter);
                        if (!filter.equals(""))
                            searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_24dp, 0, R.drawable.icon_remove, 0);
                        else
                            searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_24dp, 0, 0, 0);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }
                });

                // Enter on key down hides the soft keyboard and is consumed; other keys and the
                // key-up of Enter pass through.
                searchField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ActivityApps.this.getCurrentFocus().getWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });

                // INVISIBLE keeps the button's space in the row while hiding it.
                disabledButton.setVisibility(View.INVISIBLE);
                setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

                // These listeners read viewPager and tabAdapter when clicked, so assigning those
                // fields later in onCreate is enough. Each one moves the pager to the page whose
                // filterIndex matches the button's id, then updates the header. If the page
                // listener has already selected that id, the second selectTab is a no-op.
                completeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(-1));
                        selectTab(-1, false);
                    }
                });
                recentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(0));
                        selectTab(0, false);
                    }
                });
                featuredButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(1));
                        selectTab(1, false);
                    }
                });
                studyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(3));
                        selectTab(3, false);
                    }
                });
                gamesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(4));
                        selectTab(4, false);
                    }
                });
                ebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(5));
                        selectTab(5, false);
                    }
                });
                musicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(6));
                        selectTab(6, false);
                    }
                });
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(7));
                        selectTab(7, false);
                    }
                });
                socialButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(tabAdapter.findPosition(8));
                        selectTab(8, false);
                    }
                });

                setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
                viewPager = (ViewPager) findViewById(R.id.viewpager);
                // With nine pages, a limit of 9 keeps every page created and retained instead of
                // letting off-screen ones be destroyed.
                viewPager.setOffscreenPageLimit(9);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int s) {
                    }

                    @Override
                    public void onPageScrolled(int p, float p1, int p2) {
                    }

                    // A swipe translates the new position to its filter id so the buttons and
                    // title follow the pager.
                    @Override
                    public void onPageSelected(int position) {
                        int cat = tabAdapter.getCategoryId(position);
                        selectTab(cat, false);
                    }
                });
                setupViewPager(viewPager, 0);
                // Initial state is the complete-list page. selectTab runs with force before the
                // pager moves, so every button gets its image and tag even though currentTab
                // changes only once.
                int position = tabAdapter.findPosition(-1);
                selectTab(-1, true);
                viewPager.setCurrentItem(position);


                // After login the indicator is turned on and both syncs are requested for the
                // selected child.
                SyncUtils.runIfOnline(this, new LoginCallback() {
                    @Override
                    public boolean isSkipped() {
                        return false;
                    }

                    @Override
                    public void execute() {
                        // It stays up until onCompleted, onUpdated or onCanceled calls
                        // unlockScreen.
                        lockScreen();
                        FirebaseSync.subscribe(ActivityApps.this, PhoneList.SELECTED, true, ActivityApps.this);
                        SyncManager.register(ActivityApps.this, PhoneList.SELECTED, false, ActivityApps.this);
                    }
                });
            } catch (Exception ex) {
                //Ignore error
            }
    }

    /**
     * Back, the up button and onBackPressed2 all end here, so those exits play the slide
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Marks the activity resumed, shows the offline panel at once if there is no network, and
     * starts listening to appStore; onPause undoes each step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed = true;
            UiHelper.onActivityResumed(this);
            if (!NetworkReceiver.isOnline(this))
                controlPanel.show();
            appStore.addListener(syncListener);
        } catch (Exception ex) {
            //Ignore error
        }
    }

    public void setSaveIcon(Drawable saveDrawable) {
        saveIcon = saveDrawable;
    }

    /**
     * Runs the resume hook again whenever the menu is prepared, keeping the result of the default
     * preparation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        UiHelper.onActivityResumed(this);
        return result;
    }

    /**
     * Hides the loading indicator when the operation is cancelled.
     */
    @Override
    public void onCanceled() {
        try {
            unlockScreen();
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * Lets the default back handling run and then calls finish so the exit animation is applied.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Hides the indicator and drops both sync subscriptions taken in onCreate or onFailed, where
     * this activity was the listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unlockScreen();
            FirebaseSync.unsubscribe(this);
            SyncManager.unregister(this);
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * BackListener hook; closes the screen the same way back does.
     */
    @Override
    public void onBackPressed2() {
        finish();
    }

    /**
     * Up in the toolbar closes the screen rather than going to a parent screen, and reports the
     * event handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    /**
     * Toolbar actions passed to setupToolbar in onCreate. The info action opens a help dialog only
     * when it reports that it should show, and the help action runs the highlight help from the
     * help_apps array.
     */
    UiHelper.ToolbarListener menuListener = new UiHelper.ToolbarListener() {

        @Override
        public void onInfoClick() {
            try {
                HelpDialog help = new HelpDialog(ActivityApps.this, 16);
                if (help.shouldShow())
                    help.show();
            } catch (Exception ex) {
                //Ignore error
            }
        }

        @Override
        public void onHelpClick() {
            try {
                UiHelper.showHelp(ActivityApps.this, 64, R.array.help_apps, new HighlightLayout.HighlightListener() {
                });
            } catch (Exception ex) {
                //Ignore error
            }
        }
    };

    /**
     * Clears the resumed flag first so a late onChanged cannot reopen the panel, then closes the
     * panel and stops listening.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            resumed = false;
            controlPanel.dismiss(true);
            appStore.removeListener(syncListener);
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * Sync finished: asks the registered page to reload and hides the indicator; the refresh needs
     * both the adapter and a registered fragment.
     */
    @Override
    public void onCompleted() {
        try {
            if (tabAdapter != null && appsFragment != null) {
                appsFragment.requestRefresh();
            }
            unlockScreen();
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * Refreshes the registered page and hides the indicator; unlike onCompleted it does not need
     * the adapter.
     */
    @Override
    public void onUpdated() {
        try {
            if (appsFragment != null) {
                appsFragment.requestRefresh();
            }
            unlockScreen();
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * Shows the loading indicator, which the next onCompleted, onUpdated or onCanceled hides.
     */
    @Override
    public void onReady() {
        try {
            lockScreen();
        } catch (Exception ex) {
            //Ignore error
        }
    }

    /**
     * Sends the chosen value for a category to FirebaseSync, skipping an empty selection; it
     * returns false in every case.
     */
    @Override
    public boolean onOptionSelected(Dialog dialog, String category, String[] values, String selectedValue) {
        try {
            if (!selectedValue.equals(""))
                FirebaseSync.updateMode(category, values, selectedValue, false);
        } catch (Exception ex) {
            //Ignore error
        }
        return false;
    }
}
