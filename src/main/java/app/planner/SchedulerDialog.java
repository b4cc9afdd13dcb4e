/*
 * A dialog that edits one planner slot. The user picks at most one of eleven activities, an access
 * mode with app categories, and individual apps, then saves or deletes. The constructor builds
 * three menu grids and an app grid from the given PlannerData entries, then selects a starting tab
 * from what those entries contained. Selection lives in shared state: item levels (10 selected, 9
 * not), the index of the single mode item (0 off, 8 full, 9 limited), selectedPackages, and app
 * priorities (5 selected, 6 not). persistState turns that state into keyed values, and any dismiss
 * resets it, so the callback must read it inside onResult, before the dismiss that follows.
 */
package app.planner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.component.SpanButton;
import com.pelrelio.parent.planner.GridPlannerApps;
import com.pelrelio.parent.planner.PlannerData;
import com.pelrelio.parent.planner.PlannerGrid;
import com.google.android.material.tabs.TabLayout;

import app.ui.ButtonLabels;
import app.ui2.AppListAdapter;
import app.ui2.AppListStore;
import app.sync.DatabasePaths;
import app.sync.IconDownloader;
import app.sync.PhoneList;
import app.sync.PlannerSync;
import menu.MenuAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The tab listener shows the grids: tab 0 shows activityGrid, tab 1 shows mainGrid and
 * categoryGrid, and any other tab shows appsGrid.
 */
public class SchedulerDialog extends Dialog {

	private AppCompatActivity activity;
	private GridView mainGrid;
	private GridView categoryGrid;
	private GridView activityGrid;
	private GridPlannerApps appsGrid;
	private TabLayout tabs;
	private View deleteButton;
	/**
	 * Holds a single item at position 0; only its index is read as the mode: 0 or -1 off, 8 full,
	 * 9 limited.
	 */
	private ArrayList<Elementos> modeItems;
	/**
	 * Eight category items whose position equals their index, 0 to 7; the click and update
	 * switches rely on that match.
	 */
	private ArrayList<Elementos> categoryItems;
	/**
	 * Eleven activity items; a position is the activity code stored by persistState and read back
	 * from PlannerData.getTypeId.
	 */
	private ArrayList<Elementos> activityItems;

	/**
	 * The same list object is sorted by setupAppGrid and handed to the app adapter, so
	 * apps.get(pos) matches a grid position.
	 */
	private ArrayList<AppItem> apps = new ArrayList<>();
	private MenuAdapter modeAdapter;
	private MenuAdapter categoryAdapter;
	private MenuAdapter activityAdapter;
	private AppListAdapter appAdapter;
	private AppListStore appLoader = null;
	/**
	 * Packages chosen for the slot, seeded from PlannerData and kept free of repeats by
	 * appClickListener; updateAppState tests membership here.
	 */
	private ArrayList<String> selectedPackages = new ArrayList<>();
	private Drawable saveIcon;
	/**
	 * Receives onResult(false) on save, onResult(true) on delete, and onCanceled on every dismiss,
	 * including those two.
	 */
	private CancelListener callback;

	public SchedulerDialog(AppCompatActivity activity, ArrayList<PlannerData> plannerData,
						   PlannerGrid gridPosition, CancelListener listener) {
		super(activity);
		// An exception at any step ends the rest of the setup and is not passed to the caller, so
		// the dialog can show with later listeners or grids unset.
		try {

			this.activity = activity;
			this.callback = listener;
			// Android requires window features to be requested before content is set, so this call
			// must stay ahead of setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setCancelable(true);
			setContentView(R.layout.dialog_scheduler_elegir);

			tabs = (TabLayout) findViewById(R.id.tabsPlannerDialog);

			// The first child of a TabLayout is its strip of tab views; each tab gets a 15-pixel
			// margin on its left and right.
			for (int i = 0; i < tabs.getTabCount(); i++) {
				View tab = ((ViewGroup) tabs.getChildAt(0))
						.getChildAt(i);
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab
						.getLayoutParams();
				p.setMargins(15, 0, 15, 0);
				tab.requestLayout();
			}

			LinearLayout linlay = (LinearLayout) findViewById(R.id.linlay);
			deleteButton = findViewById(R.id.imgDelete);
			mainGrid = (GridView) findViewById(R.id.listaMain);
			modeItems = new ArrayList<>();
			setSaveIcon(this.activity.getResources().getDrawable(
					R.drawable.ic_save_black_24dp));
			categoryGrid = (GridView) findViewById(R.id.listaOpc);
			activityGrid = (GridView) findViewById(R.id.listaAcc);
			appsGrid = (GridPlannerApps) findViewById(R.id.listaAppsPlanner);

			categoryItems = new ArrayList<>();
			activityItems = new ArrayList<>();

			// Returns true when some entry carries a typeId of 0 or more, meaning an activity is
			// already stored for the slot.
			boolean existeActivities = setupActivities(plannerData);

			appLoader = new AppListStore(activity, PhoneList.SELECTED);
			apps = appLoader.getVisibleApps();

			// setupModes reads tabs.getTabAt(2), so the tabs must be set up before this call.
			boolean existeModo = setupModes(plannerData);
			// Seeds selectedPackages, which must be filled before applyModeToApps, because
			// updateAppState reads it to set each priority.
			boolean existe = setupAppGrid(apps,
					plannerData);

			// Runs after setupModes and setupAppGrid, since it reads the mode item, the category
			// levels and selectedPackages they filled.
			applyModeToApps();

			tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tabGhost) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Example: selecting tab 2 hides the three menu grids, shows appsGrid and
                    // recomputes app states from any mode or category change made on tab 1.
                    int tabSelected = tab.getPosition();
                    switch (tabSelected) {
                        case 0:
                            mainGrid.setVisibility(View.GONE);
                            categoryGrid.setVisibility(View.GONE);
                            activityGrid.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            categoryGrid.setVisibility(View.VISIBLE);
                            mainGrid.setVisibility(View.VISIBLE);
                            activityGrid.setVisibility(View.GONE);
                            break;
                        default:
                            mainGrid.setVisibility(View.GONE);
                            categoryGrid.setVisibility(View.GONE);
                            activityGrid.setVisibility(View.GONE);
                            appsGrid.setVisibility(View.VISIBLE);
                            applyModeToApps();
                            appAdapter.notifyDataSetInvalidated();
                            break;
                    }
                    // Tabs 0 and 1 continue below to hide appsGrid; every other tab has just shown
                    // it and stops here.
                    if (tabSelected != 0 && tabSelected != 1) {
                        return;
                    }
                    appsGrid.setVisibility(View.GONE);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });

			// Runs on every dismiss, so after save or delete the callback gets onCanceled as well,
			// and all selections go back to their unselected state.
			this.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    callback.onCanceled();
                    resetSelections();
                }
            });

			Button cancelar = (Button) findViewById(R.id.btnCancel);

			ButtonLabels.setCancelButton(this.activity,
					cancelar);
			cancelar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });

			Button save = (Button) findViewById(R.id.btnOk);

			ButtonLabels.setOkButton(this.activity, save);
			save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // onResult comes before dismiss because the dismiss listener resets all
                    // selections; reading them later through persistState would find them cleared.
                    SchedulerDialog.this.callback.onResult(false);
                    dismiss();
                }
            });
            // Example: entries with groupId 3 and no typeId give existeModo true and
            // existeActivities false, so tab 1 opens; with only packages, tab 2 opens. When an
            // activity exists, no tab is chosen here.
            if ((existe || existeModo) && !existeActivities) {
                if (existeModo)
                    tabs.selectTab(tabs.getTabAt(1));
                else
                    tabs.selectTab(tabs.getTabAt(2));
            }

            // The delete button appears only when the slot already holds an activity, a mode or
            // category, or apps.
            if (!existe && !existeActivities && !existeModo
                    || deleteButton == null) {

                deleteButton.setVisibility(View.GONE);
            } else {

                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Passing true tells the callback to delete the slot rather than save it.
                        SchedulerDialog.this.callback.onResult(true);
                        SchedulerDialog.this.dismiss();
                    }
                });
            }

            // Only a SpanButton gets its label from ButtonLabels.clearButton.
            if (deleteButton instanceof SpanButton) {

                ButtonLabels.clearButton(this.activity,
                        (SpanButton) deleteButton);

            }

        } catch (Exception e) {

        }
    }

    /**
     * Sets each app's pending flag from the mode item: limited (9) clears all, full (8) sets all,
     * otherwise an app is pending when its mapped category is selected. Every branch then sets
     * priority from selectedPackages. Example: primary category 4 maps to 3, so with selected ids
     * [1, 3] the app is pending.
     */
    private void applyModeToApps() {
        try {
            switch (modeItems.get(0).index) {
                case 9:
                    for (AppItem app : apps) {
                        app.setPending(false);
                        updateAppState(app);
                    }
                    break;
                case 8:
                    for (AppItem app : apps) {
                        app.setPending(true);
                        updateAppState(app);
                    }
                    break;
                default:
                    ArrayList<Integer> ids = collectCategoryIds();
                    // With no category selected and the mode off, no app is pending.
                    if (ids.size() == 0) {
                        for (AppItem app : apps) {
                            app.setPending(false);
                            updateAppState(app);
                        }
                    } else {
                        for (AppItem app : apps) {
                            int type = mapAppType(app.getPrimaryCategory());
                            boolean pending = ids.indexOf(type) >= 0;
                            app.setPending(pending);
                            updateAppState(app);
                        }
                    }
                    break;
            }

        } catch (Exception e) {

        }
    }

    /**
     * Collects the index of each category at level 10, sorted ascending. persistState relies on
     * that order to join the ids and to recognise the full set 0 to 7.
     */
    private ArrayList<Integer> collectCategoryIds() {

        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < categoryItems.size(); i++) {
            Elementos e = categoryItems.get(i);
            if (e.getLevel() == 10) {
                ids.add(e.index);
            }
        }

        Collections.sort(ids);
        return ids;
    }

	/**
	 * Returns true when any entry has a non-empty package name. Sorting uses AppItem's natural
	 * ordering on the list it is given, which is the apps field itself, so list order and grid
	 * positions agree.
	 */
	private boolean setupAppGrid(ArrayList<AppItem> appsSource, ArrayList<PlannerData> data) {
		boolean result = false;
		try {
			for (PlannerData item : data) {
				String pkg = item.getPackageName();
				// An empty package name marks an entry that stores no app.
				if (!pkg.equals("")) {
					selectedPackages.add(pkg);
					result = true;
				}
			}

			Collections.sort(appsSource);

            appAdapter = new AppListAdapter(activity, appsSource);

            appsGrid.setOnItemClickListener(appClickListener);
            appsGrid.setAdapter(appAdapter);

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * selected ends as the typeId of the last entry whose typeId is 0 or more. Each of the eleven
     * items at position i is built with level 10 and its first icon when i equals selected,
     * otherwise level 9 and its alternate icon. Example: typeIds -1 and 4 give selected 4, so only
     * position 4 is marked.
     */
    private boolean setupActivities(ArrayList<PlannerData> plannerData) {
        int selected = -1;
        for (PlannerData plannerData1 : plannerData)
            if (plannerData1.getTypeId() >= 0)
                selected = plannerData1.getTypeId();

        activityItems.add(new Elementos(activity.getString(R.string.acomer),
                selected == 0 ? R.drawable.acenar : R.drawable.acenar2,
                selected == 0 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.adormir),
                selected == 1 ? R.drawable.adormir : R.drawable.adormir2,
                selected == 1 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.aestudiar),
                selected == 2 ? R.drawable.aestudiar : R.drawable.aestudiar2,
                selected == 2 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.alavarselosdientes),
                selected == 3 ? R.drawable.lavardientes : R.drawable.lavardientes2,
                selected == 3 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.vamonos),
                selected == 4 ? R.drawable.vamonos : R.drawable.vamonos2,
                selected == 4 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.aducharse),
                selected == 5 ? R.drawable.aducharse : R.drawable.aducharse2,
                selected == 5 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.hablemos),
                selected == 6 ? R.drawable.hablar : R.drawable.hablar2,
                selected == 6 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.ajugar),
                selected == 7 ? R.drawable.deporte : R.drawable.deporte2,
                selected == 7 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.pausar),
                selected == 8 ? R.drawable.prayer : R.drawable.prayer2,
                selected == 8 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.contestame),
                selected == 9 ? R.drawable.contestame : R.drawable.contestame2,
                selected == 9 ? 10 : 9));

        activityItems.add(new Elementos(activity.getString(R.string.apagar),
                selected == 10 ? R.drawable.apagar : R.drawable.apagar2,
                selected == 10 ? 10 : 9));

        activityAdapter = new MenuAdapter(activity, activityItems,
                3);
        activityGrid.setOnItemClickListener(activityClickListener);
        activityGrid.setAdapter(activityAdapter);
        return selected >= 0;
    }

    /**
     * Reads each groupId of 0 or more. modeOn ends as 1 only if every such id is 8, and any other
     * id pins it to 0; modeLimited works the same way for 9. The ids are joined with underscores
     * in entry order. Example: ids 2 and 5 give cat "2_5", with modeOn and modeLimited both 0.
     */
    private boolean setupModes(ArrayList<PlannerData> plannerData) {
        modeItems.clear();
        int modeOn = -1;
        int modeLimited = -1;
        String cat = "";
        for (PlannerData p : plannerData) {
            int catId = p.getGroupId();
            if (catId >= 0) {
                if (catId == 8 && modeOn != 0)
                    modeOn = 1;
                else
                    modeOn = 0;
                if (catId == 9 && modeLimited != 0)
                    modeLimited = 1;
                else
                    modeLimited = 0;

                if (cat.equalsIgnoreCase("")) {
                    cat = String.valueOf(catId);
                } else {
                    cat = cat.concat("_" + catId);
                }
            }
        }

        // The tab 2 view is enabled whichever mode applies.
        TabLayout.Tab tab2 = tabs.getTabAt(2);
        View tab2View = tab2.view;
        if (modeOn == 1) {
            Elementos first = createFullModeOn(true);
            tab2View.setEnabled(true);
            modeItems.add(first);
        } else {
            tab2View.setEnabled(true);
            // All ids 9 give the limited item at level 10; any other mix gives the full-mode item
            // turned off at level 9.
            Elementos first = modeLimited == 1 ? createLimitedModeItem(true) : createFullModeOff(false);
            modeItems.add(first);
        }

        modeAdapter = new MenuAdapter(activity, modeItems,
                5);

        mainGrid.setOnItemClickListener(modeClickListener);
        mainGrid.setAdapter(modeAdapter);

        // Categories are added in index order 0 to 7 so that each position equals its index.
        categoryItems.clear();
        Elementos recent = createRecentItem(containsCategory(cat, "0"));
        categoryItems.add(recent);

        Elementos featured = createFeaturedItem(containsCategory(cat, "1"));
        categoryItems.add(featured);

        Elementos study = createStudyItem(containsCategory(cat, "2"));
        categoryItems.add(study);

        Elementos games = createGamesItem(containsCategory(cat, "3"));
        categoryItems.add(games);

        Elementos ebooks = createEbookItem(containsCategory(cat, "4"));
        categoryItems.add(ebooks);

        Elementos media = createMediaPlayerItem(containsCategory(cat, "5"));
        categoryItems.add(media);

        Elementos camera = createCameraItem(containsCategory(cat, "6"));
        categoryItems.add(camera);

        Elementos social = createSocialItem(containsCategory(cat, "7"));
        categoryItems.add(social);

        categoryAdapter = new MenuAdapter(activity, categoryItems,
                4);
        categoryGrid.setOnItemClickListener(categoryClickListener);
        categoryGrid.setAdapter(categoryAdapter);

        // True when any entry had a groupId of 0 or more.
        return !cat.equals("");
    }

    /**
     * Maps an app's primary category to a category item index. 2 is unmapped.
     */
    private int mapAppType(int type) {
        // The result is compared with category indices from collectCategoryIds. Example: primary
        // categories 5 to 8 map to 4 to 7, 3 maps to 2, 4 maps to 3, and 0 and 1 stay as they are.
        switch (type) {
            case 3:
                return 2;
            case 4:
                return 3;
            case 1:
                return 1;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Index 0 marks the mode as off; modeClickListener treats 0 and -1 alike.
     */
    private Elementos createFullModeOff(boolean selected) {
        int level = selected ? 10 : 9;
        Elementos e = new Elementos(resolveString(R.string.modefull),
                R.drawable.completo_disabled, level);
        e.index = 0;
        return e;
    }

    /**
     * Index 8 matches the groupId that setupModes reads as full mode and that persistState writes
     * for it.
     */
    private Elementos createFullModeOn(boolean selected) {
        int level = selected ? 10 : 9;
        Elementos e = new Elementos(resolveString(R.string.modefull),
                R.drawable.completo, level);
        e.index = 8;
        return e;
    }

    /**
     * Index 9 matches the groupId that setupModes reads as limited mode and that persistState
     * writes for it.
     */
    private Elementos createLimitedModeItem(boolean selected) {
        int level = selected ? 10 : 9;
        Elementos e = new Elementos(resolveString(R.string.mode_alllimited),
                R.drawable.completo_disabled, level);
        e.index = 9;
        return e;
    }

    /**
     * Each category factory sets index to the item's fixed position in categoryItems, here 6; the
     * selected flag picks both the level and the enabled or disabled icon.
     */
    private Elementos createCameraItem(boolean selected) {
        int level = selected ? 10 : 9;
        int icon = selected ? R.drawable.camara : R.drawable.camara_disabled;
        Elementos e = new Elementos(resolveString(R.string.modecamera), icon, level);
        e.index = 6;
        return e;
    }

    private Elementos createEbookItem(boolean selected) {
        int level = selected ? 10 : 9;
        int icon = selected ? R.drawable.ebook : R.drawable.ebook_disabled;
        Elementos e = new Elementos(resolveString(R.string.modeebook), icon, level);
        e.index = 4;
        return e;
    }

    /**
     * An exact "8" counts every category as selected; an exact "9" or an empty string counts none.
     * Otherwise a plain substring test applies. Example: "2_5" contains "2" and "5".
     */
    private boolean containsCategory(String cat, String value) {

        if (cat.equalsIgnoreCase("8"))
            return true;
        else if (cat.equalsIgnoreCase("9") || cat.equalsIgnoreCase(""))
            return false;
        else
            return cat.contains(value);
    }

    private Elementos createFeaturedItem(boolean selected) {
        int level = selected ? 10 : 9;
        int icon = selected ? R.drawable.destacadas : R.drawable.destacadas_disabled;
        Elementos e = new Elementos(resolveString(R.string.modefeatured), icon, level);
        e.index = 1;
        return e;
    }

    private Elementos createGamesItem(boolean selected) {
        int level = selected ? 10 : 9;
        int icon = selected ? R.drawable.juegoonline : R.drawable.juegoonline_disabled;
        Elementos e = new Elementos(resolveString(R.string.modegames), icon, level);
        e.index = 3;
        return e;
    }

    private Elementos createMediaPlayerItem(boolean selected) {
        int level = selected ? 10 : 9;
        int icon = selected ? R.drawable.musica : R.drawable.musica_disabled;
        Elementos e = new Elementos(resolveString(R.string.modemedialplayer), icon, level);
        e.index = 5;
        return e;
    }

    private Elementos createRecentItem(boolean selected) {
        int level = selected ? 10 : 9;
        int icon = selected ? R.drawable.recieninstall : R.drawable.recieninstall_disabled;
        Elementos e = new Elementos(resolveString(R.string.modorecentylyinstalled), icon, level);
        e.index = 0;
        return e;
    }

    private Elementos createSocialItem(boolean selected) {
        int level = selected ? 10 : 9;
        int icon = selected ? R.drawable.snapchat : R.drawable.snapchat_disabled;
        Elementos e = new Elementos(resolveString(R.string.modesocialnetworks), icon, level);
        e.index = 7;
        return e;
    }

    private Elementos createStudyItem(boolean selected) {
        int level = selected ? 10 : 9;
        int icon = selected ? R.drawable.estudio : R.drawable.estudio_disabled;
        Elementos e = new Elementos(resolveString(R.string.modoestudio), icon, level);
        e.index = 2;
        return e;
    }

    private String resolveString(int resId) {
        return activity.getString(resId);
    }

    /**
     * Returns the on-screen child when the position is visible, or else a new view built by the
     * adapter that is not attached to the grid. Example: first 4 and 6 children make 4 to 9
     * visible, so position 7 gives child 3 and position 2 gives a new view.
     */
    private View getItemView(int position, GridView grid) {
        int first = grid.getFirstVisiblePosition();
        int last = first + grid.getChildCount() - 1;
        if (position < first || position > last) {
            return grid.getAdapter().getView(position, null, grid);
        } else {
            return grid.getChildAt(position - first);
        }
    }

    /**
     * Replaces every category with a new item carrying the given state, so levels and icons both
     * change; callers must notify categoryAdapter afterwards.
     */
    private void updateCategoryItems(boolean mode) {
        for (int i = 0; i < categoryItems.size(); i++) {
            View view = getItemView(i, categoryGrid);
            view.setActivated(mode);
            switch (i) {
                case 0:
                    categoryItems.set(i, createRecentItem(mode));
                    break;
                case 1:
                    categoryItems.set(i, createFeaturedItem(mode));
                    break;
                case 2:
                    categoryItems.set(i, createStudyItem(mode));
                    break;
                case 3:
                    categoryItems.set(i, createGamesItem(mode));
                    break;
                case 4:
                    categoryItems.set(i, createEbookItem(mode));
                    break;
                case 5:
                    categoryItems.set(i, createMediaPlayerItem(mode));
                    break;
                case 6:
                    categoryItems.set(i, createCameraItem(mode));
                    break;
                case 7:
                    categoryItems.set(i, createSocialItem(mode));
                    break;
            }
        }
    }

    /**
     * Priority 5 marks a chosen app and 6 an unchosen one; persistState collects the apps at
     * priority 5.
     */
    private void updateAppState(AppItem item) {
        int state = selectedPackages.indexOf(item.getPackageName()) >= 0 ? 5 : 6;
        item.setPriority(state);
    }

    /**
     * Runs from the dismiss listener. Category and activity items keep their objects with level 9,
     * the mode item is replaced by full mode off, and every app drops to priority 6.
     */
    private void resetSelections() {
        for (int i = 0; i < categoryItems.size(); i++) {
            categoryItems.get(i).setLevel(9);
        }
        for (int i = 0; i < activityItems.size(); i++) {
            activityItems.get(i).setLevel(9);
        }
        modeItems.set(0, createFullModeOff(false));
        selectedPackages.clear();
        for (int i = 0; i < apps.size(); i++) {
            apps.get(i).setPriority(6);
        }
    }

    /**
     * Rebuilds all eleven activity items so that only the given position is at level 10 with its
     * first icon; -1 clears them all. set needs the list to already hold eleven items.
     */
    private void updateActivityItems(int selected) {
        activityItems.set(0, new Elementos(activity.getString(R.string.acomer),
                selected == 0 ? R.drawable.acenar : R.drawable.acenar2,
                selected == 0 ? 10 : 9));
        activityItems.set(1, new Elementos(activity.getString(R.string.adormir),
                selected == 1 ? R.drawable.adormir : R.drawable.adormir2,
                selected == 1 ? 10 : 9));
        activityItems.set(2, new Elementos(activity.getString(R.string.aestudiar),
                selected == 2 ? R.drawable.aestudiar : R.drawable.aestudiar2,
                selected == 2 ? 10 : 9));
        activityItems.set(3, new Elementos(activity.getString(R.string.alavarselosdientes),
                selected == 3 ? R.drawable.lavardientes : R.drawable.lavardientes2,
                selected == 3 ? 10 : 9));
        activityItems.set(4, new Elementos(activity.getString(R.string.vamonos),
                selected == 4 ? R.drawable.vamonos : R.drawable.vamonos2,
                selected == 4 ? 10 : 9));
        activityItems.set(5, new Elementos(activity.getString(R.string.aducharse),
                selected == 5 ? R.drawable.aducharse : R.drawable.aducharse2,
                selected == 5 ? 10 : 9));
        activityItems.set(6, new Elementos(activity.getString(R.string.hablemos),
                selected == 6 ? R.drawable.hablar : R.drawable.hablar2,
                selected == 6 ? 10 : 9));
        activityItems.set(7, new Elementos(activity.getString(R.string.ajugar),
                selected == 7 ? R.drawable.deporte : R.drawable.deporte2,
                selected == 7 ? 10 : 9));
        activityItems.set(8, new Elementos(activity.getString(R.string.pausar),
                selected == 8 ? R.drawable.prayer : R.drawable.prayer2,
                selected == 8 ? 10 : 9));
        activityItems.set(9, new Elementos(activity.getString(R.string.contestame),
                selected == 9 ? R.drawable.contestame : R.drawable.contestame2,
                selected == 9 ? 10 : 9));
        activityItems.set(10, new Elementos(activity.getString(R.string.apagar),
                selected == 10 ? R.drawable.apagar : R.drawable.apagar2,
                selected == 10 ? 10 : 9));
    }

    /**
     * Writes four keys under the selected phone's schedule path: the delimiter, the activity, the
     * mode or categories, and the apps for the given day row and slot. An empty choice is written
     * as null.
     */
    public void persistState(int dayRow, int slot,
                             Map<String, Object> values, String keyName) {

        try {
            String kName = PlannerSync.delimiterKey();
            // A keyName of "_" is stored as null instead of as the delimiter.
            if (keyName.equals("_"))
                values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + kName, null);
            else
                values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + kName, keyName);

            String d = PlannerSync.lineItemKey(dayRow,slot);
            boolean existComida = false;
            // Stores the position of the first activity at level 10 as a string; the break keeps
            // it to a single activity.
            for(int i = 0; i < activityItems.size(); i++) {

                if (activityItems.get(i).getLevel() == 10) {

                    values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + d, String.valueOf(i));
                    existComida = true;
                    break;
                }
            }

            if(!existComida) {

                values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + d, null);
            }

            int mode = modeItems.get(0).index;

            d = PlannerSync.mealKey(dayRow,slot);
            // Full or limited mode is stored as "8" or "9"; otherwise the selected category ids
            // are joined.
            if(mode != 9 && mode != 8) {

                ArrayList<Integer> modes = collectCategoryIds();

                String ids = "";

                for(Integer id : modes) {

                    // Values -1, 8 and 9 are skipped, so only category codes 0 to 7 enter the
                    // string; example: ids [1, 3] give "1_3".
                    if(id != -1 && id != 9) {

                        if(id != 8) {

                            if(ids.isEmpty())
                                ids = String.valueOf(id);
                            else
                                ids = String.format("%s_%d", ids, id);
                        }
                    }
                }

                if(ids.equalsIgnoreCase("")) {

                    values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + d, null);
                }
                else {

                    // All eight categories, in the sorted order from collectCategoryIds, are
                    // stored as "8", the full-mode code, which containsCategory later reads back
                    // as every category selected.
                    if(ids.equalsIgnoreCase("0_1_2_3_4_5_6_7")) {

                        values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + d, "8");
                    }
                    else {

                        values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + d, ids);
                    }
                }
            }
            else {

                values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + d, String.valueOf(mode));
            }

            // Selection is rebuilt from app priorities, not from the field of the same name;
            // sorting gives the stored string a stable order.
            ArrayList<String> selectedPackages = new ArrayList<>();

            for(int i = 0; i < apps.size(); i++) {

                if(apps.get(i).getPriority() == 5) {

                    selectedPackages.add(apps.get(i).getPackageName());
                }
            }

            Collections.sort(selectedPackages);

            // Packages are joined with keyName as the separator. Example: keyName ";" with
            // packages a and b gives "a;b".
            String installed = "";
            for (String app : selectedPackages) {
                if (installed.equals("")) {
                    installed = app;
                } else {
                    installed = installed.concat(keyName + app);
                }
            }

            d = PlannerSync.slotKey(dayRow,slot);
            if(!installed.equals("")) {

                values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + d, installed);
            }
            else {

                values.put(DatabasePaths.schedulePath(PhoneList.SELECTED) + d, null);
            }

        } catch (Exception e) {

        }
    }

    public void setSaveIcon(Drawable saveIcon) {
        this.saveIcon = saveIcon;
    }

    /**
     * Removes the icon listener that show registered, so it is removed however the dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        IconDownloader.removeListener(changeListener);
    }

    /**
     * Builds a fresh app list and copies pending and priority onto it from the current apps,
     * matched by package name without regard to case. The apps list is then cleared and refilled
     * in place rather than reassigned, and nothing happens before setupAppGrid has created the
     * adapter.
     */
    public void reloadApps() {
        try {
            if (appAdapter != null) {
                appLoader = new AppListStore(activity, PhoneList.SELECTED);
                if (apps == null)
                    apps = appLoader.getVisibleApps();
                else {
                    ArrayList<AppItem> list = appLoader.getVisibleApps();
                    for (AppItem target : apps) {
                        for (AppItem source : list) {
                            if (source.getPackageName().equalsIgnoreCase(
                                    target.getPackageName())) {
                                source.setPending(target.isPending());
                                source.setPriority(target.getPriority());
                                break;
                            }
                        }
                    }
                    apps.clear();
                    for (AppItem e : list)
                        apps.add(e);
                }
                appAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }


	/**
	 * Redraws the whole app grid whenever any package's icon arrives; it is registered in show and
	 * removed in dismiss.
	 */
	IconDownloader.IconListener changeListener = new IconDownloader.IconListener() {

        @Override
        public void onIconReady(String packageName) {
            try {
                if (appAdapter != null) {
                    appAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * The window is widened to fill the screen after super.show, once it is on screen.
     */
    @Override
	public void show() {
		super.show();
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

        IconDownloader.addListener(changeListener);
    }

	/**
	 * Keeps at most one activity selected. Tapping an unselected item clears any level-10 item and
	 * its view, then selects the tapped position; tapping the selected item clears every activity.
	 * The tapped view's activated state decides which case applies.
	 */
	private AdapterView.OnItemClickListener activityClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                long arg3) {

            if (!arg1.isActivated()) {

                for (int i = 0; i < activityItems.size(); i++) {
                    if (activityItems.get(i).getLevel() == 10) {
                        activityItems.get(i).setLevel(9);
                        View v = getItemView(i, activityGrid);
                        v.setActivated(false);
                    }
                }
                arg1.setActivated(true);
                activityItems.get(pos).setLevel(10);
                updateActivityItems(pos);
            } else {

                arg1.setActivated(false);
                activityItems.get(pos).setLevel(9);
                updateActivityItems(-1);
            }

            activityAdapter.notifyDataSetChanged();
        }
    };

	/**
	 * Only position 0 exists. Each tap cycles the mode: off (0 or -1) becomes full (8) with all
	 * categories selected, full becomes limited (9) with all categories cleared, and limited
	 * becomes off with all categories cleared.
	 */
	private AdapterView.OnItemClickListener modeClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                long arg3) {

			if(pos == 0) {
				try {

					TabLayout.Tab grupo = tabs.getTabAt(2);
                    View grupoView = grupo.view;
					int modo = modeItems.get(0).index;

					switch(modo) {
						case 0:
						case -1:
							//activamos el modo en items
							Elementos elemento = createFullModeOn(true);

							modeItems.set(0, elemento);

							updateCategoryItems(true);
							arg1.setActivated(true);

							modeAdapter.notifyDataSetChanged();
							categoryAdapter.notifyDataSetChanged();
							grupoView.setEnabled(true);

							break;
						case 8:
							//pasamos al modo limitado
							elemento = createLimitedModeItem(true);
							modeItems.set(0, elemento);

							updateCategoryItems(false);
							arg1.setActivated(true);

                            modeAdapter.notifyDataSetChanged();
                            categoryAdapter.notifyDataSetChanged();
                            grupoView.setEnabled(true);
							break;
						case 9:
			    			//desactivamos el modo
			    			elemento = createFullModeOff(false);
			    			modeItems.set(0, elemento);

			    			updateCategoryItems(false);
			    			arg1.setActivated(false);
			    			// modeItems.get(pos) is now the new off item, which is already at
			    			// level 9.
			    			modeItems.get(pos).setLevel(9);

			    			modeAdapter.notifyDataSetChanged();
			    			categoryAdapter.notifyDataSetChanged();
			    			grupoView.setEnabled(true);
			    			break;
						default:
			    			return;
					}
				} catch (Exception ex) {

				}
			}
		}
	};

	/**
	 * Toggles one category. Selecting it with seven others already selected switches the mode item
	 * to full (8); any other selection sets the mode to off. Deselecting a category also sets the
	 * mode to off, so a mode chosen earlier gives way to an explicit category choice.
	 */
	private AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                long arg3) {
            try {
                TabLayout.Tab grupo = tabs.getTabAt(2);
                View grupoView = grupo.view;
                Elementos elemento;
                if (!arg1.isActivated()) {

                    int recieninstaladasCount = 0;
                    for (int i = 0; i < categoryItems.size(); i++) {
                        if (categoryItems.get(i).getLevel() == 10) {
                            recieninstaladasCount++;
                        }
                    }

                    // The count is taken before the tapped item is raised to level 10, so 7 means
                    // this tap completes all eight. Example: tapping the eighth category sets
                    // index 8, which applyModeToApps treats as every app pending.
                    if (recieninstaladasCount == 7) {

                        View v = getItemView(0, mainGrid);
                        v.setActivated(true);
                        modeItems.get(0).setLevel(10);

                        elemento = createFullModeOn(true);

                        modeItems.set(0, elemento);

                        arg1.setActivated(true);
                    } else {

                        arg1.setActivated(true);
                        elemento = createFullModeOff(false);
                        modeItems.set(0, elemento);
                    }

                    grupoView.setEnabled(true);
                    categoryItems.get(pos).setLevel(10);

                    switch (pos) {
                        case 0:
                            elemento = createRecentItem(true);
                            categoryItems.set(pos, elemento);
                            break;
                        case 1:
                            elemento = createFeaturedItem(true);
                            categoryItems.set(pos, elemento);
                            break;
                        case 2:
                            elemento = createStudyItem(true);
                            categoryItems.set(pos, elemento);
                            break;
                        case 3:
                            elemento = createGamesItem(true);
                            categoryItems.set(pos, elemento);
                            break;
                        case 4:
                            elemento = createEbookItem(true);
                            categoryItems.set(pos, elemento);
                            break;
                        case 5:
                            elemento = createMediaPlayerItem(true);
                            categoryItems.set(pos, elemento);
                            break;
                        case 6:
                            elemento = createCameraItem(true);
                            categoryItems.set(pos, elemento);
                            break;
                        case 7:
                            elemento = createSocialItem(true);
                            categoryItems.set(pos, elemento);
                            break;
                    }
                    modeAdapter.notifyDataSetChanged();
                    categoryAdapter.notifyDataSetChanged();
                } else {


                    View v = getItemView(0, mainGrid);
                    v.setActivated(false);
                    modeItems.get(0).index = 0;
                    modeItems.get(0).setLevel(9);

                    arg1.setActivated(false);
                    grupoView.setEnabled(true);

                    categoryItems.get(pos).setLevel(9);
                    switch (pos) {
                        case 0:
                            elemento = createRecentItem(false);
                            categoryItems.set(pos, elemento);
                            break;
                        case 1:
                            elemento = createFeaturedItem(false);
                            categoryItems.set(pos, elemento);
                            break;
                        case 2:
                            elemento = createStudyItem(false);
                            categoryItems.set(pos, elemento);
                            break;
                        case 3:
                            elemento = createGamesItem(false);
                            categoryItems.set(pos, elemento);
                            break;
                        case 4:
                            elemento = createEbookItem(false);
                            categoryItems.set(pos, elemento);
                            break;
                        case 5:
                            elemento = createMediaPlayerItem(false);
                            categoryItems.set(pos, elemento);
                            break;
                        case 6:
                            elemento = createCameraItem(false);
                            categoryItems.set(pos, elemento);
                            break;
                        case 7:
                            elemento = createSocialItem(false);
                            categoryItems.set(pos, elemento);
                            break;
                    }

                    elemento = createFullModeOff(false);
                    modeItems.set(0, elemento);
                    modeAdapter.notifyDataSetChanged();
                    categoryAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {

            }
        }
    };

	/**
	 * apps.get(pos) relies on apps sharing the adapter's order, which setupAppGrid's in-place sort
	 * provides. A tap toggles the app between priority 5 and 6 and adds or removes its package,
	 * adding it only when it is absent.
	 */
	private AdapterView.OnItemClickListener appClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                long arg3) {
            try {
                AppItem item = apps.get(pos);
                String packageName = item.getPackageName();
                int index = selectedPackages.indexOf(packageName);
                boolean activated;

                if (!arg1.isActivated()) {
                    item.setPriority(5);
                    View v = getItemView(pos, appsGrid);
                    activated = true;
                    v.setActivated(true);
                    if (index < 0) {
                        selectedPackages.add(packageName);
                    }
                } else {
                    item.setPriority(6);
                    View v = getItemView(pos, appsGrid);
                    activated = false;
                    v.setActivated(false);
                    if (index >= 0) {
                        selectedPackages.remove(index);
                    }
                }
                // The tapped view is set as well, because getItemView may have returned a new view
                // that is not on screen.
                arg1.setActivated(activated);
                appAdapter.notifyDataSetChanged();
            } catch (Exception ex) {

            }
        }
    };
}
