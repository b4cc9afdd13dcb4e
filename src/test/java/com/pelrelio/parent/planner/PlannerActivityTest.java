package com.pelrelio.parent.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.idle;
import static testutil.SyncState.set;
import static testutil.SyncState.map;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import testutil.LinkedParent;
import testutil.MainMenu;

/** The weekly planner's jobs (planner-apps.md P1-P16), opened as the main menu's planner row opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlannerActivityTest {
    private static final String S = LinkedParent.SERIAL;
    private Context app;
    private ActivityController<PlannerActivity> controller;
    private PlannerActivity act;


    @Before
    public void setUp() {
        app = LinkedParent.reset();
        set("ap/" + S + "/com_example_game", map("de", "Game", "pn", "com.example.game", "st", "1", "mu", "4", "la", "1", "sc", true));
        set("ap/" + S + "/com_example_chat", map("de", "Chat", "pn", "com.example.chat", "st", "1", "mu", "8", "la", "1", "sc", true));
        // The child's week: Monday 8:00 study, Tuesday 10:00 games + social, Wednesday 20:00 two apps.
        set("sc/" + S, map("li_0_08", "2", "mu_1_10", "3_7", "ap_2_20", "com.example.game@com.example.chat", "delimiter", "@"));
        controller = MainMenu.start(1, "Horario semanal", PlannerActivity.class); // an admin parent's menu row
        act = controller.get();
        set("de/" + S + "/vv", 2); // the child's launcher version
    }

    @After
    public void tearDown() {
        MainMenu.close();
    }

    private ListView cell(int day, int hour) {
        TableRow row = (TableRow) ((TableLayout) act.findViewById(R.id.tLayout)).getChildAt(hour);
        return (ListView) row.getChildAt(day + 1);
    }

    private String shown(int day, int hour) {
        ListView lv = cell(day, hour);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            b.append(i == 0 ? "" : "|").append(((TextView) v.findViewById(R.id.txtOpc2)).getText());
        }
        return b.toString();
    }

    private boolean selected(int day, int hour) {
        return ((PlannerGrid.PlannerCell) cell(day, hour).getTag()).isSelected();
    }

    private void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void menu(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    @Test // P1: the child's saved week is drawn in the grid
    public void opensWithTheSavedWeek() {
        assertEquals("A estudiar", shown(0, 8));
        assertEquals("Juegos|Redes sociales", shown(1, 10));
        assertEquals("Game|Chat", shown(2, 20));
        assertEquals("", shown(3, 8));
    }

    @Test // P2: a touch selects a cell, shows what it holds and offers delete, and the menu settles
    public void touchSelectsACell() {
        touch(cell(0, 8));
        assertTrue(selected(0, 8));
        assertEquals("A estudiar", ((TextView) act.findViewById(R.id.msgDescription)).getText().toString());
        MenuItem delete = act.getDeleteMenuItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(delete, act.getDeleteMenuItem());
        assertTrue(delete.isVisible());
        touch(cell(0, 8));
        assertFalse(selected(0, 8));
    }

    @Test // P3, P4, P5: an hour row, a day column, everything
    public void selectsRowsColumnsAndAll() {
        ((TableRow) ((TableLayout) act.findViewById(R.id.tLayout)).getChildAt(9)).getChildAt(0).performClick();
        for (int d = 0; d < 7; d++) assertTrue(selected(d, 9));
        assertFalse(selected(0, 10));
        act.findViewById(R.id.txtJue).performClick(); // a column with a selected cell is cleared
        assertFalse(selected(3, 9));
        assertTrue(selected(2, 9));
        act.findViewById(R.id.txtJue).performClick();
        for (int h = 0; h < 24; h++) assertTrue(selected(3, h));
        assertFalse(selected(4, 0));
        View all = ((TableRow) ((TableLayout) act.findViewById(R.id.tablescheduler)).getChildAt(0)).getChildAt(0);
        all.performClick(); // 30 cells selected: all are cleared
        assertFalse(selected(3, 0));
        all.performClick();
        for (int h = 0; h < 24; h++) for (int d = 0; d < 7; d++) assertTrue(selected(d, h));
    }

    private Dialog openEditorOn(int day, int hour) {
        touch(cell(day, hour));
        act.findViewById(R.id.btn_item_float_add).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void pick(Dialog d, int gridId, int pos) {
        AdapterView<?> grid = d.findViewById(gridId);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        idle();
    }

    @Test // P7, P8, P9: the editor's three tabs, then save writes sc/<child> and notice 8, and the grid shows it
    public void editorSavesTheSelection() {
        Dialog d = openEditorOn(3, 7);
        pick(d, R.id.listaAcc, 0);
        pick(d, R.id.listaMain, 0); // mode tile: off -> full
        ((com.google.android.material.tabs.TabLayout) d.findViewById(R.id.tabsPlannerDialog)).getTabAt(2).select();
        AdapterView<?> apps = d.findViewById(R.id.listaAppsPlanner);
        assertEquals(2, apps.getAdapter().getCount());
        pick(d, R.id.listaAppsPlanner, "Game".equals(((com.pelrelio.parent.apps.AppItem) apps.getAdapter().getItem(0)).getName()) ? 0 : 1);
        d.findViewById(R.id.btnOk).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals("0", get("sc/" + S + "/li_3_07"));
        assertEquals("8", get("sc/" + S + "/mu_3_07"));
        assertEquals("com.example.game", get("sc/" + S + "/ap_3_07"));
        assertEquals("@", get("sc/" + S + "/delimiter"));
        assertEquals(8L, ((Map<?, ?>) ((Map<?, ?>) get("nt/" + S)).values().iterator().next()).get("ac"));
        assertEquals("A comer|Modo completo|Game", shown(3, 7));
        assertFalse(selected(3, 7));
    }

    @Test // P10: cancel writes nothing
    public void editorCancelWritesNothing() {
        Dialog d = openEditorOn(3, 7);
        pick(d, R.id.listaAcc, 1);
        d.findViewById(R.id.btnCancel).performClick();
        idle();
        assertFalse(d.isShowing());
        assertNull(get("sc/" + S + "/li_3_07"));
        assertNull(get("nt/" + S));
        assertEquals("", shown(3, 7));
    }

    @Test // P11: delete the selected cells' schedule after confirming
    public void deletesTheSelection() {
        touch(cell(0, 8));
        menu(R.id.mnuDelete);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnOk).performClick();
        idle();
        assertNull(get("sc/" + S + "/li_0_08"));
        assertEquals("3_7", get("sc/" + S + "/mu_1_10"));
        assertNotNull(get("nt/" + S));
        assertEquals("", shown(0, 8));
    }

    @Test // P12, P13: pause for 30 minutes (stamps in UTC), the countdown banner runs; resume clears it
    public void pausesAndResumes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            menu(R.id.mnuActivate);
            Dialog d = ShadowDialog.getLatestDialog();
            ListView list = d.findViewById(R.id.listaOpc);
            assertEquals(4, list.getAdapter().getCount());
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // 30 min
            d.findViewById(R.id.btnOk).performClick();
            idle();
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long start = utc.parse((String) get("co/" + S + "/g1")).getTime();
            long end = utc.parse((String) get("co/" + S + "/g2")).getTime();
            assertEquals(0L, get("co/" + S + "/gs"));
            assertEquals(30 * 60000L, end - start);
            assertTrue(Math.abs(System.currentTimeMillis() - start) < 5000);
            assertEquals(View.VISIBLE, act.findViewById(R.id.layNotification).getVisibility());
            assertTrue(((TextView) act.findViewById(R.id.rightNotification)).getText().toString().matches("(29|30):\\d\\d"));
            assertFalse(PlannerActivity.isPlannerExpired(app));

            menu(R.id.mnuActivate); // paused: the tap resumes
            assertEquals("", get("co/" + S + "/g2"));
            assertEquals(View.GONE, act.findViewById(R.id.layNotification).getVisibility());
            assertTrue(PlannerActivity.isPlannerExpired(app));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test // P14: the title opens the planner's information, the help button the tour
    public void infoAndHelp() {
        act.findViewById(R.id.bar_top_title).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.help_info4), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        act.findViewById(R.id.bar_top_help).performClick();
        idle();
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof app.ui.HighlightLayout);
    }

    @Test // P15: changes written by the child's side reach the grid and an open editor's app list
    public void childChangesReachTheScreen() {
        Dialog d = openEditorOn(3, 7);
        set("sc/" + S + "/li_5_12", "1");
        assertEquals("A dormir", shown(5, 12));
        set("ap/" + S + "/com_example_maps", map("de", "Maps", "pn", "com.example.maps", "st", "1", "mu", "0", "la", "1", "sc", true));
        assertEquals(3, ((AdapterView<?>) d.findViewById(R.id.listaAppsPlanner)).getAdapter().getCount());
    }

    @Test // P16: offline on resume shows the wait dialog
    public void offlineShowsTheWaitDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
    }
}
