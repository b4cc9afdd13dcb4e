package com.pelrelio.parent.geo;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelrelio.genio.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import testutil.LinkedParent;
import testutil.MainMenu;
import testutil.SyncState;

/**
 * The geo tests' start: the geo menu as the main menu's geo row opens it for LinkedParent's
 * signed-in parent, whose child's phone (S) has written its data. Each test class has
 * MainMenu.session() as its @Rule.
 */
final class Geo {
    static final String S = LinkedParent.SERIAL;

    private Geo() {
    }

    /** A location key (yyyyMMddHHmmss UTC) of daysAgo days back. */
    static String key(double daysAgo) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() - (long) (daysAgo * 86400000L)));
    }

    /** A location the child's phone writes: arrival daysAgo, last seen seenDaysAgo. */
    static void location(double daysAgo, double seenDaysAgo, double lat, double lon) {
        SyncState.set("po/" + S + "/" + key(daysAgo), Map.of("la", lat, "lo", lon, "ra", 20, "ls", key(seenDaysAgo)));
    }

    /** The geo menu; with zonesAndCompass the child's phone has the safe-zone and compass apps. */
    static GeoMenuListActivity menu(boolean zonesAndCompass) {
        // Play services reads the app's version meta-data once a process and keeps it (a failed reading
        // too); read it here, in this test's environment, not in a location client's background check
        // (GAC_Executor) that outlives a test: every geo screen opens through here, so in any order of
        // the tests this is the first reading.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (zonesAndCompass) {
            SyncState.set("ap/" + S + "/zs", Map.of("pn", "com.pelrelio.zonasseguras"));
            SyncState.set("ap/" + S + "/cp", Map.of("pn", "com.pelrelio.genioracompass"));
        }
        return MainMenu.screen(1, "Geolocalización", GeoMenuListActivity.class);
    }

    /** The screen that row `row` of the geo menu opens. */
    static <T extends Activity> T open(boolean zonesAndCompass, int row, Class<T> screen) {
        GeoMenuListActivity menu = menu(zonesAndCompass);
        clickRow((ListView) menu.findViewById(R.id.lista), row);
        return MainMenu.next(menu, screen);
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        SyncState.idle();
    }

    static GoogleMap map(FragmentActivity a) {
        final GoogleMap[] out = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) { out[0] = m; }
        });
        SyncState.idle();
        return out[0];
    }

    /** A finger tap on a view at (x, y). */
    static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        SyncState.idle();
    }

    /** The latest dialog's view with that id. */
    static <V extends View> V inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static void click(View v) {
        v.performClick();
        SyncState.idle();
    }
}
