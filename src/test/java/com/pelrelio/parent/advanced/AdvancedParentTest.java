package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.advanced.AdvancedFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.common.AppUtils;
import app.common.SettingsStore;
import app.sync.AuthManager;
import app.ui.HighlightLayout;
import testutil.SyncState;

/** Jobs B1–B3, B5, B6: the parent's own settings. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedParentTest {
    private Context app;
    private AdvancedParentActivity screen;

    @After
    public void tearDown() {
        AdvancedFlow.tearDown();
    }

    @Before
    public void setUp() {
        app = AdvancedFlow.setUp(1);
        MenuAdvancedActivity menu = menu(app);
        tap(menu, R.id.lista, "Tus ajustes");
        screen = next(menu, AdvancedParentActivity.class);
    }

    @Test // B1: two rows; refresh stores the child's parent list from list_parents
    public void rowsAndRefresh() {
        assertEquals(2, ((ListView) screen.findViewById(R.id.listaAjusAvan)).getCount());
        SettingsStore.getInstance(app).setListaPadresHijo(child, "");
        menuItem(screen, R.id.mnuUpdate);
        assertTrue(SettingsStore.getInstance(app).getListaPadresHijo(child).contains(uid));
    }

    @Test // B2: current PIN, new PIN twice → change_pin_par, stored, signed out, screen closed
    public void changePin() {
        tap(screen, R.id.listaAjusAvan, "Cambiar PIN");
        pin("1234");
        pin("5678");
        pin("5678");
        assertEquals(AppUtils.md5Salted("papa@example.com", "5678"), SyncState.get(".auth/" + uid + "/password"));
        assertEquals("5678", SettingsStore.getInstance(app).getPin());
        assertFalse(AuthManager.isLoggedIn());
        assertTrue(screen.isFinishing());
    }

    @Test // B2 branches: a wrong current PIN keeps asking; two different new PINs change nothing
    public void wrongPinAndMismatch() {
        tap(screen, R.id.listaAjusAvan, "Cambiar PIN");
        Dialog first = dialog();
        pin("0000");
        assertTrue(first.isShowing());
        pin("1234");
        pin("5678");
        pin("8765");
        assertEquals(app.getString(R.string.pinerror), ShadowToast.getTextOfLatestToast());
        assertEquals(AppUtils.md5Salted("papa@example.com", "1234"), SyncState.get(".auth/" + uid + "/password"));
        assertTrue(AuthManager.isLoggedIn());
    }

    @Test // B3: the new name lands on the parent's node; a blank one leaves the dialog open, no wait dialog over it
    public void renameParent() {
        tap(screen, R.id.listaAjusAvan, "Cambiar tu nombre");
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.nuevoRegistro)).setText("  ");
        click(d, R.id.btnOk);
        assertSame(d, dialog());
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.nuevoRegistro)).setText(" Mamá ");
        click(d, R.id.btnOk);
        assertEquals("Mamá", SyncState.get("dp/" + uid + "/na"));
        assertFalse(d.isShowing());
    }

    @Test // B5 + B6: offline on return shows the wait dialog; the help tour; signing out closes
    public void sessionAndHelp() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        pause(screen, true);
        assertNotNull(find(dialog().getWindow().getDecorView(), android.widget.ProgressBar.class));
        assertTrue(dialog().isShowing());
        screen.findViewById(R.id.bar_top_help).performClick();
        assertNotNull(find(screen.getWindow().getDecorView(), HighlightLayout.class));
        AuthManager.signOut();
        settle();
        assertTrue(screen.isFinishing());
    }
}
