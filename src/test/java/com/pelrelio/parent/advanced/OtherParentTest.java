package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.advanced.AdvancedFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.SyncState.map;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.familychat.model.ParentAction;
import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.SettingsStore;
import app.sync.AuthManager;
import app.sync.DeviceApi;
import app.ui.HighlightLayout;
import testutil.SyncState;

/** Jobs D1–D10: the other parents of the child phone. */
@RunWith(RobolectricTestRunner.class)
public class OtherParentTest {
    private Context app;

    @After
    public void tearDown() {
        AdvancedFlow.tearDown();
    }

    @Before
    public void setUp() {
        app = AdvancedFlow.setUp(1);
        addParent("uEva", "eva@example.com", "Eva", 2);
        DeviceApi.listParents(app, child, null); // the phone's cached parent list
        settle();
    }

    private void addParent(String id, String email, String name, int role) {
        SyncState.set(".auth/" + id + "/email", email);
        SyncState.set("dp/" + id, map("na", name, "de", map(child, role)));
    }

    private OtherParentActivity open() {
        MenuAdvancedActivity menu = menu(app);
        tap(menu, R.id.lista, "Ajustes del hijo");
        AdvancedChildActivity a = next(menu, AdvancedChildActivity.class);
        tap(a, R.id.listaAjusAvan, "Otros padres");
        return next(a, OtherParentActivity.class);
    }

    private static int row(OtherParentActivity a, String name) {
        ListView list = a.findViewById(R.id.listaParent);
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((AdvancedOtherParentOptions) list.getItemAtPosition(i)).getSubtitle())) return i;
        throw new AssertionError("no row " + name);
    }

    private static void press(OtherParentActivity a, String name, boolean longPress) {
        ListView list = a.findViewById(R.id.listaParent);
        int i = row(a, name);
        View v = list.getAdapter().getView(i, null, list);
        if (longPress) a.onItemLongClick(list, v, i, i);
        else list.performItemClick(v, i, i);
        settle();
    }

    private static void check(Dialog d, int box) {
        click(d, d.getContext().getResources().getIdentifier("chPerms" + box, "id", d.getContext().getPackageName()));
    }

    @Test // D1 + D2: one row a parent, the admin labelled; a refresh brings a new parent in
    public void listAndRefresh() {
        OtherParentActivity a = open();
        ListView list = a.findViewById(R.id.listaParent);
        assertEquals(2, list.getCount());
        View me = list.getAdapter().getView(row(a, "Ana"), null, list);
        assertEquals("Administrador", ((TextView) me.findViewById(R.id.txtDetail)).getText().toString());
        addParent("uBea", "bea@example.com", "Bea", 2);
        menuItem(a, R.id.mnuUpdate);
        assertEquals(3, list.getCount());
    }

    @Test // D3: new bits after the PIN go to change_admin; granting admin asks first
    public void editPermissions() {
        OtherParentActivity a = open();
        press(a, "Eva", false);
        check(dialog(), 2);
        click(dialog(), R.id.btnOk);
        pin("1234");
        assertEquals(10L, SyncState.get("dp/uEva/de/" + child));
        press(a, "Eva", false);
        check(dialog(), 0);
        click(dialog(), R.id.btnOk);
        pin("1234");
        assertEquals(app.getString(R.string.areyousurebeadmin), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        yes();
        assertEquals(1L, SyncState.get("dp/uEva/de/" + child));
    }

    @Test // D3 branch: the last admin's own row is read-only
    public void lastAdminReadOnly() {
        OtherParentActivity a = open();
        press(a, "Ana", false);
        Dialog d = dialog();
        assertEquals(View.GONE, d.findViewById(R.id.btnCancel).getVisibility());
        check(d, 0);
        click(d, R.id.btnOk);
        assertFalse(d.isShowing());
        assertEquals(1L, SyncState.get("dp/" + uid + "/de/" + child));
    }

    @Test // D4: a stored link request opens the dialog; OK + PIN links the parent with the chosen bits
    public void acceptStoredLinkRequest() {
        SyncState.set(".auth/uBea/email", "bea@example.com");
        SettingsStore store = SettingsStore.getInstance(app);
        store.setPlinkPending(new ParentAction("room" + child, child, "bea@example.com", "uBea", -10000).toJson());
        open();
        settle();
        check(dialog(), 1);
        click(dialog(), R.id.btnOk);
        pin("1234");
        assertEquals(2L, SyncState.get("dp/uBea/de/" + child));
        assertEquals("", store.getPlinkPending());
    }

    @Test // D5: a link request from the notification's "tag" intent; Cancel rejects it
    public void rejectLinkRequestFromIntent() {
        SyncState.set("mn/room" + child + "/ms/uBea", map("ki", -10000));
        Intent i = new Intent(app, OtherParentActivity.class)
                .putExtra("tag", new ParentAction("room" + child, child, "bea@example.com", "uBea", -10000));
        start(OtherParentActivity.class, i);
        Dialog d = dialog();
        assertTrue(((TextView) d.findViewById(R.id.txtMsg3)).getText().toString().startsWith("Otro padre pide vincularse"));
        click(d, R.id.btnCancel);
        assertNull(SyncState.get("mn/room" + child + "/ms/uBea"));
        assertFalse(d.isShowing());
    }

    @Test // D6: a stored unlink request removes the parent's control entry and is cleared
    public void pendingUnlink() {
        SyncState.set("mn/room" + child + "/ms/uEva", map("ki", -10001));
        SettingsStore store = SettingsStore.getInstance(app);
        store.setPunlinkPending(new ParentAction("room" + child, child, "eva@example.com", "uEva", -10001).toJson());
        open();
        settle();
        assertNull(SyncState.get("mn/room" + child + "/ms/uEva"));
        assertEquals("", store.getPunlinkPending());
    }

    @Test // D7: long press on another parent, confirm: unlinked and gone from the list
    public void unlinkOtherParent() {
        OtherParentActivity a = open();
        press(a, "Eva", true);
        yes();
        assertNull(SyncState.get("dp/uEva/de/" + child));
        assertEquals(1, ((ListView) a.findViewById(R.id.listaParent)).getCount());
    }

    @Test // D8: with another admin, a long press on one's own row leaves the admin role; the screen closes
    public void leaveAdminRole() {
        SyncState.set("dp/uEva/de/" + child, 1);
        DeviceApi.listParents(app, child, null);
        OtherParentActivity a = open();
        press(a, "Ana", true);
        yes();
        assertEquals(33790L, SyncState.get("dp/" + uid + "/de/" + child));
        assertTrue(a.isFinishing());
    }

    @Test // D9 + D10: the link lock toggles; the help tour; signing out closes
    public void linkLockHelpAndSession() {
        OtherParentActivity a = open();
        menuItem(a, R.id.mnuActivar);
        assertEquals(1L, SyncState.get("de/" + child + "/ln"));
        a.findViewById(R.id.bar_top_help).performClick();
        assertNotNull(find(a.getWindow().getDecorView(), HighlightLayout.class));
        AuthManager.signOut();
        settle();
        assertTrue(a.isFinishing());
    }
}
