/*
 * Shows the apps of the selected phone in a grid. A tap toggles each app between selected and
 * unselected, and a menu action hands the selected apps to an app picker. Reloads go through
 * refreshList, which reads the visible apps from AppListStore, filters them by the search text and
 * filterIndex, and merges the result into listItems, the one list the adapter shows. Data loads
 * only while the fragment is resumed: onResume reads the activity's search text, registers the
 * icon listener and posts a refresh, and onPause undoes the registration. List changes end in
 * refreshMenuState, which caches whether anything is selected and rebuilds the options menu that
 * reads that cache.
 */
package com.pelrelio.parent.apps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.genio.R;

import java.util.ArrayList;
import java.util.Collections;

import app.sync.IconDownloader;
import app.sync.PhoneList;

import app.common.SettingsStore;

import app.ui2.AppListAdapter;
import app.ui2.AppListStore;
import app.ui2.ModeDialogs;

public class AllAppsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private GridView list;
    private ArrayList<AppItem> sourceItems = null;
    private ArrayList<AppItem> listItems = new ArrayList<AppItem>();
    private AppListAdapter adapter = null;
    private Drawable headerIcon;
    /**
     * Selection state is kept in each AppItem's priority: 5 marks a selected app and 6 an
     * unselected one.
     */
    private final int stateSelected = 5;
    private final int stateUnselected = 6;
    private int selectionPosition = 0;
    private String searchText = "";
    /**
     * -1 means no category filter. Any other value must equal an item's first category for the item to
     * be listed.
     */
    protected int filterIndex = -1;
    /**
     * Guards the reload and merge in refreshList.
     */
    private Object lock = new Object();
    /**
     * True between onResume and onPause; refreshList loads data and onCreateOptionsMenu adjusts
     * items only while it is true.
     */
    private boolean resumed = false;
    /**
     * Cached by refreshMenuState so the menu callback can read it without rescanning the list.
     */
    private boolean anySelected = false;
    
    private Handler handler = new Handler();

    public AllAppsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Finishes the hosting activity when the parent fragment manager's back stack becomes
        // empty.
        getParentFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                    if (getParentFragmentManager().getBackStackEntryCount() == 0)
                        getActivity().finish();
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.todas_apps_tab, container, false);

        list = (GridView) view.findViewById(R.id.lista);
        
        setHeaderIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

        // The fragment is not yet resumed here, so this call only creates the adapter and attaches
        // the listeners; the apps are loaded by the refresh that onResume posts.
        refreshList();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_apps, menu);
        try {
            // Hides mnuHorario and mnuDelete, and shows mnuAgregar only when refreshMenuState
            // found a selected app; a missing menu item throws and is ignored, leaving the
            // remaining steps undone.
            if (resumed) {
                menu.findItem(R.id.mnuHorario).setVisible(false);
                menu.findItem(R.id.mnuDelete).setVisible(false);

                boolean anySelected = isAnySelected();
                MenuItem importarMenuItem = menu.findItem(R.id.mnuAgregar);
                importarMenuItem.setVisible(anySelected);
                importarMenuItem.setEnabled(true);
                importarMenuItem.setIcon(R.drawable.ic_swap_horiz_black_24dp);
            }
        } catch (Exception exception) {
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            switch (item.getItemId()) {

                case R.id.mnuCargar:
                    break;

                case R.id.mnuGuardar:
                    break;

                // Collects the apps whose priority marks them selected and, if there is at least
                // one, opens the picker for the selected phone with the current category filter.
                case R.id.mnuAgregar:
                    ArrayList<AppItem> selectedItems = new ArrayList<AppItem>();
                    for (AppItem appItem : listItems) {
                        if (appItem.getPriority() == stateSelected) {
                            selectedItems.add(appItem);
                        }
                    }
                    if (selectedItems.size() > 0) {
                        ActivityApps act = (ActivityApps) getActivity();
                        ModeDialogs.showAppPicker(act, PhoneList.SELECTED, selectedItems, filterIndex, act);
                    }
                    break;

                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception exception) {
        }

        // Every item handled in the switch, including mnuCargar and mnuGuardar which do nothing,
        // reports true.
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageButton logo = (ImageButton) view.findViewById(R.id.imgLogo);
        try {

            AppItem data = listItems.get(position);
            boolean webcamIsActive = false;

            SettingsStore pref = SettingsStore.getInstance(getContext());
            if (pref.getWebcam(PhoneList.SELECTED) != 0) {
                webcamIsActive = true;
            }

            // Apps that AppListStore marks special can be toggled only while the webcam setting
            // for the selected phone is nonzero.
            if (!AppListStore.isSpecialApp(data) || webcamIsActive) {
                // A priority of 6 becomes 5 and any other value becomes 6, so a tap flips between
                // selected and unselected.
                int state = data.getPriority() == stateUnselected ? stateSelected : stateUnselected;
                data.setPriority(state);
                data.setLocked(true);
                adapter.notifyDataSetChanged();

                // Recomputes anySelected so the add item appears after the first selection and
                // disappears once the last one is cleared.
                refreshMenuState();
            }

        } catch (Exception e) {

        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AppItem data = listItems.get(position);
        // Shows the package name in a toast and consumes the long press, so no click follows it.
        Toast.makeText(getActivity(), data.getPackageName(), Toast.LENGTH_LONG).show();
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment with the activity until onPause clears the registration.
        ActivityApps act = (ActivityApps) getActivity();
        act.setAppsFragment(this);
        resumed = true;
        // The search text is read from the activity each time the fragment resumes, so text
        // entered while it was paused applies on return.
        searchText = act.getSearchText();
        IconDownloader.addListener(iconListener);
        requestRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        ((ActivityApps) getActivity()).setAppsFragment(null);
        IconDownloader.removeListener(iconListener);
    }

    public void refreshList() {
        if (getActivity() != null) {
            try {
                // The adapter is created once and wraps listItems itself, so later merges change
                // that list in place rather than replacing it; the saved selection position
                // applies only at this first creation.
                if (adapter == null) {
                    this.adapter = new AppListAdapter(getActivity(), listItems, this);
                    this.list.setOnItemClickListener(AllAppsFragment.this);
                    this.list.setOnItemLongClickListener(AllAppsFragment.this);
                    this.list.setAdapter(this.adapter);
                    this.list.setSelection(selectionPosition);
                }

                if (resumed) {
                    synchronized (lock) {

                        AppListStore listStore = new AppListStore(getActivity(), PhoneList.SELECTED);
                        // A fresh list of visible apps for the selected phone is read on every
                        // call and sorted by AppItem's natural order.
                        this.sourceItems = listStore.getVisibleApps();
                        Collections.sort(this.sourceItems);

                        int i;
                        AppItem item;

                        // First fill: matching apps are added as clones in sorted order, so
                        // setting priorities on sourceItems never touches the displayed items.
                        if (listItems.size() == 0) {
                            for (i = 0; i < this.sourceItems.size(); i++) {
                                this.sourceItems.get(i).setPriority(stateUnselected);
                                if (matchesSearch(this.sourceItems.get(i)) && matchesCategory(this.sourceItems.get(i).getPrimaryCategory(), this.sourceItems.get(i).hasVersion())) {
                                    item = this.sourceItems.get(i).clone();
                                    this.listItems.add(item);
                                }
                            }
                            adapter.notifyDataSetInvalidated();
                        } else {
                            // Merge: existing rows are updated in place so their selection
                            // survives a reload, new matches are appended, and rows no longer
                            // matched are removed.
                            boolean invalidate = false;
                            boolean changed = false;
                            // Items not marked pending again below are dropped afterwards
                            for (AppItem target : this.listItems) {
                                target.setPending(false);
                                target.setLocked(false);
                            }

                            for (i = 0; i < this.sourceItems.size(); i++) {
                                this.sourceItems.get(i).setPriority(stateUnselected);
                                AppItem source = this.sourceItems.get(i);
                                int pos = indexOfPackage(source.getPackageName());

                                if (matchesSearch(this.sourceItems.get(i)) && matchesCategory(this.sourceItems.get(i).getPrimaryCategory(), this.sourceItems.get(i).hasVersion())) {
                                    // A match not yet shown is appended at the end, not at its
                                    // sorted position, and starts unselected; an app filtered out
                                    // and later matched again therefore loses its selection.
                                    if (pos < 0) {
                                        item = this.sourceItems.get(i).clone();
                                        item.setPending(true);
                                        item.setLocked(true);
                                        listItems.add(item);
                                    } else {
                                        AppItem target2 = listItems.get(pos);
                                        target2.setPending(true);
                                        // Only an existing row whose data differs from the fresh
                                        // copy is overwritten and counted as changed.
                                        if (target2.differsFrom(source)) {
                                            target2.copyFrom(source);
                                            target2.setLocked(true);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    invalidate = pos >= 0;
                                }
                            }

                            // After a removal the index steps back, so the element that shifted
                            // into the freed slot is checked next; removing index 2 leaves i at 2
                            // on the next pass.
                            for (i = 0; i < this.listItems.size(); i++) {
                                if (!listItems.get(i).isPending()) {
                                    listItems.remove(i);
                                    i--;
                                    invalidate = true;
                                    changed = true;
                                }
                            }

                            // notifyDataSetChanged is used only when nothing was removed or
                            // updated and the last filtered-out app was not on screen; any other
                            // outcome invalidates the whole grid. Rows that were only added
                            // therefore end in notifyDataSetChanged.
                            if (invalidate)
                                adapter.notifyDataSetInvalidated();
                            else if (!changed)
                                adapter.notifyDataSetChanged();
                            else
                                adapter.notifyDataSetInvalidated();
                        }

                    }
                }
            } catch (Exception e) {

            }
        }
        // This runs outside the getActivity() check, so anySelected is recomputed on every call.
        refreshMenuState();
    }

    /**
     * Finds a row by package name, treating underscores as dots and ignoring case, so
     * com_example_App matches com.example.app; returns -1 when absent. Each call scans the whole
     * list.
     */
    private int indexOfPackage(String packageNames) {
        packageNames = packageNames.replace("_", ".");
        for (int i = 0; i < listItems.size(); i++) {
            if (listItems.get(i).getPackageName().replace("_", ".").equalsIgnoreCase(packageNames))
                return i;
        }
        return -1;
    }

    private boolean matchesCategory(int category, boolean hasVersion) {
        // With filterIndex -1 every app passes; with filterIndex 3, an app whose first category is
        // 2 is left out.
        if (filterIndex != -1 && category != filterIndex)
            return false;
        else
            return true;
    }

    private boolean matchesSearch(AppItem item) {
        // An empty search passes every app; otherwise the name must contain the text regardless of
        // case, so map matches Maps.
        if (searchText.equals(""))
            return true;
        else
            return item.getName().toLowerCase().contains(searchText.toLowerCase());
    }

    public boolean isAnySelected() {
        return this.anySelected;
    }

    private void refreshMenuState() {
        anySelected = false;
        try {
            // Stops at the first selected app, since only presence matters.
            for (AppItem app : listItems) {
                if (app.getPriority() == stateSelected) {
                    anySelected = true;
                    break;
                }
            }

            // Rebuilding the menu calls onCreateOptionsMenu, which reads the anySelected value set
            // above; when detached, getActivity returns null and the thrown exception is ignored.
            getActivity().invalidateOptionsMenu();

        } catch (Exception e) {
        }
    }

    public void requestRefresh() {
        try {
            // Runs refreshList on the UI thread, where the adapter and grid are touched; without
            // an activity the call throws and nothing is refreshed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        } catch (Exception exception) {
        }
    }

    public void setFilter(String filter) {
        // Reloads only when the text actually changes.
        if (!searchText.equals(filter)) {
            searchText = filter;
            requestRefresh();
        }
    }

    public void setHeaderIcon(Drawable icon) {
        headerIcon = icon;
    }
    
	/**
	 * Marks the first row whose icon path equals the downloaded path and redraws the grid so the
	 * new icon appears; registered only while the fragment is resumed.
	 */
	IconDownloader.IconListener iconListener = new IconDownloader.IconListener(){
		@Override
		public void onIconReady(String path) {
			try{
				boolean found = false;
		    	for(AppItem item : listItems){
		    		if(IconDownloader.iconPath(item.getPackageName()).equals(path)){
		    			found = true;
		    			item.setLocked(true);
		    			break;
		    		}
		    		
		    	}
		    	if(adapter != null && found){
		    		adapter.notifyDataSetChanged();
		    	}
				
			} catch(Exception ex){ }
		}
	};
    

}
