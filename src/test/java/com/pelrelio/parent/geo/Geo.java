package com.pelrelio.parent.geo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelrelio.genio.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.sync.FirebaseSync;
import app.sync.ServiceManager;
import app.sync.SyncListener;
import testutil.SyncState;

/** The geo tests' start: a signed-in parent whose child phone has written its data. */
final class Geo {
    static Context app;

    private Geo() {
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A location key (yyyyMMddHHmmss UTC) of daysAgo days back. */
    static String key(double daysAgo) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() - (long) (daysAgo * 86400000L)));
    }

    /** A location the child's phone writes: arrival daysAgo, last seen seenDaysAgo. */
    static void location(String s, double daysAgo, double seenDaysAgo, double lat, double lon) {
        SyncState.set("po/" + s + "/" + key(daysAgo), map("la", lat, "lo", lon, "ra", 20, "ls", key(seenDaysAgo)));
    }

    /** Child s ("Leo", online) with the safe-zone and compass apps, selected, session running. */
    static void child(String s, boolean zonesAndCompass) {
        app = SyncState.reset();
        // Play services reads the app's version meta-data once a process and keeps it; read it here,
        // in this test's environment, not in a location client's background check that outlives a test.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (ServiceManager.getInstance(app) != null) ServiceManager.getInstance(app).start2();
        String uid = SyncState.signIn("papa@example.com", "1234");
        SyncState.set("dp/" + uid, map("na", "Papá", "de", map(s, 1)));
        SyncState.set("de/" + s, map("na", "Leo", "cs", true));
        if (zonesAndCompass) {
            SyncState.set("ap/" + s + "/zs", map("pn", "com.pelrelio.zonasseguras"));
            SyncState.set("ap/" + s + "/cp", map("pn", "com.pelrelio.genioracompass"));
        }
        new ServiceManager(app);
        SyncListener none = new SyncListener() {
            public void onReady() { }
            public void onUpdated() { }
            public void onCompleted() { }
            public void onCanceled() { }
        };
        FirebaseSync.subscribe(app, s, false, none);
        SyncState.idle();
        FirebaseSync.unsubscribe(none);
    }

    /** Starts a screen with the Intent its caller sends. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent).setup();
        SyncState.idle();
        return c;
    }

    /** Starts the screen the activity last started, with that Intent. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(screen.getName())) throw new AssertionError("not started: " + screen);
        return start(screen, next).get();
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
