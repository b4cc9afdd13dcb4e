package com.pelrelio.parent.advanced;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelrelio.parent.Main2Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;

import app.sync.AuthManager;
import app.sync.PhoneList;
import testutil.LinkedParent;
import testutil.MainMenu;
import testutil.SyncState;

/**
 * The advanced screens as a user reaches them: the main menu of LinkedParent's signed-in parent (PIN
 * 1234), with a child phone of its own serial (the sync registries keep static state) linked with the
 * given role bits and selected; menu() taps the main menu's advanced row.
 */
public final class AdvancedFlow {
    private static int serial;
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();
    private static ActivityController<Main2Activity> mainController;
    public static Main2Activity main;
    public static String uid;
    public static String child;

    public static Context setUp(int role) {
        tearDown();
        Context app = LinkedParent.reset();
        mainController = MainMenu.open(role);
        main = mainController.get();
        uid = AuthManager.getUserEmail();
        child = "AV" + (++serial);
        SyncState.set("de/" + child, map("na", "Leo", "uid", "room" + child, "ln", 0));
        SyncState.set("dp/" + uid + "/de/" + child, role);
        settle();
        new PhoneList(app).selectDevice(child);
        settle();
        return app;
    }

    /** Closes every screen the last test opened, so none of them keeps listening in the next one. */
    public static void tearDown() {
        if (mainController != null) controllers.put(main, mainController);
        mainController = null;
        for (ActivityController<?> c : controllers.values()) {
            try {
                c.pause();
            } catch (Exception e) {
            }
            try {
                c.stop().destroy();
            } catch (Exception e) {
            }
        }
        controllers.clear();
    }


    /** Runs the main looper and the session's worker for a few seconds of clock. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            for (Looper l : ShadowLooper.getAllLoopers())
                if (l.getThread().getName().equals("ServiceManager") && l.getThread().isAlive()) shadowOf(l).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    /** The advanced menu, as the main menu's advanced row opens it. */
    public static MenuAdvancedActivity menu(Context app) {
        Intent intent = MainMenu.tapRow(main, "Ajustes avanzados");
        mainController.pause();
        return start(MenuAdvancedActivity.class, intent);
    }

    /** Taps the row showing text in the screen's list. */
    public static void tap(Activity a, int listId, String text) {
        ListView list = a.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(com.pelrelio.genio.R.id.txtOpc2)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The screen the last tap started, running. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.put(c.get(), c);
        settle();
        return c.get();
    }

    /** The screen is left and destroyed. */
    public static void close(Activity a) {
        controllers.get(a).pause().stop().destroy();
        settle();
    }

    /** The screen goes to the background (onPause), then comes back when back is true. */
    public static void pause(Activity a, boolean back) {
        ActivityController<?> c = controllers.get(a);
        c.pause();
        if (back) c.resume();
        settle();
    }

    /** Picks the toolbar menu's item, as the screen built it. */
    public static void menuItem(Activity a, int id) {
        android.view.Menu menu = new android.widget.PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(id));
        settle();
    }

    /** Gives the field focus, types text, then moves the focus away (the screens save on focus loss). */
    public static void type(EditText field, String text, boolean leave) {
        field.requestFocus();
        field.setText(text);
        if (leave) field.clearFocus();
        settle();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the PIN dialog on top and presses OK. */
    public static void pin(String pin) {
        AlertDialog d = (AlertDialog) dialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(pin);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    public static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        settle();
    }

    /** Presses Yes (or OK) on the AlertDialog on top. */
    public static void yes() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
