/*
 * Keeps a 7×24 grid of planner cells for one profile, indexed by day and then hour. Each cell
 * holds app packages, a listen level and mode ids parsed from settings, plus the adapter and
 * ListView that show them. The constructor reads the stored entries and the delimiter, then calls
 * loadCells. loadCells clears every cell, parses each "key@@@@value" entry into cell fields, and
 * calls rebuildCells, which turns those fields into PlannerData rows and background drawables.
 * Callers read adapters, views and packages by day and hour, and toggle selection.
 */
package com.pelrelio.parent.planner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import app.common.SettingsStore;
import app.planner.PlannerListAdapter;
import app.sync.IconDownloader;
import app.ui2.AppListStore;

import com.pelrelio.genio.R;
import com.pelrelio.parent.apps.AppItem;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;

public class PlannerGrid
{
    /**
     * One hour slot. Three kinds of content can exist together: listen with listenLevel, modeOfUse
     * with modeIds, and check with appPackages. items is the list the adapter shows, and
     * rebuildCells builds it from those fields.
     */
    public class PlannerCell {
        public boolean listen = false;
        public boolean check = false;
        public boolean modeOfUse = false;
        /**
         * -1 means no level is loaded; clearCells resets it to this value and hasListen requires
         * it to be >= 0.
         */
        public int listenLevel = -1;
        public ArrayList<String> appPackages = new ArrayList<>();
        public ArrayList<Integer> modeIds = new ArrayList<>();
        public ArrayList<PlannerData> items = new ArrayList<>();
        public PlannerListAdapter adapter;
        public ListView listView;
        private boolean selected;
        public String note;

        PlannerCell(Context context) {
            // The adapter wraps this exact items list, so clearing and refilling it followed by
            // notifyDataSetChanged updates the view without a new adapter.
            this.adapter = new PlannerListAdapter(context, items, 0);
            this.listView = new ListView(context);
            // The tag lets code holding only the ListView get back to its cell.
            this.listView.setTag(this);
            this.selected = false;
            this.note = "";
        }

        /**
         * Picks a drawable from the two flags and the selection state. Listen with a user setting
         * gives the default shape; listen alone gives the listen shape; a user setting alone gives
         * the modeofuse shape; neither gives the check shape. Each has a _selected variant. The
         * flags come in as arguments, so rebuildCells can pass the values it worked out itself.
         */
        private void updateBackground(boolean listen, boolean hasUserSetting)
        {
            try{
                boolean flag = (listen == true || hasUserSetting == true);

                if( listView != null )
                {
                    int id =
                        (flag == true) ?

                        (listen==true && hasUserSetting==true) ?

                            (selected==false ?
                                R.drawable.planner_cell_shape_default :
                                R.drawable.planner_cell_shape_default_selected
                            ) :
                        (listen==true) ?

                            (selected==false ?
                                R.drawable.planner_cell_shape_listen :
                                R.drawable.planner_cell_shape_listen_selected
                            ) :

                            (selected==false ?
                                R.drawable.planner_cell_shape_modeofuse :
                                R.drawable.planner_cell_shape_modeofuse_selected
                            ) :

                        (selected==false ?
                            R.drawable.planner_cell_shape_check :
                            R.drawable.planner_cell_shape_check_selected
                        );

                    listView.setBackgroundResource(id);
                }
            }
            catch (Exception e){
            }
        }

        /**
         * Two empty cells match. If neither cell has a user setting, they match only when their
         * listen levels are equal; an empty cell (-1) therefore differs from a listen-only cell.
         * Otherwise the listen flags and the check flags must match, then mode ids and packages
         * are compared regardless of order, so ["b","a"] equals ["a","b"]. The modeOfUse flags are
         * not compared directly, only the id lists, and any other case returns false.
         */
        public boolean isSameAs(PlannerCell cell2){
            
            if( this.hasContent()==false && cell2.hasContent()==false )
                return true;
                
            if( this.hasUserSetting()==false && cell2.hasUserSetting()==false )
            {//comparamos el nivel de escucha, a ver si es el mismo.
                if( this.listenLevel == cell2.listenLevel )
                    return true;
            }
            else 
            {//el usuario tiene algo configurado
                if( this.isListen()==cell2.isListen() )
                {//mismo estado de escucha (o sin estado de escucha)
                    if( this.check==cell2.check )
                    {//mismo estado de configuracion positivo o sin el
                        //comparar las apps
                        ArrayList<Integer> modeIds = (ArrayList<Integer>)this.modeIds.clone();
                        ArrayList<Integer> modeIds2 = (ArrayList<Integer>)cell2.modeIds.clone();
                        
                        Collections.sort(modeIds);
                        Collections.sort(modeIds2);
                        
                        if( modeIds.equals(modeIds2)==false )
                            return false;

                        ArrayList<String> appPackages = (ArrayList<String>)this.appPackages.clone();
                        ArrayList<String> appPackages2 = (ArrayList<String>)cell2.appPackages.clone();
                        
                        Collections.sort(appPackages);
                        Collections.sort(appPackages2);
                        
                        if( appPackages.equals(appPackages2)==false )
                            return false;
                        else
                            return true;
                    }
                }
                else
                    return false;
            }
            
            return false;
        }
        
        public boolean hasContent(){
            return this.check || this.modeOfUse || this.listen;
        }
        
        public boolean isListen(){
            return this.listen;
        }
        
        public boolean hasUserSetting(){
            return this.check || this.modeOfUse;
        }
        
        /**
         * Content is checked in the order listen, modes, apps, and only the first mode id or
         * package is used because the loop body returns at once. Returns null when no flag is set,
         * the list is empty, or a lookup throws.
         */
        public Drawable getIconDrawable(Context context, AppListStore appList){

            try{            
                if( this.listen==true )
                {
                    return PlannerListAdapter.getActivityIcon(context, this.listenLevel);
                }
                if( this.modeOfUse==true )
                {
                    for(int modeId : this.modeIds)
                    {
                        return PlannerListAdapter.getModeIcon(context, modeId);
                    }
                }
                if( this.check==true )
                {
                    for(String packageName : this.appPackages)
                    {
                        AppItem app = appList.findApp(packageName);
                        // Falls back to the stored package name when the app list doesn't know the
                        // package.
                        String packageName2 = (app == null) ? packageName : app.getPackageName();

                        Drawable icon = IconDownloader.loadIcon(context, packageName2);

                        return icon;
                    }
                }
            }
            catch (Exception e){
            }
            
            return null;
        }


        /**
         * Same order and first-entry rule as getIconDrawable, returning an activity, mode or app
         * label; gives an empty string when nothing applies or a lookup throws.
         */
        public String getLabelText(Context context, AppListStore appList){

            try{            
                if( this.listen==true )
                {
                    return PlannerListAdapter.getActivityLabel(context, this.listenLevel);
                }
                if( this.modeOfUse==true )
                {
                    for(int modeId : this.modeIds)
                    {
                        return PlannerListAdapter.getModeLabel(context, modeId);
                    }
                }
                if( this.check==true )
                {
                    for(String packageName : this.appPackages)
                    {
                        AppItem app = appList.findApp(packageName);
                        String label = (app == null) ? packageName : app.getName();

                        return label;
                    }
                }
            }
            catch (Exception e){
            }
            
            return "";
        }

        public boolean isSelected() { return this.selected; }

        /**
         * Redraws the background from the current flags and selection, then tells the adapter to
         * redisplay.
         */
        public void refresh()
        {
            try{    
                if( listView != null )
                    updateBackground( isListen(), hasUserSetting() );
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            catch (Exception e){
            }
        }
        
        public void setSelected(boolean value) {
            
            try{
                // Does nothing when the value is unchanged, which avoids needless redraws.
                if( this.selected != value )
                {
                    this.selected = value;
    
                    if( listView != null )
                        updateBackground( isListen(), hasUserSetting() );
                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
            catch (Exception e){
            }
        }
    }

    private Context context;
    private String profileId;

    /**
     * Indexed [day 0–6][hour 0–23]; any index outside this range throws in the accessors that lack
     * a try.
     */
    private PlannerGrid.PlannerCell[][] cells;

    public PlannerGrid(Context context, String profileId) {
        this.context = context;
        this.profileId = profileId;

        SettingsStore settings = SettingsStore.getInstance(context);

        // create a multidimensional array of objects
        cells = ( PlannerGrid.PlannerCell[][] )Array.newInstance(PlannerCell.class, 7, 24);
        // Every cell is created before loading, so later code never finds a null cell.
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 24; j++) {
                cells[i][j] = new PlannerCell(context);
            }
        }

        // The delimiter separates package names inside an "ap" value; it is passed through to
        // loadApps.
        String plannerForGenioraDelimiter = settings.getPlannerForGenioraDelimiter(profileId);
        ArrayList<String> plannerForGenior = settings.getPlannerForGeniora(profileId);
        
        loadCells(plannerForGenior, plannerForGenioraDelimiter);
    }

    /**
     * String.split treats the delimiter as a regular expression. Names are trimmed and blank ones
     * skipped, and check is true only if at least one name remains. For example, with delimiter
     * "," the value "a, ,b" gives ["a","b"] and check is true, while " , " gives no packages and
     * check is false.
     */
    private void loadApps(int coordX, int coordY, String packagesLine, String plannerForGenioraDelimiter) {
        String[] apps = packagesLine.split(plannerForGenioraDelimiter);

        boolean flag = false;

        cells[coordX][coordY].appPackages.clear();

        for(String packageName : apps)
        {
            packageName = packageName.trim();
            if( packageName.equals("") )
                continue;

            cells[coordX][coordY].appPackages.add(packageName);
            flag = true;
        }

        cells[coordX][coordY].check = flag;
    }

    /**
     * Keys take the form prefix_x_y, so "li_2_14" sets the listen level of cells[2][14]. Keys
     * without exactly three parts, or with an unknown prefix, are ignored. Parse errors and
     * out-of-range coordinates are caught here, so one bad entry doesn't stop the others.
     */
    private void parseCellEntry(String key, String value, String plannerForGenioraDelimiter) {
        try {
            String[] coordinates = key.split("_");
            if (coordinates.length == 3) {
                int coordX = Integer.parseInt(coordinates[1]);
                int coordY = Integer.parseInt(coordinates[2]);

                if (coordinates[0].equals("ap")) {
                    loadApps(coordX, coordY, value, plannerForGenioraDelimiter);
                } else if (coordinates[0].equals("li")) {
                    loadListenLevel(coordX, coordY, value);
                } else if (coordinates[0].equals("mu")) {
                    loadModeOfUse(coordX, coordY, value);
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadListenLevel(int coordX, int coordY, String value) {
        // A value that is not an integer throws before either field is set, so the cell stays
        // unchanged.
        int val = Integer.parseInt(value);

        cells[coordX][coordY].listen = true;
        cells[coordX][coordY].listenLevel = val;
    }

    /**
     * The value holds underscore-separated ids, so "3_7" gives [3, 7]. modeOfUse is set only after
     * every id parses; if one fails, the ids before it stay in the list and the flag stays as it
     * was.
     */
    private void loadModeOfUse(int coordX, int coordY, String value) {
        String[] values2 = value.split("_");
        cells[coordX][coordY].modeIds.clear();
        for(String modeId2 : values2)
        {
            int id = Integer.parseInt(modeId2);
            cells[coordX][coordY].modeIds.add(Integer.valueOf(id));
        }

        cells[coordX][coordY].modeOfUse = true;
    }

    /**
     * Refills every cell's items. A listen level gives one row with typeId set to the level. Each
     * mode id gives a row with groupId set to that id. Each package gives a row with its label and
     * icon. The hour goes into className and subtitle as text. Afterwards the cell's background
     * and adapter are refreshed.
     */
    private void rebuildCells() {
        // One app list serves the whole pass instead of being rebuilt for each cell.
        AppListStore appList = new AppListStore(context, profileId);

        ArrayList<PlannerData> items;

        boolean listen;
        boolean hasUserSetting;

        for(int index1=0; index1<7; index1++)
        {
            for(int index2=0; index2<24; index2++)
            {
                items = cells[index1][index2].items;
                items.clear();

                // Local flags are recomputed here rather than read from isListen or
                // hasUserSetting, which gives the same result from the same fields.
                listen = false; hasUserSetting = false;
                if( cells[index1][index2].listen )
                {
                    int id = cells[index1][index2].listenLevel;

                    items.add(new PlannerData(id, -1, "", "", String.valueOf(index2), String.valueOf(index2), 0, 0) );
                    listen = true;
                }

                if( cells[index1][index2].modeOfUse )
                {
                    for(int modeId : cells[index1][index2].modeIds)
                    {
                        items.add(new PlannerData(-1, modeId, "", "", String.valueOf(index2), String.valueOf(index2), 0, 0));
                    }
                    hasUserSetting = true;
                }

                if( cells[index1][index2].check )
                {
                    for(String packageName : cells[index1][index2].appPackages)
                    {
                        // Each package has its own try, so a failed lookup drops only that row and
                        // not the rest of the cell.
                        try{
                        AppItem app = appList.findApp(packageName);
                        String label = (app == null) ? packageName : app.getName();
                        String packageName2 = (app == null) ? packageName : app.getPackageName();

                        Drawable icon = IconDownloader.loadIcon(context, packageName2);
                        // When no icon can be loaded, the app launcher icon takes its place, so
                        // every app row has an icon.
                        if( icon == null )
                            icon = context.getApplicationContext().getResources().getDrawable( R.mipmap.ic_launcher );

                        items.add(new PlannerData(-1, -1, packageName, label, String.valueOf(index2), String.valueOf(index2), 0, 0, icon) );
                        }
                        catch (Exception e){
                        }
                    }

                    hasUserSetting = true;
                }

                cells[index1][index2].updateBackground(listen, hasUserSetting );
                cells[index1][index2].adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resets content only; selection, note, adapter and listView are kept. It doesn't redraw, so
     * loadCells calls rebuildCells afterwards.
     */
    public void clearCells() {
        for(int index1=0; index1<7; index1++)
        {
            for(int index2=0; index2<24; index2++)
            {
                cells[index1][index2].listen = false;
                cells[index1][index2].check = false;
                cells[index1][index2].modeOfUse = false;

                cells[index1][index2].modeIds.clear();
                cells[index1][index2].appPackages.clear();

                cells[index1][index2].listenLevel = -1;
                cells[index1][index2].items.clear();
            }
        }
    }

    public PlannerListAdapter getAdapter(int day, int hour) { return cells[day][hour].adapter; }

    /**
     * Returns the cell's own list, so changes made by the caller change the cell; out-of-range
     * indices give a new empty list.
     */
    public ArrayList<String> getAppPackages(int day, int hour) 
    { 
        try{
            return cells[day][hour].appPackages; 
        }
        catch (Exception e){
            return new ArrayList<String>();
        }
    }

    public ListView getListView(int day, int hour) { return cells[day][hour].listView; }

    public boolean isCellSelected(int day, int hour) { return cells[day][hour].isSelected(); }

    public ArrayList<PlannerData> getCellItems(int day, int hour) { return cells[day][hour].items; }

    public void refreshCell(int day, int hour){ cells[day][hour].refresh(); }
    
    /**
     * Requires both the flag and a level >= 0; out-of-range indices give false.
     */
    public boolean hasListen(int day, int hour){
        try{
            return cells[day][hour].listen && cells[day][hour].listenLevel>=0; 
        }
        catch (Exception e){
        }
        
        return false;
    }
    public boolean hasModeOfUse(int day, int hour){
        try{
            // Requires the flag and at least one id; out-of-range indices give false.
            return cells[day][hour].modeOfUse && cells[day][hour].modeIds.size()>0; 
        }
        catch (Exception e){
        }
        
        return false;
    }
    
    /**
     * Each entry is split on "@@@@". An entry without that separator throws on keyValue[1] and is
     * skipped. A later entry for the same key replaces an earlier one, because apps and modes
     * clear their lists first and the listen level is overwritten.
     */
    public void loadCells(ArrayList<String> plannerForGenior, String plannerForGenioraDelimiter){
        clearCells();
        for (String entry : plannerForGenior) {
            try {
                String[] keyValue = entry.split("@@@@");
                parseCellEntry(keyValue[0], keyValue[1], plannerForGenioraDelimiter);
            } catch (Exception e) {
            }
        }
        rebuildCells();
    }
    

    /**
     * Sets the flag and notifies the adapter without calling updateBackground, unlike
     * PlannerCell.setSelected; the drawable changes the next time the cell is refreshed or
     * rebuilt.
     */
    public void setCellSelected(int day, int hour, boolean flag) {
        if( cells[day][hour].isSelected() != flag )
        {
            cells[day][hour].selected = flag;
            cells[day][hour].adapter.notifyDataSetChanged();
        }
    }
}
