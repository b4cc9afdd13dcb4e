package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.Main2Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main menu for tests that start where the user does: open(roleBits) signs in the linked parent
 * of LinkedParent (phone LinkedParent.SERIAL selected, role bits on it, 1 = admin) and shows the
 * menu; rows() gives the row titles as shown; tapRow(title) taps a row and returns the Intent it
 * started (build that activity with Robolectric.buildActivity(cls, intent)).
 */
public final class MainMenu {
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
}
