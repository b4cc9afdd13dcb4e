package com.pelrelio.parent.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.idle;
import static testutil.SyncState.set;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrelio.genio.R;
import com.pelrelio.parent.audit.MonitorizacionActivityMenu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.sync.ServiceManager;
import testutil.LinkedParent;
import testutil.MainMenu;

/** Internet filter (F1-F7): the filter menu, the filter screen's five lists fed from fi/<S>, on/off. */
@RunWith(RobolectricTestRunner.class)
public class InternetFilterTest {
    private static final String S = LinkedParent.SERIAL;
    @Rule
    public final ExternalResource session = MainMenu.session();

    @Before
    public void setUp() {
        set("fi/" + S + "/sh", Arrays.asList("a.com", "|b.com"));
        set("fi/" + S + "/lo", Arrays.asList("mala.com", "#juegos"));
        set("fi/" + S + "/wo", Arrays.asList("uno|dos"));
    }

    /** The filter menu, as the main menu's internet-filter row opens it once the child's phone has the browser. */
    public static MenuNavigatorActivity filters() {
        set("ap/" + S + "/browser", Collections.singletonMap("pn", "com.pelrelio.geniorabrowser"));
        return MainMenu.screen(1, "Filtro de internet", MenuNavigatorActivity.class);
    }

    /** The screen row `row` of the filter menu opens. */
    private static Activity open(int row) {
        MenuNavigatorActivity menu = filters();
        shadowOf((ListView) menu.findViewById(R.id.lista)).performItemClick(row);
        return MainMenu.next(menu, row == 0 ? ActivityInternetFilter.class : MonitorizacionActivityMenu.class);
    }

    /** Swipes page by page to page i. */
    private static ListView page(Activity screen, int i) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        while (pager.getCurrentItem() != i) {
            pager.setCurrentItem(pager.getCurrentItem() + (i > pager.getCurrentItem() ? 1 : -1));
            idle();
        }
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.list);
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtOpc2)).getText().toString());
        return out;
    }

    private static Object list(String path) {
        Object v = get(path);
        return v instanceof Map ? new ArrayList<>(((Map<?, ?>) v).values()) : v;
    }

    /** mnuAdd on page i, then OK with the text typed. */
    private static void add(Activity screen, int i, String text) {
        page(screen, i);
        MainMenu.tapBar(screen, R.id.mnuAdd);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nuevoRegistro)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    @Test // F1: two rows, filter screen and monitoring menu; the monitoring menu, destroyed, no longer hears the session
    public void filterMenu() {
        MenuNavigatorActivity menu = filters();
        assertEquals(2, ((ListView) menu.findViewById(R.id.lista)).getAdapter().getCount());
        assertTrue(open(0) instanceof ActivityInternetFilter);
        Activity monitoring = open(1);
        assertTrue(monitoring instanceof MonitorizacionActivityMenu);
        ServiceManager sm = ServiceManager.getInstance(monitoring);
        MainMenu.close();
        Vector<?> listeners = ReflectionHelpers.getField(sm, "callbacks");
        assertFalse(listeners.contains(ReflectionHelpers.getField(monitoring, "sessionListener")));
    }

    @Test // F2: two strips kept in step with five pages; each list fed from fi/<S> (categories are the "#" entries of lo)
    public void filterScreenPages() {
        Activity screen = open(0);
        TabLayout tabs = screen.findViewById(R.id.tabs), tabs2 = screen.findViewById(R.id.tabs2);
        assertEquals(5, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(Arrays.asList("a.com", "b.com"), rows(page(screen, 0)));
        assertEquals(View.GONE, tabs2.getVisibility());
        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, tabs2.getVisibility());
        tabs2.getTabAt(2).select();
        idle();
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Direcciones", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(Arrays.asList("mala.com"), rows(page(screen, 1)));
        assertEquals(Arrays.asList("uno\ndos"), rows(page(screen, 2)));
        assertEquals(Arrays.asList("juegos"), rows(page(screen, 4)));
        set("fi/" + S + "/wp", Arrays.asList("x.com/y"));   // the child's side changes a list
        assertEquals(Arrays.asList("x.com/y"), rows(page(screen, 3)));
        Robolectric.buildActivity(ActivityInternetFilter.class, screen.getIntent()).setup().recreate();   // turned, pages restored
    }

    @Test // F3: the grid shows the stored state; a tap writes fi of the child's node and redraws
    public void filterOnOff() {
        set("co/" + S + "/fi", 1);
        Activity screen = open(0);
        GridView grid = screen.findViewById(R.id.listaFilterState);
        assertTrue(grid.getAdapter().getView(0, null, grid).isActivated());
        shadowOf(grid).performItemClick(1);
        idle();
        assertEquals(0L, get("co/" + S + "/fi"));
        assertFalse(grid.getAdapter().getView(0, null, grid).isActivated());
        assertTrue(grid.getAdapter().getView(1, null, grid).isActivated());
    }

    @Test // F4: a tap selects a row; the menu offers delete (and mark on the whitelist) while any is selected, add otherwise
    public void rowSelection() {
        Activity screen = open(0);
        ListView list = page(screen, 0);
        assertTrue(MainMenu.bar(screen).findItem(R.id.mnuAdd).isVisible());
        shadowOf(list).performItemClick(0);
        idle();
        assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtOpc2)).isChecked());
        Menu menu = MainMenu.bar(screen);
        assertTrue(menu.findItem(R.id.mnuDelete).isVisible());
        assertTrue(menu.findItem(R.id.mnuMarked).isVisible());
        assertFalse(menu.findItem(R.id.mnuAdd).isVisible());
        shadowOf(page(screen, 1)).performItemClick(0);
        idle();
        assertFalse(MainMenu.bar(screen).findItem(R.id.mnuMarked).isVisible());   // mark only on the whitelist
    }

    @Test // F5: one lower-cased word to the white and black lists, several lines to words and URLs, written to fi/<S>
    public void addEntries() {
        Activity screen = open(0);
        add(screen, 0, " Nueva.COM ");
        assertEquals(Arrays.asList("a.com", "|b.com", "nueva.com"), list("fi/" + S + "/sh"));
        add(screen, 1, "mala2.com");
        assertEquals(Arrays.asList("mala.com", "mala2.com", "#juegos"), list("fi/" + S + "/lo"));
        add(screen, 2, "tres\ncuatro");
        assertEquals(Arrays.asList("uno|dos", "tres|cuatro"), list("fi/" + S + "/wo"));
        add(screen, 3, "a.com/x\n\nb.com/y");
        assertEquals(Arrays.asList("a.com/x|b.com/y"), list("fi/" + S + "/wp"));
        assertEquals(Arrays.asList("mala.com", "mala2.com"), rows(page(screen, 1)));
        add(screen, 0, "A.com");   // already listed: nothing written
        assertEquals(3, ((List<?>) list("fi/" + S + "/sh")).size());
        add(screen, 3, "  \n ");   // blank: nothing written
        assertEquals(Arrays.asList("a.com/x|b.com/y"), list("fi/" + S + "/wp"));
    }

    @Test // F5 categories: the catalogue ships with the app; Add offers the categories not yet assigned, and none once all are
    public void addCategory() {
        List<String> offer = new ArrayList<>(Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.filter_categories)));
        offer.remove("juegos");   // blocked already
        Activity screen = open(0);
        page(screen, 4);
        MainMenu.tapBar(screen, R.id.mnuAdd);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView offered = dialog.findViewById(R.id.listCategories);
        assertEquals(offer, rows(offered));
        shadowOf(offered).performItemClick(0);
        shadowOf(offered).performItemClick(1);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals(Arrays.asList("#juegos", "#" + offer.get(0), "#" + offer.get(1), "mala.com"), list("fi/" + S + "/lo"));
        assertEquals(Arrays.asList("juegos", offer.get(0), offer.get(1)), rows(page(screen, 4)));
        offer = offer.subList(2, offer.size());
        MainMenu.tapBar(screen, R.id.mnuAdd);
        dialog = ShadowDialog.getLatestDialog();
        offered = dialog.findViewById(R.id.listCategories);
        assertEquals(offer, rows(offered));
        for (int i = 0; i < offer.size(); i++) shadowOf(offered).performItemClick(i);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
        assertFalse(MainMenu.bar(screen).findItem(R.id.mnuAdd).isVisible());   // nothing left to assign
    }

    @Test // F6: delete the selected after confirming; the other list sharing lo stays
    public void deleteSelected() {
        Activity screen = open(0);
        ListView list = page(screen, 1);
        shadowOf(list).performItemClick(0);
        MainMenu.tapBar(screen, R.id.mnuDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals(Arrays.asList("#juegos"), list("fi/" + S + "/lo"));
        assertEquals(0, page(screen, 1).getAdapter().getCount());
        assertEquals(Arrays.asList("juegos"), rows(page(screen, 4)));
    }

    @Test // F7 and marked entries: the first selected decides mark or unmark; a marked row shows the marked icon
    public void markAndUnmark() {
        Activity screen = open(0);
        ListView list = page(screen, 0);
        assertEquals(R.drawable.white_marked, list.getAdapter().getView(1, null, list).findViewById(R.id.imgIntFilter).getTag(R.id.help_show_item));
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        MainMenu.tapBar(screen, R.id.mnuMarked);
        idle();
        assertEquals(Arrays.asList("|a.com", "|b.com"), list("fi/" + S + "/sh"));
        list = page(screen, 0);
        shadowOf(list).performItemClick(1);
        MainMenu.tapBar(screen, R.id.mnuMarked);
        idle();
        assertEquals(Arrays.asList("|a.com", "b.com"), list("fi/" + S + "/sh"));
    }
}
