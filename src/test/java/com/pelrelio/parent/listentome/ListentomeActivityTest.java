package com.pelrelio.parent.listentome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.set;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.modeofuse.ModeOfUseActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.common.AppUtils;
import app.common.SettingsStore;
import app.sync.AuthManager;
import testutil.LinkedParent;
import testutil.MainMenu;

/** Listen to me (advanced.md G1-G6), opened as the main menu's "listen to me" row opens it. */
@RunWith(RobolectricTestRunner.class)
public class ListentomeActivityTest {
    static final String S = LinkedParent.SERIAL;
    private final TimeZone zone = TimeZone.getDefault();
    private Context app;
    private ActivityController<ListentomeActivity> controller;
    private ListentomeActivity act;

    @Before
    public void setUp() {
        app = LinkedParent.reset();
    }

    @After
    public void tearDown() {
        MainMenu.close();
        TimeZone.setDefault(zone);
    }

    static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long minutes(String from, String to) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return (f.parse(to).getTime() - f.parse(from).getTime()) / 60000;
    }

    /** The child's phone holds the prompt "code" from a minute ago until "left" ms from now. */
    private void window(int code, long left) {
        Map<String, Object> li = new HashMap<>();
        long now = System.currentTimeMillis();
        li.put("in", utc(now - 60000));
        li.put("fi", utc(now + left));
        li.put("va", code);
        set("li/" + S, li);
    }

    private void open() {
        controller = MainMenu.start(1, "Escúchame", ListentomeActivity.class); // an admin parent's menu row
        act = controller.get();
        ModeOfUseActivityTest.idle();
    }

    private View tile(int gridId, int pos) {
        return tile((GridView) act.findViewById(gridId), pos);
    }

    /** The grid's tile at pos, scrolled into view as the user would. */
    private static View tile(GridView grid, int pos) {
        grid.setSelection(pos);
        ModeOfUseActivityTest.idle();
        return grid.getChildAt(pos - grid.getFirstVisiblePosition());
    }

    private void tap(AdapterView<?> list, int pos) {
        View v = list instanceof GridView ? tile((GridView) list, pos) : list.getAdapter().getView(pos, null, list);
        list.performItemClick(v, pos, pos);
        ModeOfUseActivityTest.idle();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private String saved(String k) {
        return String.valueOf(get("li/" + S + "/" + k));
    }

    private int notices(long code) {
        int n = 0;
        Object all = get("nt/" + S);
        if (all != null) for (Object e : ((Map<?, ?>) all).values()) if (Long.valueOf(code).equals(((Map<?, ?>) e).get("ac"))) n++;
        return n;
    }

    @Test // G1: the prompt the child's phone holds is selected and counts down
    public void showsTheCurrentPromptWithItsCountdown() {
        window(4, 20 * 60000);
        open();
        assertTrue(tile(R.id.listaOpc, 1).isActivated());
        assertFalse(tile(R.id.listaOpc, 0).isActivated());
        assertEquals(View.VISIBLE, act.findViewById(R.id.layNotification).getVisibility());
        assertEquals(act.getString(R.string.quedanXmin), text(R.id.leftNotification));
        assertTrue(text(R.id.rightNotification), text(R.id.rightNotification).matches("19:5\\d|20:00"));
    }

    @Test // G1 branch: a countdown that crosses a month end (Calendar's months are 0-based)
    public void countdownAcrossAMonthEnd() {
        // Local time is moved (a zone offset under 25 days) to 23:50 on the last day of the nearest
        // month that is followed by a month of another length.
        long now = System.currentTimeMillis(), best = Long.MAX_VALUE;
        LocalDate d = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate().withDayOfMonth(1).minusMonths(2);
        for (int i = 0; i < 4; i++, d = d.plusMonths(1)) {
            if (d.lengthOfMonth() == d.plusMonths(1).lengthOfMonth()) continue;
            long shift = d.withDayOfMonth(d.lengthOfMonth()).atTime(23, 50).toInstant(ZoneOffset.UTC).toEpochMilli() - now;
            if (Math.abs(shift) < Math.abs(best)) best = shift;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, best)), "MonthEnd"));
        window(4, 20 * 60000);
        open();
        assertTrue(tile(R.id.listaOpc, 1).isActivated());
        assertTrue(text(R.id.rightNotification), text(R.id.rightNotification).matches("19:5\\d|20:00"));
    }

    @Test // G1 branch: while the planner holds a listen-to-me slot now, everything is disabled
    public void plannerSlotDisablesThePrompts() {
        window(4, 20 * 60000);
        Map<String, Object> sc = new HashMap<>();
        sc.put(String.format("li_%d_%02d", ListentomeActivity.getDayOfWeekIndex(), ListentomeActivity.getCurrentHour()), "2");
        sc.put("delimiter", "@");
        set("sc/" + S, sc);
        open();
        assertEquals(act.getString(R.string.scheduleractive), text(R.id.leftNotification));
        assertEquals(View.GONE, act.findViewById(R.id.rightNotification).getVisibility());
        assertFalse(tile(R.id.listaOpc, 1).isActivated());
        assertFalse(tile(R.id.listaOpc, 0).isEnabled());
        assertFalse(tile(R.id.listaAcc, 0).isEnabled());
    }

    @Test // G2: a prompt for 10, 30, 60 minutes or no limit writes li/<child> and publishes notice 1
    public void sendsPromptsForEachDuration() throws Exception {
        open();
        int[] positions = {1, 4, 6, 9}, codes = {4, 7, 9, 1};
        for (int i = 0; i < 4; i++) {
            tap((GridView) act.findViewById(R.id.listaOpc), positions[i]);
            Dialog d = ShadowDialog.getLatestDialog();
            if (positions[i] == 4) { // "vámonos" shows its own icon
                int shown = ((GradientDrawable) ((ImageView) d.findViewById(R.id.imgListenPreview)).getDrawable()).getColor().getDefaultColor();
                assertEquals(((GradientDrawable) app.getDrawable(R.drawable.vamonos)).getColor().getDefaultColor(), shown);
            }
            tap(d.findViewById(R.id.listaOpc), i);
            d.findViewById(R.id.btnOk).performClick();
            ModeOfUseActivityTest.idle();
            assertEquals(String.valueOf(codes[i]), saved("va"));
            assertEquals(AppUtils.lockoutSteps[i], minutes(saved("in"), saved("fi")));
            assertTrue(tile(R.id.listaOpc, positions[i]).isActivated());
        }
        assertEquals(4, notices(1));
    }

    @Test // G3: power off and restart, each after a confirmation, hold for 60 seconds
    public void powerOffAndRestart() throws Exception {
        open();
        for (int i = 0; i < 2; i++) {
            tap((GridView) act.findViewById(R.id.listaAcc), i);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
            ModeOfUseActivityTest.idle();
            assertEquals(String.valueOf(11 + i), saved("va"));
            assertEquals(1, minutes(saved("in"), saved("fi")));
        }
    }

    @Test // G4: tapping the active prompt cancels it: code 0 for the default 30 minutes, notice 2
    public void tappingTheActivePromptCancelsIt() throws Exception {
        window(4, 20 * 60000);
        open();
        tap((GridView) act.findViewById(R.id.listaOpc), 1);
        assertEquals("0", saved("va"));
        assertEquals(30, minutes(saved("in"), saved("fi")));
        assertEquals(1, notices(2));
        assertFalse(tile(R.id.listaOpc, 1).isActivated());
    }

    @Test // G5: the child's phone's changes reach the open screen; closing it ends the subscription
    public void followsTheChildsWindowWhileOpen() {
        open();
        window(7, 20 * 60000);
        ModeOfUseActivityTest.idle();
        assertTrue(tile(R.id.listaOpc, 4).isActivated());
        controller.pause().stop().destroy();
        window(3, 20 * 60000);
        assertEquals(7, SettingsStore.getInstance(app).getEscuchaVal(S));
    }

    @Test // G6: the menu shows the default length; a closed session closes the screen
    public void menuTimeAndSessionEnd() {
        open();
        assertEquals("30min", act.getTimeItem().getTitle().toString());
        AuthManager.signOut();
        ModeOfUseActivityTest.idle();
        assertTrue(act.isFinishing());
        assertEquals("com.pelrelio.parent.register.SplashPhoneKid",
                shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());
    }
}
