package com.pelrelio.parent.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelrelio.genio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.sync.AuthManager;
import app.sync.ServiceManager;
import app.ui.HighlightLayout;
import geo.ui.GeoItemStore;
import testutil.MainMenu;
import testutil.SyncState;

/** Jobs 6-15 (location history) and follow me, opened from the geo menu; the 7-day and page rules. */
@RunWith(RobolectricTestRunner.class)
public class GeoHistoryTest {
    @Rule
    public final ExternalResource session = MainMenu.session();

    private static GeoActivity open() {
        return Geo.open(false, 0, GeoActivity.class);
    }

    private String pages(GeoActivity ga) {
        return ((TextView) ga.findViewById(R.id.numPaginas)).getText().toString();
    }

    @Test // 6, 7, 8: the last 7 days from the database, reloaded on change, 4 a page
    public void recentLocationsReloadedAndPaged() {
        for (int i = 0; i < 6; i++) Geo.location(i + 0.5, i + 0.1, 40 + i * 0.01, -3.7);
        Geo.location(8, 0.05, 41, -3.7);    // arrived 8 days ago, still there: kept
        Geo.location(10, 9, 42, -3.7);      // seen last 9 days ago: dropped
        GeoActivity ga = open();
        ListView list = ga.findViewById(R.id.listaMaps);
        assertEquals("1/2", pages(ga));
        assertEquals(4, list.getCount());
        List<Marker> markers = Geo.map(ga).getMarkers();
        assertEquals(1, markers.size());
        assertEquals(41, markers.get(0).getPosition().latitude, 0);   // last seen most recently

        Geo.location(0.02, 0.01, 39, -3.7);
        Geo.location(0.03, 0.02, 39.5, -3.7);
        assertEquals("1/3", pages(ga));
        Geo.click(ga.findViewById(R.id.next));
        assertEquals("2/3", pages(ga));
        Geo.click(ga.findViewById(R.id.last));
        assertEquals("3/3", pages(ga));
        assertEquals(1, list.getCount());
        assertFalse(ga.findViewById(R.id.next).isEnabled());
        Geo.click(ga.findViewById(R.id.first));
        assertEquals("1/3", pages(ga));
        assertEquals(9, new GeoItemStore(ga, Geo.S, true).getSortedItems().size());
    }

    @Test // 9, 10, 12: pick a location, open it in Maps or get directions, recentre
    public void pickOpenInMapsAndRecentre() {
        Geo.location(1, 0.5, 40.1, -3.1);
        Geo.location(2, 1.5, 40.2, -3.2);
        GeoActivity ga = open();
        ListView list = ga.findViewById(R.id.listaMaps);
        Geo.clickRow(list, 1);
        GoogleMap map = Geo.map(ga);
        assertEquals(40.2, map.getMarkers().get(0).getPosition().latitude, 0);
        assertTrue(((TextView) ga.findViewById(R.id.btnInfo)).getText().toString().contains("40"));

        Geo.click(list.getAdapter().getView(1, null, list).findViewById(R.id.imgLogo));
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        Geo.clickRow(options, 0);
        Intent view = shadowOf(ga).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://www.google.com/maps/place/40.2,-3.2"));
        Geo.click(list.getAdapter().getView(1, null, list).findViewById(R.id.imgLogo));
        Geo.clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv), 1);
        assertEquals("https://www.google.com/maps/dir//40.2,-3.2", shadowOf(ga).getNextStartedActivity().getDataString());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 5));
        Geo.click(ga.findViewById(R.id.btnDestino));
        assertEquals(40.2, map.getCameraPosition().target.latitude, 0);
    }

    @Test // 11, 13: map type and drawer; location permission asked, then my location on
    public void mapTypeDrawerAndPermission() {
        GeoActivity ga = open();
        GoogleMap map = Geo.map(ga);
        assertEquals(99, shadowOf(ga).getLastRequestedPermission().requestCode);
        MainMenu.tapBar(ga, R.id.mnuMapa);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        MainMenu.tapBar(ga, R.id.mnuMenu);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {   // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ga.getWindow().getDecorView().draw(new Canvas(screen));
        }
        assertTrue(((DrawerLayout) ga.findViewById(R.id.drawer_layout)).isDrawerOpen(ga.findViewById(R.id.nav_view)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ga.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        SyncState.idle();
        assertTrue(map.isMyLocationEnabled());
    }

    @Test // 14, 15: session refresh and close; help
    public void sessionAndHelp() {
        GeoActivity ga = open();
        Geo.click(ga.findViewById(R.id.bar_top_help));
        ViewGroup decor = (ViewGroup) ga.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HighlightLayout);
        Geo.click(ga.findViewById(R.id.bar_top_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SyncState.set("de/" + Geo.S + "/na", "Ana");
        Geo.location(1, 0.5, 40.1, -3.1);
        ServiceManager.getInstance(ga).checkAndNotify();
        SyncState.idle();
        assertEquals("Ana", ((TextView) ga.findViewById(R.id.bar_top_status)).getText().toString());
        assertEquals(1, ((ListView) ga.findViewById(R.id.listaMaps)).getCount());
        AuthManager.signOut();
        SyncState.idle();
        assertTrue(ga.isFinishing());
    }

    @Test // follow me: the latest location, moved when a new one arrives
    public void followMe() {
        Geo.location(2, 1, 40.1, -3.1);
        Geo.location(0.5, 0.1, 40.2, -3.2);
        GeoVigilame follow = Geo.open(false, 1, GeoVigilame.class);
        GoogleMap map = Geo.map(follow);
        assertEquals(40.2, map.getMarkers().get(0).getPosition().latitude, 0);
        Geo.location(0.01, 0, 40.3, -3.3);
        assertEquals(1, map.getMarkers().size());
        assertEquals(40.3, map.getMarkers().get(0).getPosition().latitude, 0);
        assertEquals(40.3, map.getCameraPosition().target.latitude, 0);
    }

    @Test // rule: the 7-day cut starts at 00:00 UTC, whatever the hour now
    public void sevenDayCutStartsAtMidnight() {
        assertTrue(GeoItemStore.formatDaysAgo(7).endsWith("000000"));
        assertEquals(Geo.key(7).substring(0, 8), GeoItemStore.formatDaysAgo(7).substring(0, 8));
    }
}
