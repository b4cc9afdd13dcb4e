package com.pelrelio.parent.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.idle;
import static testutil.SyncState.set;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrelio.genio.R;
import com.pelrelio.parent.conf.ConfLlamadas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import app.calls.CallListFragment;
import app.calls.CallLogStore;
import testutil.LinkedParent;
import testutil.MainMenu;

/** Calls (C1-C7, C9): the calls menu, the allowed/blocked numbers per direction and the call log. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final String S = LinkedParent.SERIAL;
    @Rule
    public final ExternalResource session = MainMenu.session();

    /** The calls menu, as the main menu's calls row opens it. */
    private static MenuCallActivity menu() {
        return MainMenu.screen(1, "Llamadas", MenuCallActivity.class);
    }

    /** The numbers screen of one direction, as the calls menu's row opens it. */
    private ActivityConfCall numbers(int row) {
        MenuCallActivity menu = menu();
        shadowOf((ListView) menu.findViewById(R.id.lista)).performItemClick(row);
        return MainMenu.next(menu, ActivityConfCall.class);
    }

    private static ListView page(Activity screen) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        int i = pager.getCurrentItem();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(i == 0 ? R.id.listaBlancaLlamadas : R.id.listaNegraLlamadas);
    }

    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtNumNom)).getText().toString();
    }

    /** FAB, then the first row (type a number) of the choice dialog, then OK with text. */
    private static void typeNumber(ActivityConfCall screen, String text) {
        screen.findViewById(R.id.btn_item_float_add).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nuevoRegistro)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    @Test // C1, C9: menu rows; the call log shows the last 7 days of ch/<S> and drops older calls
    public void menuAndCallLog() {
        String old = CallLogStore.dateStringDaysAgo(8), earlier = CallLogStore.dateStringDaysAgo(2), later = CallLogStore.dateStringDaysAgo(1);
        set("ch/" + S + "/" + old, call("Viejo", "600000000", 1, 5));
        set("ch/" + S + "/" + earlier, call("Abuela", "600111222", 1, 3725));
        set("ch/" + S + "/" + later, call("", "611222333", 3, 0));
        MenuCallActivity menu = menu();
        ListView rows = menu.findViewById(R.id.lista);
        assertEquals(4, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(1);
        assertEquals(1, shadowOf(menu).getNextStartedActivity().getIntExtra("kind", -1));
        shadowOf(rows).performItemClick(3);
        assertEquals(ConfLlamadas.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        shadowOf(rows).performItemClick(2);
        idle();
        ListView log = (ListView) ((android.view.ViewGroup) menu.findViewById(R.id.callLog)).getChildAt(0);
        assertEquals(2, log.getAdapter().getCount());
        android.view.View newest = log.getAdapter().getView(0, null, log), oldest = log.getAdapter().getView(1, null, log);
        assertEquals("611222333", ((TextView) newest.findViewById(R.id.txtAuxNum)).getText().toString());
        assertEquals(R.drawable.missed_call, newest.findViewById(R.id.imgLogo).getTag(R.id.help_show_item));
        assertEquals("Abuela", ((TextView) oldest.findViewById(R.id.txtAuxNum)).getText().toString());
        assertEquals("1 h 2 min 5 s", ((TextView) oldest.findViewById(R.id.txtHora)).getText().toString());
        assertNull(get("ch/" + S + "/" + old));

        set("ch/" + S + "/" + CallLogStore.dateStringDaysAgo(0), call("Mamá", "622", 2, 60));   // child's phone adds a call
        assertEquals(3, ((ListView) ((android.view.ViewGroup) menu.findViewById(R.id.callLog)).getChildAt(0)).getAdapter().getCount());
    }

    private static Map<String, Object> call(String name, String number, int type, long seconds) {
        return Map.of("na", name, "nu", number, "k", type, "du", seconds);
    }

    @Test // C2, C7: two tabs per direction from in|ou/<S>; a change on the child's side reloads the tab
    public void numbersPerDirection() {
        set("in/" + S + "/sh", Arrays.asList("600111222"));
        set("ou/" + S + "/lo", Arrays.asList("699"));
        ActivityConfCall incoming = numbers(0);
        TabLayout tabs = incoming.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Bloqueadas", tabs.getTabAt(1).getText().toString());
        assertEquals("600111222", row(page(incoming), 0));
        set("in/" + S + "/sh/1", "600333444");
        assertEquals("600333444", row(page(incoming), 1));

        ActivityConfCall outgoing = numbers(1);
        ((ViewPager) outgoing.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        assertEquals("699", row(page(outgoing), 0));
    }

    @Test // C3 and its branches: an empty number asks again, a number already listed is not written
    public void addNumberByHand() {
        set("in/" + S + "/sh", Arrays.asList("600111222"));
        ActivityConfCall screen = numbers(0);
        typeNumber(screen, "  ");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.lv) != null);
        typeNumber(screen, "600111222");
        assertNull(get("in/" + S + "/sh/1"));
        typeNumber(screen, " 611222333 ");
        assertEquals("611222333", get("in/" + S + "/sh/1"));
        assertEquals(2, page(screen).getAdapter().getCount());
    }

    @Test // C5, C6: selecting shows the check mark and the delete item; delete writes the rest of the list
    public void selectAndDelete() {
        set("in/" + S + "/lo", Arrays.asList("1", "2", "3"));
        ActivityConfCall screen = numbers(0);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        ListView list = page(screen);
        shadowOf(list).performItemClick(1);
        idle();
        assertTrue(((CheckedTextView) list.getChildAt(1).findViewById(R.id.txtNumNom)).isChecked());
        assertTrue(((CallListFragment) ((FragmentPagerAdapter) ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter()).getItem(1)).getDeleteItem().isVisible());
        MainMenu.tapBar(screen, R.id.mnuDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals("[1, 3]", ((Map<?, ?>) get("in/" + S + "/lo")).values().toString());
        assertEquals(2, page(screen).getAdapter().getCount());
    }

    @Test // C4: from contacts: one number (hyphens removed), several (chooser), none (toast), no permission
    public void addFromContacts() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.numbers = Map.of("1", new String[] {"600-11-22"}, "2", new String[] {"611", "622"}, "3", new String[0]);
        ActivityConfCall screen = numbers(1);
        screen.findViewById(R.id.btn_item_float_add).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).performItemClick(1);
        assertNull(shadowOf(screen).getNextStartedActivity());   // no permission: the row does nothing

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pickContact(screen, "1");
        assertEquals("6001122", get("ou/" + S + "/sh/0"));
        pickContact(screen, "2");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        assertEquals("622", get("ou/" + S + "/sh/1"));
        pickContact(screen, "3");
        assertEquals("El contacto no tiene número", ShadowToast.getTextOfLatestToast());
        assertNull(get("ou/" + S + "/sh/2"));
    }

    private static void pickContact(ActivityConfCall screen, String id) {
        screen.findViewById(R.id.btn_item_float_add).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).performItemClick(1);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
        idle();
    }

    /** The phone numbers of the device's contacts, by contact id. */
    public static class Contacts extends ContentProvider {
        static Map<String, String[]> numbers;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String n : numbers.get(args[0])) c.addRow(new Object[] {n});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
