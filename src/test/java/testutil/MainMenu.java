package testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelrelio.genio.R;
import com.pelrelio.parent.Main2Activity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main menu for tests that start where the user does: open(roleBits) signs in the linked parent
 * of LinkedParent (phone LinkedParent.SERIAL selected, role bits on it, 1 = admin) and shows the
 * menu; rows() gives the row titles as shown; tapRow(title) taps a row and returns the Intent it
 * started (build that activity with Robolectric.buildActivity(cls, intent)). start(roleBits, title, cls)
 * does all three, pauses the menu and starts the screen from that Intent; close() ends both.
 */
public final class MainMenu {
    private static final List<ActivityController<?>> started = new ArrayList<>();
    private static ActivityController<Main2Activity> current;   // the menu of screen()

    private MainMenu() {
    }

    public static ActivityController<Main2Activity> open(int roleBits) {
        LinkedParent.signIn(roleBits);
        ActivityController<Main2Activity> menu = Robolectric.buildActivity(Main2Activity.class).setup();
        idle(1);
        return menu;
    }

    public static void idle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static List<String> rows(Main2Activity menu) {
        ListView list = menu.findViewById(R.id.listaMenu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtOpc2)).getText().toString());
        }
        return titles;
    }

    public static Intent tapRow(Main2Activity menu, String title) {
        ListView list = menu.findViewById(R.id.listaMenu);
        int row = rows(menu).indexOf(title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle(1);
        return shadowOf(menu).getNextStartedActivity();
    }

    public static <T extends Activity> ActivityController<T> start(int roleBits, String title, Class<T> cls) {
        ActivityController<Main2Activity> menu = open(roleBits);
        Intent intent = tapRow(menu.get(), title);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        started.add(menu.pause());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        started.add(screen);
        return screen;
    }

    public static void close() {
        for (ActivityController<?> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        started.clear();
    }

    /** A test class's @Rule: LinkedParent.reset() before each test, close() after. */
    public static ExternalResource session() {
        return new ExternalResource() {
            protected void before() {
                LinkedParent.reset();
            }

            protected void after() {
                close();
                current = null;
            }
        };
    }

    /**
     * The test's main menu (open(roleBits) the first time, else back in front) is pulled down, which
     * reads the phone's apps again (the internet filter's row needs the browser there); then the row
     * is tapped and its screen started over the paused menu.
     */
    public static <T extends Activity> T screen(int roleBits, String title, Class<T> type) {
        if (current == null) started.add(current = open(roleBits));
        else current.resume();
        current.get().onRefresh();
        SyncState.idle();
        Intent intent = tapRow(current.get(), title);
        current.pause();
        return start(type, intent);
    }

    /** The screen `from` last started, running. */
    public static <T extends Activity> T next(Activity from, Class<? extends T> type) {
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    /** Starts the screen with the Intent its caller sent. */
    public static <T extends Activity> T start(Class<? extends T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        SyncState.idle();
        return c.get();
    }

    /** The menu of the screen's Toolbar, the bar the user sees, as it stands after a redraw. */
    public static Menu bar(Activity screen) {
        screen.invalidateOptionsMenu();
        SyncState.idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        return toolbar.getMenu();
    }

    /** Taps item id of that bar, which must show it. */
    public static void tapBar(Activity screen, int id) {
        Menu menu = bar(screen);
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        SyncState.idle();
    }
}
