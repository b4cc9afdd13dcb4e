package com.pelrelio.parent.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.idle;
import static testutil.SyncState.set;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.google.android.material.tabs.TabLayout;
import com.pelrelio.genio.R;
import com.pelrelio.parent.navigator.InternetFilterTest;
import com.pelrelio.parent.navigator.MenuNavigatorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import testutil.LinkedParent;
import testutil.MainMenu;

/** Monitoring (A1-A6): the monitoring menu, the browsing history and the analysis charts, fed from ih/<S>. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    @Rule
    public final ExternalResource session = MainMenu.session();

    /** The ih/<S> key (UTC, yyyyMMddHHmmss) of the moment seconds ago. */
    private static String ago(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    /** What the child's phone writes for a visit (start time ti, address) or a filtered page or search (va, k). */
    private static void history(long secondsAgo, String ti, String url, String va, Integer k) {
        Map<String, Object> m = new HashMap<>(Map.of("ti", ti, "ur", url, "va", va));
        if (k != null) m.put("k", k);
        set("ih/" + LinkedParent.SERIAL + "/" + ago(secondsAgo), m);
    }

    /** Main menu's internet-filter row, then the filter menu's monitoring row, then row `row` of the monitoring menu. */
    private static Activity open(int row) {
        MenuNavigatorActivity filterMenu = InternetFilterTest.filters();
        shadowOf((ListView) filterMenu.findViewById(R.id.lista)).performItemClick(1);
        MonitorizacionActivityMenu menu = MainMenu.next(filterMenu, MonitorizacionActivityMenu.class);
        ListView rows = menu.findViewById(R.id.lista);
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(row);
        return MainMenu.next(menu, row == 0 ? ActivityInternetHistory.class : AnalisisActivity.class);
    }

    private static View page(Activity screen, int i) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        pager.setCurrentItem(i);
        idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Label -> value of the pie chart on analysis page i, in chart order. */
    private static Map<String, Integer> pie(Activity screen, int i) {
        PieData data = ((PieChart) page(screen, i).findViewById(R.id.pieChart)).getData();
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Entry e : data.getDataSet().getYVals())
            out.put(data.getXVals().get(e.getXIndex()), (int) e.getVal());
        return out;
    }

    private static void seed() {
        history(3 * 3600, ago(3 * 3600 + 930), "https://www.example.com/a", "", null);   // a visit of 15 min 30 s
        history(2 * 3600, "", "http://mail.example.com/b", "porno", 1);                   // a page the filter stopped
        history(3600, "", "https://www.google.com/search", "2:gatos", null);              // a search
        history(1800, "", "https://www.google.com/search", "2:gatos", null);
        history(600, "", "http://news.site.org", "perros", 3);
        history(8 * 24 * 3600, ago(8 * 24 * 3600 + 60), "viejo.com", "", null);          // older than 7 days
        history(60, "", "", "3:", null);                                                   // a search with no text
    }

    @Test // A1, A2: all and blocked tabs, newest first; old and empty entries are deleted; a new entry shows at once
    public void browsingHistory() {
        seed();
        Activity screen = open(0);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals("Bloqueadas", tabs.getTabAt(1).getText().toString());
        ListView all = (ListView) page(screen, 0);
        assertEquals(5, all.getAdapter().getCount());
        assertEquals("http://news.site.org", text(all, 0, R.id.txtOpc));
        assertEquals("gatos", text(all, 1, R.id.txtHora));
        assertEquals("https://www.example.com/a", text(all, 4, R.id.txtOpc));
        assertEquals("15 min 30 s", text(all, 4, R.id.txtHora));
        assertNull(get("ih/" + LinkedParent.SERIAL + "/" + ago(8 * 24 * 3600)));
        assertNull(get("ih/" + LinkedParent.SERIAL + "/" + ago(60)));
        ListView blocked = (ListView) page(screen, 1);
        assertEquals(4, blocked.getAdapter().getCount());
        history(5, "", "http://otra.com", "sexo", 1);   // the child's phone adds one
        assertEquals(5, ((ListView) page(screen, 1)).getAdapter().getCount());
    }

    @Test // A3-A6: three tabs; top sites of every entry, top filtered hosts, top searches, from the history the child wrote
    public void analysisCharts() {
        seed();
        Activity screen = open(1);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Sitios", "Filtrados", "Búsquedas"), Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
        assertEquals("{example.com=2, google.com=2, site.org=1}", pie(screen, 0).toString());
        assertEquals("{google.com=2, example.com=1, site.org=1}", pie(screen, 1).toString());
        assertEquals("{gatos=2, perros=1}", pie(screen, 2).toString());
    }

    @Test // chart rules: host without scheme, www. and path, first label dropped from 3+ labels; only the 10 most frequent
    public void topTenHosts() {
        for (int i = 0; i < 12; i++)
            for (int n = 0; n <= (i < 10 ? 11 - i : 0); n++)
                history(60 * (i * 20 + n + 1), "", "https://www.sub" + i + ".host" + i + ".com/p/q", "x", 1);
        Map<String, Integer> top = pie(open(1), 0);
        assertEquals(10, top.size());
        assertEquals("host0.com", top.keySet().iterator().next());
        assertEquals(Integer.valueOf(12), top.get("host0.com"));
        assertEquals(Integer.valueOf(3), top.get("host9.com"));
    }
}
