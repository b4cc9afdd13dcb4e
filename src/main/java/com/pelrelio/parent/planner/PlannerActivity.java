/*
 * Shows a 7-day by 24-hour planner for the phone in PhoneList.SELECTED in two views. The week view
 * is a table of ListView cells. The day view merges runs of equal hours into single blocks. A user
 * with edit rights selects cells and opens a SchedulerDialog on their items. Week selection lives
 * in the PlannerCell tags reached through cellRows (row = hour, column = day), while the day view
 * keeps its own selectedHours array and copies it into the week selection only when its add button
 * or a block is used. Saves and deletes go through PlannerSync with saveCallback, and three sync
 * listeners reload the grid or the activation state as data arrive. A timed state read from
 * SettingsStore drives the activate menu item and a CountDownTimer, and onResume and onPause pair
 * the sync callback, timer and dialogs.
 */
package com.pelrelio.parent.planner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.ui2.AppListStore;
import app.help.HelpDialog;
import adapter.DurationListAdapter;
import app.common.AppUtils;
import app.common.SettingsStore;
import app.planner.CancelListener;
import scheduler.NoopListener;
import app.planner.SchedulerDialog;
import app.sync.FirebaseSync;
import app.sync.LoginCallback;
import app.sync.NotificationCache;
import app.sync.ParentList;
import app.sync.PhoneList;
import app.sync.PlannerSync;
import app.sync.ServiceManager;
import app.sync.SyncCallback;
import app.sync.SyncListener;
import app.sync.SyncManager;
import app.sync.SyncUtils;
import app.sync.TaskCallback;
import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.HighlightLayout;
import app.ui.LoadingIndicator;
import app.ui.NetworkReceiver;
import app.ui.UiHelper;
import app.ui.WaitDialog;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements BackListener so onBackPressed2 can close the screen; back, up and onBackPressed2 all
 * end in the overridden finish, which applies the slide transition.
 */
public class PlannerActivity extends AppCompatActivity implements BackListener {

    /**
     * Message area under the tables; showCellInfo fills its text and image for the tapped cell and
     * clears both when given null.
     */
    private LinearLayout messagesLayout = null;
    private TextView messageText = null;
    private ImageView messageImage = null;
    /**
     * App data that showCellInfo uses to turn a cell into label text and an icon; rebuilt when the
     * schedule listener or a failed session sync reports new data.
     */
    private AppListStore scheduleHelper;
    /**
     * Week table that setupTables fills with 24 TableRows, one per hour, each with an hour label
     * and seven day cells.
     */
    private TableLayout scheduleTable;
    /**
     * Week cells indexed [hour][day column 0..6]; each ListView's tag is the PlannerCell holding
     * its selection and content, so every scan of this list is how week selection is read and
     * changed.
     */
    private ArrayList<ArrayList<ListView>> cellRows;
    /**
     * Row under construction in setupTables; it goes into cellRows once its seven day cells are
     * added.
     */
    private ArrayList<ListView> currentRow;
    /**
     * Day view: column 0 holds the 24 hour labels, column 1 the blocks built by buildDayGrid.
     */
    private GridLayout dayGrid = null;
    private TextView headerTitle;
    private MenuItem addMenuItem = null;
    private MenuItem deleteMenuItem = null;
    /**
     * Owner of the 7×24 ListViews, their adapters and items; its indices are (day column 0..6,
     * hour 0..23).
     */
    private PlannerGrid cellGrid;
    private int pendingCount = 0;
    /**
     * Set from ParentList.canAllow(admin, 32) in onCreate and again on each loadPlannerData; it
     * gates the week-table selection handlers, refreshCells, toggleRange, toggleDaySelection and
     * the add button.
     */
    private boolean canEdit = true;
    private LoadingIndicator loadingHelper = null;
    private View baseLayout = null;
    private ServiceManager sessionManager = null;
    /**
     * The one open SchedulerDialog; openEditor replaces it, confirmListener reads it when saving,
     * and save, cancel and onPause set it back to null.
     */
    private SchedulerDialog editDialog = null;
    private Dialog dialog = null;
    private MenuItem activateMenuItem = null;
    private Switch activeSwitch = null;
    /**
     * Wait dialog shown while the device is offline or while syncCallback reports nothing pending.
     */
    private WaitDialog pollingHelper = null;
    /**
     * True between onResume and onPause; syncCallback ignores changes while it is false.
     */
    private boolean resumed = false;
    /**
     * Re-entry guard for loadPlannerData, cleared when that method ends either way.
     */
    private boolean updating = false;
    private LinearLayout notificationLayout;
    private TextView countdownText;
    /**
     * At most one timer runs: startCountdown cancels the old one before creating another, and
     * onPause cancels and drops it.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Created while the activity is built on the main thread, so refreshTask posted to it runs on
     * the main looper.
     */
    private Handler handler = new Handler();
    private FloatingActionButton addFab = null;
    private TabLayout tabs = null;
    private TableLayout dayTable = null;
    private TableLayout weekTable = null;
    /**
     * Day shown in the day view, 1 = Monday through 7 = Sunday as numbered by selectDay's buttons;
     * stays -1 until setupTables selects today.
     */
    private int selectedDay = -1;
    /**
     * Hours picked in the day view, indexed by hour; kept apart from the week selection until
     * toggleDaySelection copies them over.
     */
    private boolean[] selectedHours = new boolean[24];

    // A run of consecutive hours of one day, shown as a single block in the day view.
    private class CellRange {
        /**
         * Day as numbered by selectDay, 1..7; getDayCode turns it into the note prefix.
         */
        public int dayIndex;
        /**
         * First hour of the block, 0..23.
         */
        public int startHour;
        /**
         * Number of consecutive hours in the block, at least 1.
         */
        public int span;

        public CellRange(int dayIndex, int startHour, int span) {
            this.dayIndex = dayIndex;
            this.startHour = startHour;
            this.span = span;
        }
    }

    /**
     * Default back handling is followed by finish so the override below applies its slide
     * transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Must come after super.finish(); the incoming screen slides in from the left and this one
        // out to the right.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /**
     * Compares the stored end stamp, converted from UTC to local time, with the local now as
     * 14-digit yyyyMMddHHmmss strings; fixed-width digit strings sort in time order, so compareTo
     * works as a time comparison. True only for state 0 with an end at or before now, e.g. an end
     * with time part 120000 and a now of 120001 on the same date gives compareTo < 0 and so true.
     */
    public static boolean isPlannerExpired(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);

        int mode = settings.getPlannerForGenioraState(PhoneList.SELECTED);
        String endStamp = settings.getPlannerForGenioraEnd(PhoneList.SELECTED);

        return mode == 0 && parseUtcTimestamp(endStamp).compareTo(getNowTimestamp()) <= 0;
    }

    /**
     * Week selection saved when the day tab opens and written back when another tab is chosen;
     * null means there is nothing to restore.
     */
    private boolean[][] backupSelection = null;

    /**
     * Writes the saved 7×24 selection back into cellGrid and redraws each cell, then drops the
     * snapshot so a second call does nothing.
     */
    private void restoreSelection() {
        if (backupSelection != null) {
            for (int day = 0; day < 7; day++) {
                for (int hour = 0; hour < 24; hour++) {
                    boolean selected = backupSelection[day][hour];
                    cellGrid.isCellSelected(day,hour);
                    cellGrid.setCellSelected(day, hour, selected);
                    cellGrid.refreshCell(day,hour);
                }
            }
            invalidateOptionsMenu();
            scheduleTable.invalidate();
            backupSelection = null;
        }
    }

    /**
     * Rebuilds the day view for the current day; does nothing while selectedDay is still -1.
     */
    private void reselectDay() { int day = selectedDay; if(day>=0) selectDay(day);};

    /**
     * Snapshots all 168 week cells, because toggleRange and toggleDaySelection replace the week
     * selection while the day tab is open and restoreSelection puts it back afterwards.
     */
    private void backupSelectionState() {
        backupSelection = new boolean[7][24];
        for(int day=0;day<7;day++) {
            for (int hour = 0; hour < 24; hour++) {
                boolean selected = cellGrid.isCellSelected(day,hour);
                backupSelection[day][hour] = selected;
            }
        }
    }

    /**
     * Local time as yyyyMMddHHmmss; Calendar.MONTH is zero-based so 1 is added, e.g. month index 2
     * becomes 03 and 9:05:03 becomes 090503.
     */
    public static String getNowTimestamp() {
        Calendar now = Calendar.getInstance();

        String datePart = String.format("%04d%02d%02d",
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DATE));
        String timePart = String.format("%02d%02d%02d",
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND));

        return datePart + timePart;
    }

    /**
     * DAY_OF_WEEK runs 1 = Sunday to 7 = Saturday; minus 2 gives Monday 0 through Saturday 5, and
     * Sunday wraps from -1 to 6. toDayOfWeek then adds one, so today comes out as Monday 1 through
     * Sunday 7, the numbering selectDay uses.
     */
    private int getTodayIndex() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-2;
        if(day<0) day = 6;

        int todayIndex = toDayOfWeek(day);

        return todayIndex;
    }

    /**
     * Maps a Monday-first column to a Calendar DAY_OF_WEEK value. overlap is congruent to col
     * minus the first day, so firstDayOfWeek + overlap is congruent to col and the result reduces
     * to (col % 7) + 1 for any locale: with first day 2, col 1 gives overlap 6 and (2 + 6) % 7 + 1
     * = 2 (Monday), and col 7 gives overlap 5 and 7 % 7 + 1 = 1 (Sunday).
     */
    private int toDayOfWeek(int col) {
        int firstDayOfWeek = getFirstDayOfWeek2();
        int overlap = ((col - 1) - (firstDayOfWeek - 1) + 7) % 7;
        return ((firstDayOfWeek + overlap) % 7) + 1;
    }

    /**
     * day is a Calendar DAY_OF_WEEK value, which is how getShortWeekdays is indexed (slot 0 is
     * unused); the label is the first letter in upper case. Only in the es_ES locale, Wednesday
     * (4) is shown as X instead.
     */
    private String getWeekdayLabel(int day) {
        String result = new DateFormatSymbols().getShortWeekdays()[day].substring(0, 1).toUpperCase();
        if (Locale.getDefault().toString().equals("es_ES"))
            if (day == 4) {
                result = "X";
            }

        return result;
    }

    /**
     * Prefix used in PlannerCell.note and in the keys built by toggleRange and toggleDaySelection.
     * Since toDayOfWeek turns column 1..7 into Monday..Sunday, column 1 gives lun, 6 gives sab and
     * 7 gives dom; any other toDayOfWeek result leaves _00.
     */
    private String getDayCode(int day) {
        String result = "_00";
        switch (toDayOfWeek(day)) {
            case 1:
                result = "dom";
                break;
            case 2:
                result = "lun";
                break;
            case 3:
                result = "mar";
                break;
            case 4:
                result = "mie";
                break;
            case 5:
                result = "jue";
                break;
            case 6:
                result = "vie";
                break;
            case 7:
                result = "sab";
                break;
        }

        return result;
    }

    /**
     * First day of the week for the default locale, as a Calendar DAY_OF_WEEK constant.
     */
    private int getFirstDayOfWeek2() {
        return Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
    }

    /**
     * Reads a yyyyMMddHHmmss stamp as UTC and writes it back in the same pattern in the device
     * zone, e.g. a time part of 120000 becomes 140000 in a zone two hours ahead of UTC. When
     * parsing fails, the current time is formatted instead, so callers see an end equal to the
     * present moment.
     */
    private static String parseUtcTimestamp(String timestamp) {
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsed = new Date();
        try {
            parsed = parseFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat localFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return localFormat.format(parsed);
    }

    /**
     * Styles an hour label from selectedHours: the selected background and text color when picked,
     * the default ones otherwise.
     */
    private void styleHourCell(TextView cell, int hour) {
        if (selectedHours[hour]) {
            cell.setBackgroundResource(R.drawable.planner_day_left_selected);
            cell.setTextColor(
                    getResources().getColor(R.color.colorTextHeadersHorarioSelected));
        } else {
            cell.setBackgroundResource(R.drawable.planner_day_cell_shape_default);
            cell.setTextColor(
                    getResources().getColor(R.color.colorTextHeadersHorario));
        }
    }

    /**
     * day is a Monday-first column 1..7, turned into a DAY_OF_WEEK value before the label lookup;
     * the whole initial is made bold with a span.
     */
    private void setDayButtonLabel(Button button, int day) {
        String label = getWeekdayLabel(toDayOfWeek(day));

        Spannable text = new SpannableString(label);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
        button.setTextSize(12);
        button.setText(text);
        button.setTextColor(getResources().getColor(R.color.colorTextHeadersHorario));
    }

    /**
     * Rebuilds the day view for day 1..7. Column 0 gets 24 tappable hour labels; column 1 gets
     * blocks, each a vertical LinearLayout spanning a run of consecutive hours with the same
     * content. The cells are read from cellGrid at column day - 1, so the day view shows the same
     * PlannerCell data as the week table.
     */
    private void buildDayGrid(int day) {
        dayGrid.removeAllViews();

        dayGrid.setColumnCount(2);
        dayGrid.setRowCount(24);

        if (dayGrid != null) {
            // The listen icon is mutated before tinting so the tint stays on this instance and
            // does not reach other users of the same drawable.
            Drawable listenIconDrawable = getDrawable(R.drawable.ic_ellipse_listen);
            Drawable listenIconWrapped = DrawableCompat.wrap(listenIconDrawable);
            Drawable listenIconCompat = listenIconWrapped.mutate();
            listenIconCompat.setBounds(0, 0, listenIconCompat.getIntrinsicWidth(), listenIconCompat.getIntrinsicHeight());
            DrawableCompat.setTint(listenIconCompat,
                    ContextCompat.getColor(this, R.color.colorPlannerUsedListenDayText));

            DrawableCompat.setTintMode(listenIconCompat, PorterDuff.Mode.SRC_ATOP);

            // The mode icon gets the same wrapping and bounds but keeps its own color.
            Drawable modeIconDrawable = getDrawable(R.drawable.ic_ellipse_modeofuse);
            Drawable modeIconWrapped = DrawableCompat.wrap(modeIconDrawable);
            Drawable modeIconCompat = modeIconWrapped.mutate();
            modeIconCompat.setBounds(0, 0, modeIconCompat.getIntrinsicWidth(), modeIconCompat.getIntrinsicHeight());

            Drawable emptyCellDrawable = getDrawable(R.drawable.planner_day_empty);
            Drawable listenCellDrawable = getDrawable(R.drawable.planner_day_listen);
            Drawable modeCellDrawable = getDrawable(R.drawable.planner_day_modeofuse);

            TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Each hour row is dim pixels tall, so a block of n hours is dim * n; blocks get a
            // right margin of dim plus twice the cell padding.
            int dim = (int) getResources().getDimension(R.dimen.chart_width);
            int pad = (int) getResources().getDimension(R.dimen.horarioCellPadding);
            int margin = dim + pad * 2;

            Context ctx = this;

            // State of the open block: its view, the cell that started it, its first hour and its
            // hour count. spanStart starts at 0 because the first block always begins at hour 0.
            LinearLayout rangeLayout = null;
            PlannerGrid.PlannerCell rangeCell = null;
            int spanStart = 0;
            int spanCount = 1;

            for (int hour = 0; hour < 24; hour++) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = dim;
                params.height = dim;
                // Hour labels go in column 0, one grid row per hour.
                params.columnSpec = GridLayout.spec(0);
                params.rowSpec = GridLayout.spec(hour);

                TextView hourLabel = new TextView(this);
                hourLabel.setLayoutParams(params);
                hourLabel.setGravity(Gravity.CENTER);
                hourLabel.setTag("" + hour);
                hourLabel.setText(String.format("%d:00", hour));
                hourLabel.setTextColor(getResources().getColor(R.color.colorTextHeadersHorario));
                // Tapping an hour label flips that hour in selectedHours and restyles only that
                // label; the hour comes from the tag set above, since the loop variable is gone by
                // the time the click arrives.
                hourLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView cell = (TextView) v;
                        int hr = Integer.parseInt((String) v.getTag());
                        selectedHours[hr] = !selectedHours[hr];
                        styleHourCell(cell, hr);
                        updateMenuState();
                    }
                });

                styleHourCell(hourLabel, hour);
                hourLabel.setGravity(Gravity.CENTER);

                int topPadding = UiHelper.toPixels(
                        getResources().getDimension(R.dimen.horarioHeaderTopPadding), this);
                hourLabel.setPadding(0, topPadding, 0, 0);
                dayGrid.addView(hourLabel);

                // Happens on the first hour only: the block for hour 0 starts in row 0, one hour
                // tall.
                if (rangeLayout == null) {
                    rangeLayout = new LinearLayout(ctx);
                    GridLayout.LayoutParams listParams = new GridLayout.LayoutParams();
                    listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    listParams.height = dim * spanCount;
                    listParams.rightMargin = margin;
                    listParams.rowSpec = GridLayout.spec(0);
                    rangeLayout.setLayoutParams(listParams);
                    // Orientation 1 is LinearLayout.VERTICAL, so the title and subtitle stack.
                    rangeLayout.setOrientation(0x00000001);
                    dayGrid.addView(rangeLayout);
                }

                // day runs 1..7 while cellGrid columns run 0..6, hence the minus one.
                ListView sourceView = cellGrid.getListView(day - 1, hour);
                PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) sourceView.getTag();

                // The first hour simply becomes the cell the open block is compared against.
                if (rangeCell == null) {
                    rangeCell = cellData;
                } else {
                    // An hour joins the open block only if isSameAs matches it to the block's
                    // first cell and it has content; empty hours never merge, so each one gets its
                    // own one-hour block.
                    if (cellData.isSameAs(rangeCell) && cellData.hasContent()) {
                        spanCount++;

                        GridLayout.LayoutParams listParams = new GridLayout.LayoutParams();
                        listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        listParams.height = dim * spanCount;
                        listParams.rightMargin = margin;
                        listParams.columnSpec = GridLayout.spec(1);
                        // The row span is recomputed from the current hour: a block starting at 8
                        // that hours 9 and 10 join has spanCount 3 at hour 10, and 10 - 3 + 1 = 8
                        // gives rows 8 to 10.
                        listParams.rowSpec = GridLayout.spec(hour - spanCount + 1, spanCount);
                        rangeLayout.setLayoutParams(listParams);
                    } else {
                        // A different hour closes the open block: its views are added for
                        // spanStart through spanStart + spanCount - 1, then a new one-hour block
                        // starts at this hour.
                        CellRange range = new CellRange(day, spanStart, spanCount);
                        addRangeViews(rangeLayout, rangeCell, range,
                                pad,
                                emptyCellDrawable,
                                listenCellDrawable,
                                modeCellDrawable,
                                listenIconCompat,
                                modeIconCompat);

                        spanStart = hour;
                        spanCount = 1;

                        rangeLayout = new LinearLayout(this);
                        GridLayout.LayoutParams listParams = new GridLayout.LayoutParams();
                        listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        listParams.height = dim * spanCount;
                        listParams.rightMargin = margin;
                        listParams.columnSpec = GridLayout.spec(1);
                        listParams.rowSpec = GridLayout.spec(hour);
                        rangeLayout.setLayoutParams(listParams);
                        rangeLayout.setOrientation(0x00000001);
                        dayGrid.addView(rangeLayout);

                        rangeCell = cellData;
                    }
                }
            }

            // The loop always ends with a block still open; it is filled here so the last hours of
            // the day are shown too.
            if (rangeCell != null) {
                CellRange range = new CellRange(day, spanStart, spanCount);
                addRangeViews(rangeLayout, rangeCell, range,
                        pad,
                        emptyCellDrawable,
                        listenCellDrawable,
                        modeCellDrawable,
                        listenIconCompat,
                        modeIconCompat);
            }
        }
    }

    /**
     * Fills one block. The CellRange goes into the container's tag; an empty cell gets only the
     * empty background, and a cell with content gets a bold title with a trailing icon plus a
     * subtitle. Listen cells show the descansoysalud text, the listen background and no subtitle.
     * Other cells show modesofuse, the mode background and, when appPackages is not empty, the
     * plannerdayapps subtitle.
     */
    private void addRangeViews(LinearLayout container,
                               PlannerGrid.PlannerCell cellData,
                               CellRange range, int pad,
                               Drawable emptyCellDrawable,
                               Drawable listenCellDrawable,
                               Drawable modeCellDrawable,
                               Drawable listenIconCompat,
                               Drawable modeIconCompat) {
        container.setTag(range);

        // An empty block stays as plain background, with no title and no touch handler.
        if (!cellData.hasContent()) {
            container.setBackground(emptyCellDrawable);
            return;
        }

        Drawable icon = cellData.isListen() ? listenIconCompat : modeIconCompat;
        String mainText = cellData.isListen() ? getString(R.string.descansoysalud)
                : getString(R.string.modesofuse);
        String subText = cellData.isListen() ? "" : cellData.appPackages.size() > 0 ? getString(R.string.plannerdayapps) : "";

        Drawable chosenBg = cellData.isListen() ? listenCellDrawable : modeCellDrawable;
        container.setBackground(chosenBg);

        final TextView title = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = pad;
        titleParams.rightMargin = pad * 3;
        titleParams.leftMargin = pad * 3;
        title.setLayoutParams(titleParams);
        title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(mainText);
        title.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        // The range is read back from this tag in the touch handler, so each title toggles the
        // block it was built for.
        title.setTag(range);
        container.addView(title);

        // Touching the trailing icon area selects the whole block.
        title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Only the press starts a toggle. Index 2 of the compound drawables is the right
                // one, the icon set above, and x must fall within the last three icon widths: a
                // 600 px title with a 40 px icon accepts x ≥ 480. Returning true consumes the
                // press, and returning false lets any other touch pass on.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable drawableEnd = title.getCompoundDrawables()[2];
                    if (e.getX() >= (title.getWidth() - drawableEnd.getBounds().width() * 3)) {
                        CellRange r = (CellRange) v.getTag();
                        toggleRange(r);
                        return true;
                    }
                }
                return false;
            }
        });

        final TextView sub = new TextView(this);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.rightMargin = pad * 3;
        subParams.leftMargin = pad * 3;
        sub.setLayoutParams(subParams);
        sub.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        sub.setTypeface(sub.getTypeface(), Typeface.NORMAL);
        sub.setText(subText);
        container.addView(sub);
    }

    /**
     * Decides whether the add control (the floating button, or the add menu item without one) and
     * the delete menu item show. On the week tab, add shows when any cell is selected and delete
     * when a selected cell has content. On the day tab (position 0), add follows selectedHours and
     * delete stays hidden. Any exception is swallowed and leaves the controls as they were.
     */
    private void updateMenuState() {
        try {
            boolean anySelected = false;
            boolean allSelected = false;

            // Until onCreateOptionsMenu has stored the items, only the floating button is handled:
            // it shows on the day tab with hours picked and editing allowed, and is hidden in
            // every other case.
            if (getAddMenuItem() == null
                    || getDeleteMenuItem() == null) {

                if (addFab != null) {
                    if (tabs != null) {
                        if (tabs.getSelectedTabPosition() == 0 && hasSelectedHours() && canEdit) {
                            addFab.setVisibility(View.VISIBLE);
                        } else {
                            addFab.setVisibility(View.GONE);
                        }
                    }
                }

                return;
            }

            // The break leaves only the inner loop; allSelected ends up true when some selected
            // cell has content, not when every cell is selected.
            for (int i = 0; i < cellRows.size(); i++) {
                for (int j = 0; j < cellRows.get(i).size(); j++) {
                    PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellRows.get(i).get(j).getTag();
                    if (cellData.isSelected()) {
                        anySelected = true;
                        if (cellData.hasContent()) {
                            allSelected = true;
                            break;
                        }
                    }
                }
            }

            // The control's current visibility, compared below with the computed state.
            boolean anyVisible = false;
            if(canEdit && addFab!=null) anyVisible = addFab.getVisibility()==View.VISIBLE;
            else anyVisible = getAddMenuItem().isVisible();

            if (tabs != null) {
                if (tabs.getSelectedTabPosition() == 0) {
                    allSelected = false;
                    anySelected = hasSelectedHours();
                }
            }

            boolean clearVisible = false;
            if(canEdit) clearVisible = getDeleteMenuItem().isVisible();

            // The controls change, and the menu is redrawn, only when the computed state differs
            // from what is shown.
            if (anyVisible != anySelected || clearVisible != allSelected) {
                if(addFab!=null) {
                    if (anySelected) addFab.setVisibility(View.VISIBLE);
                    else addFab.setVisibility(View.GONE);
                } else getAddMenuItem().setVisible(anySelected);
                getDeleteMenuItem().setVisible(allSelected);
                invalidateOptionsMenu();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * True when at least one of the 24 day-view hours is picked.
     */
    private boolean hasSelectedHours() {
        boolean result = false;
        for (int hr = 0; hr < 24; hr++) {
            if (selectedHours[hr]) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Builds both views once. It labels the week buttons and, when tabs exist, the day buttons,
     * selects today in the day view and hooks the tab switch. Then it fills scheduleTable with 24
     * rows of an hour label plus seven cells from cellGrid and records them in cellRows. It ends
     * with refreshCells, which clears any selection, and the first day view for today. An
     * exception stops the build part way and is swallowed.
     */
    private void setupTables() {
        try {
            int today = getTodayIndex();

            setDayButtonLabel(findViewById(R.id.txtLun), 1);
            setDayButtonLabel(findViewById(R.id.txtMar), 2);
            setDayButtonLabel(findViewById(R.id.txtMie), 3);
            setDayButtonLabel(findViewById(R.id.txtJue), 4);
            setDayButtonLabel(findViewById(R.id.txtVie), 5);
            setDayButtonLabel(findViewById(R.id.txtSab), 6);
            setDayButtonLabel(findViewById(R.id.txtDom), 7);

            if (tabs != null) {
                setDayButtonLabel(findViewById(R.id.txtLunDay), 1);
                setDayButtonLabel(findViewById(R.id.txtMarDay), 2);
                setDayButtonLabel(findViewById(R.id.txtMieDay), 3);
                setDayButtonLabel(findViewById(R.id.txtJueDay), 4);
                setDayButtonLabel(findViewById(R.id.txtVieDay), 5);
                setDayButtonLabel(findViewById(R.id.txtSabDay), 6);
                setDayButtonLabel(findViewById(R.id.txtDomDay), 7);

                selectDay(today);

                // Position 0 is the day view: the week selection is saved before
                // toggleDaySelection or toggleRange can replace it, and any other position
                // restores it. Both paths then recompute the controls and rebuild the day view.
                tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        try {
                            if (tab.getPosition() != 0) {
                                restoreSelection();
                                weekTable.setVisibility(View.VISIBLE);
                                dayTable.setVisibility(View.GONE);
                            } else {
                                backupSelectionState();
                                weekTable.setVisibility(View.GONE);
                                dayTable.setVisibility(View.VISIBLE);
                            }
                            updateMenuState();
                            reselectDay();
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }
                });
            }

            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Square cells of chart_width with weight 1, so the eight columns share the row width.
            int cellSize = (int) getResources().getDimension(R.dimen.chart_width);
            TableRow.LayoutParams cellParams = new TableRow.LayoutParams(cellSize, cellSize, 1f);

            for (int hour = 0; hour < 24; hour++) {
                TableRow row = new TableRow(this);
                row.setLayoutParams(rowParams);
                scheduleTable.addView(row);
                currentRow = new ArrayList<>();
                int day = getFirstDayOfWeek2();

                for (int col = 0; col < 8; col++) {
                    if (col == 0) {
                        TextView hourLabel = new TextView(this);
                        hourLabel.setLayoutParams(cellParams);
                        hourLabel.setBackgroundResource(R.drawable.planner_day_cell_shape_default);
                        // Tag like 9_00; hourClickListener splits it at the underscore and parses
                        // the hour.
                        hourLabel.setTag(hour + "_00");
                        hourLabel.setText(String.format("%d:00", hour));
                        hourLabel.setTextColor(getResources().getColor(R.color.colorTextHeadersHorario));
                        hourLabel.setGravity(Gravity.CENTER);

                        int topPadding = UiHelper.toPixels(
                                getResources().getDimension(R.dimen.horarioHeaderTopPadding), this);
                        hourLabel.setPadding(0, topPadding, 0, 0);

                        row.addView(hourLabel);
                        hourLabel.setOnClickListener(hourClickListener);
                    } else {
                        // note is the day code plus the hour, e.g. column 1 at hour 9 gives lun9;
                        // toggleRange and toggleDaySelection find cells by this text.
                        String note = getDayCode(col);
                        int cellIndex = col - 1;

                        ListView cell = cellGrid.getListView(cellIndex, hour);
                        cell.setLayoutParams(cellParams);
                        cell.setFooterDividersEnabled(false);
                        cell.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
                        cell.setDivider(new ColorDrawable(Color.TRANSPARENT));
                        cell.setDividerHeight(0);

                        PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cell.getTag();
                        cellData.note = note + hour;
                        cell.setAdapter(cellGrid.getAdapter(cellIndex, hour));
                        currentRow.add(cell);
                        row.addView(cell);

                        // Item clicks do nothing; selection is handled by the touch listener
                        // below.
                        cell.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            }
                        });

                        cell.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent e) {
                                try {
                                    if(canEdit) {
                                        // Action 1 is MotionEvent.ACTION_UP, so the selection
                                        // flips once per finished tap.
                                        if (e.getAction() == 1) {
                                            boolean someSelected = false;
                                            for (int r = 0; r < cellRows.size(); r++) {
                                                for (int j = 0; j < cellRows.get(r).size(); j++) {
                                                    PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell)
                                                            cellRows.get(r).get(j).getTag();
                                                    if (cellData.isSelected()) {
                                                        someSelected = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            PlannerGrid.PlannerCell cellDataTag = (PlannerGrid.PlannerCell) cell.getTag();

                                            // The info area shows the cell that is about to become
                                            // selected and is cleared when the tap deselects it.
                                            if (cellDataTag.isSelected())
                                                showCellInfo(null);
                                            else showCellInfo(cellDataTag);

                                            // Both branches flip this cell's selection, so the
                                            // result of the scan above does not change the
                                            // outcome.
                                            if (someSelected)
                                                cellDataTag.setSelected(!cellDataTag.isSelected());
                                            else {
                                                cellDataTag.hasContent();
                                                cellDataTag.setSelected(!cellDataTag.isSelected());
                                            }

                                            invalidateOptionsMenu();
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                                // Returning false lets the ListView handle the same touch as well.
                                return false;
                            }
                        });
                        day = day + 1;
                        day = (day % 7) + 1;
                    }
                }

                // Rows are added in hour order, so cellRows.get(h) is hour h.
                cellRows.add(currentRow);
            }

            refreshCells();
            buildDayGrid(today);
        } catch (Exception ignored) {
        }
    }

    /**
     * Order matters here: cellGrid, the tables and dayGrid must exist before setupTables, and
     * setupTables must fill cellRows before loadPlannerData reads it. The sync listeners are
     * registered only through SyncUtils.runIfOnline. An exception after the session check is
     * logged and leaves the screen partly built.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        sessionManager = ServiceManager.getInstanceOrRedirect(this);
        pollingHelper = new WaitDialog(this,this);
        // Without a ServiceManager nothing else is built; pollingHelper is created before this
        // check.
        if (sessionManager == null)
            return;
        try {
            setContentView(R.layout.activity_horario);
            baseLayout = findViewById(R.id.baseLayout);
            loadingHelper = new LoadingIndicator(this, this);
            headerTitle = UiHelper.setupToolbar(null,this,getString(R.string.horario),toolbarListener);
            updateHeader();
            addFab = (FloatingActionButton)findViewById(R.id.btn_item_float_add);
            activeSwitch = (Switch) findViewById(R.id.switchActive);

            notificationLayout = (LinearLayout) findViewById(R.id.layNotification);
            countdownText = (TextView) findViewById(R.id.rightNotification);

            cellRows = new ArrayList<>();
            currentRow = new ArrayList<>();
            cellGrid = new PlannerGrid(this, PhoneList.SELECTED);
            tabs = (TabLayout) findViewById(R.id.tabletabs);
            messagesLayout = (LinearLayout)findViewById(R.id.layMessages);
            messageText = (TextView)findViewById(R.id.msgDescription);
            messageImage = (ImageView)findViewById(R.id.msgImage);

            // The tab strip and its container are hidden, and tab 1 is selected further down, so
            // the week table is what shows.
            ViewGroup container = (LinearLayout) findViewById(R.id.tabletabsContainer);
            container.setVisibility(View.GONE);

            tabs.setVisibility(View.INVISIBLE);

            // The switch is hidden and dropped, so the activate menu item is the control that
            // onCreateOptionsMenu and updateActivationState work with.
            if (activeSwitch != null) {
                activeSwitch.setVisibility(View.INVISIBLE);
                activeSwitch = null;
            }

            dayGrid = (GridLayout) findViewById(R.id.tLayoutDay);

            scheduleTable = (TableLayout) findViewById(R.id.tLayout);
            scheduleTable.setStretchAllColumns(true);
            weekTable = (TableLayout)findViewById(R.id.tablescheduler);
            dayTable = (TableLayout)findViewById(R.id.tableschedulerDay);
            scheduleHelper = new AppListStore(this, PhoneList.SELECTED);
            setupTables();
            loadPlannerData();

            // Shows the loading indicator and registers the planner, schedule and mode listeners;
            // runs only through the online check.
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    return false;
                }

                @Override
                public void execute() {
                    try {
                        loadingHelper.show();
                        PlannerSync.register(PlannerActivity.this, PhoneList.SELECTED, true, planListener);
                        FirebaseSync.subscribe(PlannerActivity.this, PhoneList.SELECTED, true, scheduleListener);
                        SyncManager.register(PlannerActivity.this, PhoneList.SELECTED, true, modeListener);
                    } catch (Exception e) {
                    }
                }
            });

            if (addFab != null) {
                addFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On the day tab the picked hours become the week selection first; on the
                        // week tab the current selection goes straight to the editor.
                        if (tabs.getSelectedTabPosition() == 0) toggleDaySelection();
                        else showSelectedEditor();
                    }
                });
            }

            // If this changes the tab, the listener from setupTables runs and restores any saved
            // selection; the visibility is also set directly here.
            if(tabs!=null){
                weekTable.setVisibility(View.VISIBLE);
                dayTable.setVisibility(View.GONE);
                tabs.getTabAt(1).select();
            }

            if (activeSwitch != null) {
                activeSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int newState = !activeSwitch.isChecked() ? 1 : 0;
                        if (newState == 1) {
                            showDurationDialog();
                        } else {
                            SyncManager.saveWallpaper(PhoneList.SELECTED, newState, "", "");
                        }
                    }
                });
            }

            ParentList parentData = new ParentList(this,PhoneList.SELECTED);
            // Permission check with flag 32; without it, the add button is hidden from the start.
            canEdit = ParentList.canAllow(parentData.getParent().admin,32);
            if(!canEdit){
                if(addFab!=null) addFab.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("PlannerActivity",Log.getStackTraceString(e));
        }
    }

    /**
     * Gathers clones of the items of each selected week cell, in day-then-hour order, and opens
     * the editor on that list; an empty selection still opens it with an empty list. Exceptions
     * are swallowed.
     */
    private void showSelectedEditor() {
        try {
            ArrayList<PlannerData> selectedItems = new ArrayList<>();
            for (int day = 0; day < 7; day++) {
                for (int hour = 0; hour < 24; hour++) {
                    if (cellGrid.isCellSelected(day, hour)) {
                        for (PlannerData item : cellGrid.getCellItems(day, hour)) {
                            selectedItems.add(item.clone());
                        }
                    }
                }
            }
            openEditor(selectedItems);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the week selection with exactly the hours of one day-view block: day 3 from hour 8
     * for 3 hours selects mie8, mie9 and mie10 and clears every other cell. The editor then opens
     * on those cells.
     */
    private void toggleRange(CellRange range) {
        if(canEdit) {
            ArrayList<String> keys = new ArrayList<>();
            String prefix = getDayCode(range.dayIndex);

            for (int i = 0; i < range.span; i++) {
                keys.add(prefix + (range.startHour + i));
            }

            for (int i = 0; i < cellRows.size(); i++) {
                ArrayList<ListView> row = cellRows.get(i);
                for (int j = 0; j < row.size(); j++) {
                    PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) row.get(j).getTag();
                    cellData.setSelected(keys.indexOf(cellData.note) >= 0);
                }
            }

            invalidateOptionsMenu();
            scheduleTable.invalidate();
            showSelectedEditor();
        }
    }

    /**
     * Works like toggleRange, but the hours come from selectedHours for selectedDay; with no hours
     * picked it clears the whole week selection and opens an empty editor.
     */
    private void toggleDaySelection() {
        if(canEdit) {
            ArrayList<String> keys = new ArrayList<>();
            String prefix = getDayCode(selectedDay);

            for (int hour = 0; hour < 24; hour++) {
                if (selectedHours[hour])
                    keys.add(prefix + hour);
            }

            for (int i = 0; i < cellRows.size(); i++) {
                ArrayList<ListView> row = cellRows.get(i);
                for (int j = 0; j < row.size(); j++) {
                    PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) row.get(j).getTag();
                    cellData.setSelected(keys.indexOf(cellData.note) >= 0);
                }
            }

            invalidateOptionsMenu();
            scheduleTable.invalidate();
            showSelectedEditor();
        }
    }

    /**
     * day 1..7 decides which of the seven day buttons gets the header background and the selected
     * text color; the others are reset. Then the day view is rebuilt for that day.
     */
    private void selectDay(int day) {
        selectedDay = day;

        int textUnselected = getResources().getColor(R.color.colorTextHeadersHorario);
        int textSelected = getResources().getColor(R.color.colorTextHeadersHorarioSelected);

        Drawable selectorDrawable = getDrawable(R.drawable.planner_day_header);

        Button btnLun = (Button) findViewById(R.id.txtLunDay);
        btnLun.setBackground((day == 1) ? selectorDrawable : null);
        btnLun.setTextColor((day == 1) ? textSelected : textUnselected);

        Button btnMar = (Button) findViewById(R.id.txtMarDay);
        btnMar.setBackground((day == 2) ? selectorDrawable : null);
        btnMar.setTextColor((day == 2) ? textSelected : textUnselected);

        Button btnMie = (Button) findViewById(R.id.txtMieDay);
        btnMie.setBackground((day == 3) ? selectorDrawable : null);
        btnMie.setTextColor((day == 3) ? textSelected : textUnselected);

        Button btnJue = (Button) findViewById(R.id.txtJueDay);
        btnJue.setBackground((day == 4) ? selectorDrawable : null);
        btnJue.setTextColor((day == 4) ? textSelected : textUnselected);

        Button btnVie = (Button) findViewById(R.id.txtVieDay);
        btnVie.setBackground((day == 5) ? selectorDrawable : null);
        btnVie.setTextColor((day == 5) ? textSelected : textUnselected);

        Button btnSab = (Button) findViewById(R.id.txtSabDay);
        btnSab.setBackground((day == 6) ? selectorDrawable : null);
        btnSab.setTextColor((day == 6) ? textSelected : textUnselected);

        Button btnDom = (Button) findViewById(R.id.txtDomDay);
        btnDom.setBackground((day == 7) ? selectorDrawable : null);
        btnDom.setTextColor((day == 7) ? textSelected : textUnselected);

        buildDayGrid(day);
    }

    /**
     * Runs on first display and again after each invalidateOptionsMenu. The activate item shows
     * because activeSwitch is null, and its icon and check state come from updateActivationState.
     * Add and delete start hidden until updateMenuState decides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_scheduler, menu);
            activateMenuItem = menu.findItem(R.id.mnuActivate);
            if (activeSwitch == null)
                activateMenuItem.setVisible(true);
            else {
                activeSwitch.setVisibility(View.VISIBLE);
                activateMenuItem.setVisible(false);
            }
            updateActivationState();
            // setVisible returns the same item, so the hidden item is what gets stored.
            setDeleteMenuItem(menu.findItem(R.id.mnuDelete).setVisible(false));
            setAddMenuItem(menu.findItem(R.id.mnuAdd).setVisible(false));
            updateMenuState();
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Puts the stored name and connection state for the selected phone into the toolbar title.
     */
    private void updateHeader() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            String childName = settings.getHijoNombre(PhoneList.SELECTED);
            boolean connected = settings.isConectado(PhoneList.SELECTED);
            UiHelper.showChildStatus(this,headerTitle,childName,connected);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lets the user pick how long a timed state lasts and passes the chosen entry of
     * AppUtils.timeoutSteps to saveListenLimit. Options are built in the same order as
     * timeoutSteps, one per step, so list positions and step indices match.
     */
    private void showDurationDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_escuchame);
            try {
                ImageView img = (ImageView) dialog.findViewById(R.id.imgListenPreview);
                if(img!=null) img.setImageResource(R.drawable.ic_insert_invitation_black_24dp);
            } catch (Exception e) {
            }
            try {
                TextView title = (TextView) dialog.findViewById(R.id.txtListenTitle);
                if(title!=null) title.setText(getString(R.string.plannerdisabledtitle));
            } catch (Exception e) {
            }
            TextView instructions = (TextView) dialog.findViewById(R.id.txtSelectDuration);
            instructions.setVisibility(View.GONE);
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(this,btnCancel);
            Button btnAccept = (Button) dialog.findViewById(R.id.btnOk);
            ButtonLabels.setOkButton(this,btnAccept);

            if (btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel puts the switch back to checked, undoing the flip that opened
                        // this dialog.
                        if(activeSwitch!=null)
                            activeSwitch.setChecked(true);
                        dialog.dismiss();
                    }
                });
            }

            // With both buttons present, a choice is confirmed with OK; otherwise a tap applies it at once.
            final boolean confirmMode = btnCancel != null && btnAccept != null;
            // In confirm mode the dialog is not cancelable, so it closes only by Cancel or a
            // confirmed choice.
            dialog.setCancelable(!confirmMode);
            // Level 10 marks the chosen option and 9 the others; in confirm mode every option
            // starts at 9 so nothing is chosen, otherwise all start at 10.
            final int styleNormal = confirmMode ? 9 : 10;
            final ArrayList<Elementos> options = new ArrayList<Elementos>();

            for (int minutes : AppUtils.timeoutSteps) {
                // Steps under an hour show minutes, Integer.MAX_VALUE shows the no-limit text, and
                // others show whole hours by integer division, e.g. 90 gives 1 hour and 120 gives
                // 2 hours.
                if (minutes < 60) {
                    Elementos item = new Elementos(String.format("%d %s", minutes, getString(R.string.min)), 0, styleNormal);
                    options.add(item);
                } else if (minutes == Integer.MAX_VALUE) {
                    Elementos item = new Elementos(getString(R.string.notimelimit), 0, styleNormal);
                    options.add(item);
                } else {
                    int hours = minutes / 60;
                    if (hours == 1) {
                        Elementos item = new Elementos(String.format("1 %s", getString(R.string.hour)), 0, styleNormal);
                        options.add(item);
                    } else {
                        Elementos item = new Elementos(String.format("%d %s", hours, getString(R.string.hours)), 0, styleNormal);
                        options.add(item);
                    }
                }
            }

            final DurationListAdapter adapter = new DurationListAdapter(this, options, confirmMode);
            final ListView listView = (ListView) dialog.findViewById(R.id.listaOpc);

            if (btnAccept != null) {
                // OK stays disabled until a row is tapped, so the search for level 10 below always
                // finds a pick.
                btnAccept.setEnabled(false);
                btnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int item = 0; item < options.size(); item++) {
                            if (options.get(item).getLevel() == 10) {
                                dialog.dismiss();
                                // The option's index is also its index in timeoutSteps.
                                int minutes = AppUtils.timeoutSteps[item];
                                saveListenLimit(minutes);
                                break;
                            }
                        }
                    }
                });
            }

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> par, View view, int pos, long id) {
                    try {
                        if (confirmMode) {
                            for (int action = 0; action < options.size(); action++) {
                                // Marks only the tapped row as chosen, redraws the list and
                                // enables OK.
                                options.get(action).setLevel(action == pos ? 10 : 9);
                            }
                            adapter.notifyDataSetChanged();
                            btnAccept.setEnabled(true);
                        } else {
                            // Without both buttons, a tap closes the dialog and saves at once.
                            dialog.dismiss();
                            int minutes = AppUtils.timeoutSteps[pos];
                            saveListenLimit(minutes);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Handles taps on week-table hour labels: the hour from a tag like 9_00 selects or clears that
     * whole row.
     */
    private View.OnClickListener hourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String[] tag = v.getTag().toString().split("_");
                int hour = 0;
                try {
                    hour = Integer.parseInt(tag[0]);
                    toggleHourRow(hour);
                } catch (Exception ignored) {
                    Log.d("NO_INT",ignored.toString());
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * row is an hour index into cellRows. If all seven day cells of that hour are selected they
     * are cleared, otherwise all are selected, e.g. 3 of 7 selected gives all 7 selected. Does
     * nothing without canEdit; an out-of-range row throws and is swallowed.
     */
    public void toggleHourRow(int row) {
        try {
            if(canEdit) {
                int selectedCount = 0;
                boolean allSelected = false;

                for (int col = 0; col < cellRows.get(row).size(); col++) {
                    PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellRows.get(row).get(col).getTag();
                    if (cellData.isSelected()) selectedCount++;
                    if (selectedCount == cellRows.get(row).size()) {
                        allSelected = true;
                    }
                }

                for (int c = 0; c < cellRows.get(row).size(); c++) {
                    PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellRows.get(row).get(c).getTag();
                    cellData.setSelected(!allSelected);
                }

                invalidateOptionsMenu();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unpicks all day-view hours, rebuilds the day view and recomputes the controls.
     */
    public void clearSelection() {
        try {
            for (int hour = 0; hour < 24; hour++)
                selectedHours[hour] = false;
            buildDayGrid(selectedDay);
            updateMenuState();
        } catch (Exception e) {
        }
    }

    /**
     * Listener given to FirebaseSync; only onUpdated acts.
     */
    SyncListener scheduleListener = new SyncListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onUpdated() {
            // The app data are reloaded, the grid redrawn with their names and icons, and an open
            // editor re-reads them.
            try {
                scheduleHelper = new AppListStore(PlannerActivity.this, PhoneList.SELECTED);
                loadPlannerData();
                if (editDialog != null) {
                    editDialog.reloadApps();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCanceled() {
        }
    };

    /**
     * Drives the loading indicator around PlannerSync and reloads the grid when new planner data
     * arrive.
     */
    SyncListener planListener = new SyncListener() {
        @Override
        public void onReady() {
            try {
                loadingHelper.show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                loadingHelper.dismiss(true);
            } catch (Exception e) {
            }
        }

        @Override
        public void onUpdated() {
            try {
                // The indicator is dismissed in its own try so a failed reload cannot leave it
                // showing.
                loadPlannerData();
            } catch (Exception e) {
            }
            try {
                loadingHelper.dismiss(true);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                loadingHelper.dismiss(true);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Refreshes the activate item and the countdown when SyncManager reports a new state.
     */
    SyncListener modeListener = new SyncListener() {
        @Override
        public void onReady() {
            try {
                loadingHelper.show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                loadingHelper.dismiss(true);
            } catch (Exception e) {
            }
        }

        @Override
        public void onUpdated() {
            try {
                updateActivationState();
            } catch (Exception e) {
            }
            try {
                loadingHelper.dismiss(true);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                loadingHelper.dismiss(true);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Rechecks edit rights, then loads the planner entries from SettingsStore into cellGrid and
     * rebuilds the day view. updating blocks re-entry and is cleared on success and on exception.
     * When editing is not allowed, the selection is forcibly cleared first.
     */
    private void loadPlannerData() {
        try {
            if (updating == false) {
                updating = true;
                ParentList parentData = new ParentList(this,PhoneList.SELECTED);
                canEdit = ParentList.canAllow(parentData.getParent().admin,32);
                if(!canEdit){
                    if(addFab!=null){
                        addFab.setVisibility(View.GONE);
                    }
                    resetAllCells(true);
                }

                SettingsStore settings = SettingsStore.getInstance(this);
                // The stored delimiter tells loadCells how the entries are split.
                String delimiter = settings.getPlannerForGenioraDelimiter(PhoneList.SELECTED);
                ArrayList<String> entries = settings.getPlannerForGeniora(PhoneList.SELECTED);
                cellGrid.loadCells(entries, delimiter);

                buildDayGrid(selectedDay);
                updating = false;
            }
        } catch (Exception e) {
            updating = false;
        }
    }

    /**
     * Mode 0 with an end still ahead gives the desactivated icon, an unchecked item and a running
     * countdown. Mode 0 with an end at or before now gives the activated icon and a checked item.
     * Any other mode gives the desactivated icon with no countdown. activeSwitch is null after
     * onCreate, so the menu item branch is the one reached.
     */
    private void updateActivationState() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            int mode = settings.getPlannerForGenioraState(PhoneList.SELECTED);
            String endStamp = settings.getPlannerForGenioraEnd(PhoneList.SELECTED);
            boolean showTimer = false;

            if (activeSwitch != null) {
                if (mode == 0) {
                    boolean check = parseUtcTimestamp(endStamp).compareTo(getNowTimestamp()) <= 0;
                    if (check == false) {
                        activeSwitch.setChecked(false);
                        showTimer = true;
                    } else
                        activeSwitch.setChecked(true);
                } else {
                    activeSwitch.setChecked(false);
                }

            } else if (activateMenuItem != null) {
                if (mode == 0) {
                    boolean check = parseUtcTimestamp(endStamp).compareTo(getNowTimestamp()) <= 0;
                    if (check == false) {
                        activateMenuItem.setIcon(R.drawable.desactivated);
                        activateMenuItem.setChecked(false);
                        showTimer = true;
                    } else {
                        activateMenuItem.setIcon(R.drawable.activated);
                        activateMenuItem.setChecked(true);
                    }
                } else {
                    activateMenuItem.setIcon(R.drawable.desactivated);
                    activateMenuItem.setChecked(false);
                }
            }

            // The countdown is started or stopped on every call, so it follows the latest stored
            // state.
            if (showTimer)
                startCountdown();
            else {
                hideCountdown();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the notification row and stops the timer; the timer field itself is kept.
     */
    private void hideCountdown() {
        if (notificationLayout != null)
            notificationLayout.setVisibility(View.GONE);
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Computes the milliseconds from now to the stored end, converted to local time, and runs a
     * one-second CountDownTimer that writes the time left into countdownText. A non-positive
     * remainder or a mode other than 0 hides the countdown instead. A stored end too short to cut
     * into fields throws and is swallowed, leaving the countdown as it was.
     */
    private void startCountdown() {
        try {
            SettingsStore settings = SettingsStore.getInstance(this);
            int mode = settings.getPlannerForGenioraState(PhoneList.SELECTED);
            boolean activatedState = (mode == 0);
            String endStamp = settings.getPlannerForGenioraEnd(PhoneList.SELECTED);

            endStamp = parseUtcTimestamp(endStamp);

            Calendar calendar = Calendar.getInstance();

            // Both times pass through 14-digit local strings and are cut back into Calendar fields
            // the same way, so the two are compared on equal terms.
            String currentStamp = String.format("%04d%02d%02d%02d%02d%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));

            Date currentDate = null;
            Date futureDate = null;

            Calendar mCurrentCalendar = Calendar.getInstance();
            mCurrentCalendar.set(Calendar.YEAR, Integer.parseInt(currentStamp.substring(0, 4)));
            mCurrentCalendar.set(Calendar.MONTH, Integer.parseInt(currentStamp.substring(4, 6)) - 1);
            mCurrentCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(currentStamp.substring(6, 8)));
            mCurrentCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(currentStamp.substring(8, 10)));
            mCurrentCalendar.set(Calendar.MINUTE, Integer.parseInt(currentStamp.substring(10, 12)));
            mCurrentCalendar.set(Calendar.SECOND, Integer.parseInt(currentStamp.substring(12, 14)));

            Calendar mFutureCalendar = Calendar.getInstance();
            mFutureCalendar.set(Calendar.YEAR, Integer.parseInt(endStamp.substring(0, 4)));
            mFutureCalendar.set(Calendar.MONTH, Integer.parseInt(endStamp.substring(4, 6)) - 1);
            mFutureCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endStamp.substring(6, 8)));
            mFutureCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endStamp.substring(8, 10)));
            mFutureCalendar.set(Calendar.MINUTE, Integer.parseInt(endStamp.substring(10, 12)));
            mFutureCalendar.set(Calendar.SECOND, Integer.parseInt(endStamp.substring(12, 14)));

            currentDate = mCurrentCalendar.getTime();
            futureDate = mFutureCalendar.getTime();

            long startMilis = currentDate.getTime();
            long endMilis = futureDate.getTime();

            long millisInFuture = endMilis - startMilis;
            // Cancelling the previous timer below keeps a second timer from writing to the same
            // text.
            if (millisInFuture <= 0 || activatedState == false) {
                hideCountdown();
            } else {
                if (notificationLayout != null)
                    notificationLayout.setVisibility(View.VISIBLE);
                if (countDownTimer != null)
                    countDownTimer.cancel();

                countDownTimer = new CountDownTimer(millisInFuture, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // E.g. 3725 s left gives 1 h, 2 min, 5 s and the text 01:02:05; 65 s gives
                        // 01:05; 9 s gives 09; more than 23 hours shows the no-limit text.
                        long left = millisUntilFinished / 1000;
                        long mins = left / 60;

                        long secs = left % 60;
                        long hours = mins / 60;
                        mins = mins % 60;
                        String counterText = "";
                        if (hours > 23) {
                            counterText = getString(R.string.notimelimit);
                        } else {
                            if (hours > 0)
                                counterText = String.format("%02d:%02d:%02d", hours, mins, secs);
                            else {
                                if (mins > 0)
                                    counterText = String.format("%02d:%02d", mins, secs);
                                else counterText = String.format("%02d", secs);
                            }
                        }

                        countdownText.setText(counterText);
                    }

                    @Override
                    public void onFinish() {
                        try {
                            if (notificationLayout != null)
                                notificationLayout.setVisibility(View.GONE);
                            updateActivationState();
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Saves a timed state through SyncManager.saveWallpaper once online. Integer.MAX_VALUE saves
     * state 1 with empty stamps. Any other value saves state 0 with now and now plus minutes, both
     * written as UTC yyyyMMddHHmmss, the form parseUtcTimestamp reads back.
     */
    public void saveListenLimit(final int minutes) {
        try {
            SyncUtils.runIfOnline(this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    return false;
                }

                @Override
                public void execute() {
                    try {
                        if (minutes == Integer.MAX_VALUE) {
                            SyncManager.saveWallpaper(PhoneList.SELECTED, 1, "", "");
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            String startStamp = String.format("%04d%02d%02d%02d%02d%02d",
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH) + 1,
                                    calendar.get(Calendar.DATE),
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE),
                                    calendar.get(Calendar.SECOND));

                            // Calendar.add carries into hours and days, e.g. 23:50 plus 30 minutes
                            // gives 00:20 on the next date.
                            calendar.add(Calendar.MINUTE, minutes);

                            String endStamp = String.format("%04d%02d%02d%02d%02d%02d",
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH) + 1,
                                    calendar.get(Calendar.DATE),
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE),
                                    calendar.get(Calendar.SECOND));

                            // The local stamps are parsed in the device zone and formatted in UTC,
                            // e.g. 10:30 local in a zone one hour ahead of UTC is stored with time
                            // part 093000. A parse failure keeps the current time for that stamp.
                            SimpleDateFormat toUtc = new SimpleDateFormat("yyyyMMddHHmmss");
                            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date startDate = new Date();
                            Date endDate = new Date();

                            try {
                                startDate = parser.parse(startStamp);
                                endDate = parser.parse(endStamp);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            toUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String startUtc = toUtc.format(startDate);
                            String endUtc = toUtc.format(endDate);

                            SyncManager.saveWallpaper(PhoneList.SELECTED, 0, startUtc, endUtc);
                        }
                    } catch (Exception exc) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Works only with edit rights. It redraws all 168 cells and clears their selection, the info
     * area and the day-view hours. Called at the end of setup and after a successful save or
     * delete.
     */
    public void refreshCells() {
        try {
            if(canEdit) {
                for (int hour = 0; hour < 24; hour++) {
                    for (int day = 0; day < 7; day++) {
                        cellGrid.getAdapter(day, hour).notifyDataSetChanged();
                        PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellGrid.getListView(day, hour).getTag();
                        cellData.setSelected(false);
                    }
                }

                scheduleTable.invalidate();
                showCellInfo(null);
                invalidateOptionsMenu();
                clearSelection();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Redraws every cell but keeps the selection; used when the editor is cancelled.
     */
    private void notifyAllCells() {
        try {
            for (int hour = 0; hour < 24; hour++) {
                for (int day = 0; day < 7; day++) {
                    cellGrid.getAdapter(day, hour).notifyDataSetChanged();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks to confirm deleting the selected cells; Yes sends their keys to PlannerSync.deleteKeys
     * with saveCallback, which clears the selection on success.
     */
    private void showDeleteDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_nuevoregistro);
            TextView title = (TextView) dialog.findViewById(R.id.txtTitulo);
            title.setText(R.string.borrarSelecc);
            TextView msg = (TextView) dialog.findViewById(R.id.txtMsg);
            msg.setVisibility(View.GONE);
            EditText txtNuevoReg = (EditText) dialog.findViewById(R.id.nuevoRegistro);
            txtNuevoReg.setVisibility(View.GONE);
            Button btnOK = (Button) dialog.findViewById(R.id.btnOk);
            ButtonLabels.setYesButton(this,btnOK);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keys are collected when Yes is pressed, so they match the selection at that
                    // moment.
                    final ArrayList<String> selectedKeys = collectSelectedIds();
                    if (selectedKeys.size() > 0) {
                        SyncUtils.runIfOnline(PlannerActivity.this, new LoginCallback() {
                            @Override
                            public boolean isSkipped() {
                                return false;
                            }

                            @Override
                            public void execute() {
                                try {
                                    loadingHelper.show();
                                    PlannerSync.deleteKeys(PhoneList.SELECTED, selectedKeys, saveCallback);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    // The dialog closes whether or not there was anything to delete.
                    dialog.dismiss();
                }
            });

            Button btnCancelDeleteDialog = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonLabels.setNoButton(this,btnCancelDeleteDialog);
            btnCancelDeleteDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Three PlannerSync keys per selected cell, so two selected cells give six keys. If a lookup
     * throws, the keys gathered so far are returned.
     */
    private ArrayList<String> collectSelectedIds() {
        ArrayList<String> result = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            for (int hour = 0; hour < 24; hour++) {
                try {
                    if (cellGrid.isCellSelected(day, hour)) {
                        String lineItemKey = PlannerSync.lineItemKey(day, hour);
                        String mealKey = PlannerSync.mealKey(day, hour);
                        String slotKey = PlannerSync.slotKey(day, hour);
                        result.add(lineItemKey);
                        result.add(mealKey);
                        result.add(slotKey);
                    }
                } catch (Exception ignored) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Keeps only one editor open: any previous one is dismissed before the new one is shown. If
     * creation fails, the field is left null.
     */
    public void openEditor(ArrayList<PlannerData> items) {
        try {
            if (editDialog != null) {
                editDialog.dismiss();
                editDialog = null;
            }
            editDialog = new SchedulerDialog(this, items, cellGrid, confirmListener);
            editDialog.show();
        } catch (Exception e) {
            editDialog = null;
        }
    }

    private NoopListener noopListener = new NoopListener() {
    };

    /**
     * Callback for PlannerSync saves and deletes.
     */
    private TaskCallback saveCallback = new TaskCallback() {
        @Override
        public void onSuccess() {
            // Moves to the UI thread before refreshCells touches views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        editDialog = null;
                    } catch (Exception e) {
                    }
                    try {
                        refreshCells();
                    } catch (Exception e) {
                    }
                }
            });
        }

        // On failure the selection and grid stay as they were, so the user can try again.
        @Override
        public void onFailure() {
            try {
                editDialog = null;
            } catch (Exception e) {
            }
        }
    };
    /**
     * Receives the editor's outcome: true leads to the delete dialog and false saves the edits.
     * Both paths run only through SyncUtils.runIfOnline.
     */
    private CancelListener confirmListener = new CancelListener() {
        @Override
        public void onResult(final boolean result) {
            SyncUtils.runIfOnline(PlannerActivity.this, new LoginCallback() {
                @Override
                public boolean isSkipped() {
                    // As written, it clears the editor reference and the selection each time it is
                    // called, then returns false.
                    try {
                        editDialog = null;
                    } catch (Exception e) {
                    }
                    try {
                        refreshCells();
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void execute() {
                    try {
                        if (result) {
                            showDeleteDialog();
                        } else {
                            // Launcher version 0 uses _ as the key delimiter; any other version
                            // uses @.
                            int version = SettingsStore.getInstance(PlannerActivity.this).getLauncherVersionVv(PhoneList.SELECTED);
                            String delimiter = version == 0 ? "_" : "@";
                            Map<String, Object> target = new HashMap<>();

                            for (int day = 0; day < 7; day++) {
                                for (int hour = 0; hour < 24; hour++) {
                                    // persistState adds the editor's values for each selected cell
                                    // into target; nothing is pushed when none were added.
                                    if (cellGrid.isCellSelected(day, hour)) {
                                        editDialog.persistState(day, hour, target, delimiter);
                                    }
                                }
                            }

                            if (target.size() > 0) {
                                loadingHelper.show();
                                PlannerSync.pushValues(PhoneList.SELECTED, target, saveCallback);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        // A cancelled edit redraws the cells and keeps the selection for another try.
        @Override
        public void onCanceled() {
            try {
                notifyAllCells();
            } catch (Exception e) {
            }
            editDialog = null;
        }
    };

    /**
     * Marks the screen resumed for syncCallback, shows the wait dialog when offline, refreshes the
     * activation state once and starts listening to session changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed = true;
            UiHelper.onActivityResumed(this);
            if (!NetworkReceiver.isOnline(this)) {
                pollingHelper.show();
            }
            try {
                handler.post(refreshTask);
            } catch (Exception e) {
            }
            sessionManager.addListener(syncCallback);
        } catch (Exception e) {
        }
    }

    /**
     * Undoes onResume and stops the countdown. Each step is wrapped on its own so one failure does
     * not skip the rest; both dialogs are dismissed and their references dropped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            handler.removeCallbacks(refreshTask);
        } catch (Exception e) {
        }
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (editDialog != null)
                editDialog.dismiss();
            editDialog = null;
        } catch (Exception e) {
        }
        try {
            if (dialog != null)
                dialog.dismiss();
            dialog = null;
        } catch (Exception e) {
        }
        try {
            resumed = false;
            pollingHelper.dismiss(true);
            sessionManager.removeListener(syncCallback);
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the activation state; posted once from onResume.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateActivationState();
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    };

    /**
     * Session listener added in onResume and removed in onPause.
     */
    SyncCallback syncCallback = new SyncCallback() {
        @Override
        public void onChanged(boolean isPending) {
            try {
                if (pollingHelper == null || resumed == false)
                    return;

                // isPending false shows the wait dialog and true dismisses it.
                if (isPending == false) {
                    pollingHelper.show();
                } else {
                    pollingHelper.dismiss(true);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCompleted() {
            try {
                if (sessionManager != null) {
                    // restartAtLauncher runs before the task is finished and removed.
                    sessionManager.restartAtLauncher();
                    finishAndRemoveTask();
                }
            } catch (Exception e) {
            }
        }

        // Registers the three listeners again, with false where onCreate passed true. It also
        // reloads the app data, shows the latest cached notification and reloads the grid on the
        // UI thread.
        @Override
        public void onFailed() {
            try {
                updateHeader();

                PlannerSync.register(PlannerActivity.this, PhoneList.SELECTED, false, planListener);
                FirebaseSync.subscribe(PlannerActivity.this, PhoneList.SELECTED, false, scheduleListener);
                scheduleHelper = new AppListStore(PlannerActivity.this, PhoneList.SELECTED);
                SyncManager.register(PlannerActivity.this, PhoneList.SELECTED, false, modeListener);

                NotificationCache cache = new NotificationCache(PlannerActivity.this,PhoneList.SELECTED);
                cache.showLatest(PlannerActivity.this);

                PlannerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadPlannerData();
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    };

    /**
     * Unregisters the three listeners and closes the loading indicator; each step has its own try
     * so one failure does not skip the others.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            PlannerSync.unregister(planListener);
        } catch (Exception e) {
        }
        try {
            FirebaseSync.unsubscribe(scheduleListener);
        } catch (Exception e) {
        }
        try {
            SyncManager.unregister(modeListener);
        } catch (Exception e) {
        }
        try {
            loadingHelper.dismiss(true);
        } catch (Exception e) {
        }
    }

    /**
     * BackListener entry point; goes through finish for the slide transition.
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

    /**
     * A checked activate item leads to the duration dialog, and an unchecked one saves state 0
     * with empty stamps. The activate case then falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.mnuAdd:
                    showSelectedEditor();
                    return true;

                case R.id.mnuDelete:
                    showDeleteDialog();
                    return true;

                case R.id.mnuActivate:
                    int newState = item.isChecked() ? 1 : 0;
                    if (newState == 1) {
                        showDurationDialog();
                    } else {
                        SyncManager.saveWallpaper(PhoneList.SELECTED, newState, "", "");
                    }
                    break;
            }
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    public MenuItem getDeleteMenuItem() {
        return deleteMenuItem;
    }

    /**
     * Toolbar actions: the info button shows HelpDialog 4 when shouldShow allows, and the help
     * button shows the help_planner pages.
     */
    UiHelper.ToolbarListener toolbarListener = new UiHelper.ToolbarListener() {
        @Override
        public void onInfoClick() {
            try {
                HelpDialog dialog = new HelpDialog(PlannerActivity.this, 4);
                if (dialog.shouldShow())
                    dialog.show();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onHelpClick() {
            try {
                UiHelper.showHelp(PlannerActivity.this, 64, R.array.help_planner, new HighlightLayout.HighlightListener() {
                });
            } catch (Exception ignored) {
            }
        }
    };

    public MenuItem getAddMenuItem() {
        return addMenuItem;
    }

    public void setAddMenuItem(MenuItem addMenuItem) {
        this.addMenuItem = addMenuItem;
    }

    public void setDeleteMenuItem(MenuItem deleteMenuItem) {
        this.deleteMenuItem = deleteMenuItem;
    }

    /**
     * The view's tag goes through toDayOfWeek, so tag n in 1..6 selects day n + 1 and tag 7
     * selects day 1.
     */
    public void activarDay(View view) {
        try {
            int day = toDayOfWeek(Integer.parseInt((String) view.getTag()));

            selectDay(day);
            buildDayGrid(day);

            invalidateOptionsMenu();
        } catch (Exception e) {
        }
    }

    /**
     * Picks all 24 hours when none are picked, and unpicks all when any are, then redraws the day
     * view and controls.
     */
    public void activarDayAll(View view) {
        try {
            boolean anySelected = hasSelectedHours();
            for (int i = 0; i < 24; i++)
                selectedHours[i] = !anySelected;

            buildDayGrid(selectedDay);
            updateMenuState();
        } catch (Exception e) {
        }
    }

    /**
     * The tag is a day column 0..6 inside every hour row. If any cell of that column is selected
     * the whole column is cleared; if none is, all 24 are selected.
     */
    public void activarTodoDia(View view) {
        try {
            if (canEdit) {
                int i = Integer.parseInt((String) view.getTag());
                int j = 0;
                boolean allSelected = true;

                for (j = 0; j < cellRows.size(); j++) {
                    PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellRows.get(j).get(i).getTag();
                    if (cellData.isSelected()) {
                        allSelected = false;
                        break;
                    }
                }

                for (j = 0; j < cellRows.size(); j++) {
                    PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellRows.get(j).get(i).getTag();
                    cellData.setSelected(allSelected);
                }
                invalidateOptionsMenu();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts selected cells across the week; allSelected turns true once the count reaches
     * cellRows.size(), which is 24. With 24 or more selected every cell is cleared, and with fewer
     * every cell is selected.
     */
    public void activarTodoTodo(View view) {
        try {
            if (canEdit) {
                int i = 0, j = 0, currentCount = 0;
                boolean allSelected = false;
                for (i = 0; i < cellRows.size(); i++) {
                    for (j = 0; j < cellRows.get(i).size(); j++) {
                        PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellRows.get(i).get(j).getTag();
                        if (cellData.isSelected()) currentCount++;
                        if (currentCount == cellRows.size()) {
                            allSelected = true;
                        }
                    }
                }
                for (i = 0; i < cellRows.size(); i++) {
                    for (j = 0; j < cellRows.get(i).size(); j++) {
                        PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellRows.get(i).get(j).getTag();
                        cellData.setSelected(!allSelected);
                    }
                }
                invalidateOptionsMenu();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the week selection when editing is allowed or force is set; loadPlannerData passes
     * force when editing is not allowed. Always clears the day-view hours and the info area.
     */
    public void resetAllCells(boolean force) {
        try {
            if (canEdit || force) {
                for (int i = 0; i < cellRows.size(); i++) {
                    for (int j = 0; j < cellRows.get(i).size(); j++) {
                        PlannerGrid.PlannerCell cellData = (PlannerGrid.PlannerCell) cellRows.get(i).get(j).getTag();
                        cellData.setSelected(false);
                    }
                }
                invalidateOptionsMenu();
            }
            clearSelection();
            showCellInfo(null);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the label and icon of a cell, built with scheduleHelper; null clears both.
     */
    private void showCellInfo(PlannerGrid.PlannerCell cellData) {
        try {
            String info = "";
            Drawable drawable = null;
            if (cellData != null) {
                info = cellData.getLabelText(this, scheduleHelper);
                drawable = cellData.getIconDrawable(this, scheduleHelper);
            }

            if (messageText != null) {
                messageText.setText(info);
            }

            if (messageImage != null) {
                messageImage.setImageDrawable(drawable);
            }

        } catch (Exception e) {
        }
    }

}
