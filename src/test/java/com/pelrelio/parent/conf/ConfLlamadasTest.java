package com.pelrelio.parent.conf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.calls.MenuCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.SettingsStore;
import parentalcontrol.CallsConfigServer;
import testutil.LinkedParent;
import testutil.MainMenu;

/** C8: the call rules kept on the calls-configuration server (its replacement runs on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class ConfLlamadasTest {
    private static final String S = LinkedParent.SERIAL;
    @Rule
    public final ExternalResource session = MainMenu.session();
    private SettingsStore store;
    private CallsConfigServer server;

    @Before
    public void setUp() throws Exception {
        server = new CallsConfigServer(0);
        store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        store.setCallsServerUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The calls menu's last row, as the main menu's calls row opens that menu. */
    private static ConfLlamadas open() {
        MenuCallActivity menu = MainMenu.screen(1, "Llamadas", MenuCallActivity.class);
        shadowOf((ListView) menu.findViewById(R.id.lista)).performItemClick(3);
        return MainMenu.next(menu, ConfLlamadas.class);
    }

    /** Menu item, then "yes" in the confirmation, then waits for the server's answer. */
    private static void confirm(ConfLlamadas screen, int item) throws InterruptedException {
        ShadowToast.reset();
        assertTrue(shadowOf(screen).clickMenuItem(item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int level(ConfLlamadas screen, int list, int row) {
        return ((Elementos) ((ListView) screen.findViewById(list)).getAdapter().getItem(row)).getLevel();
    }

    @Test // load, change (one rule per direction), save to the server; the pending flag follows
    public void loadChangeSave() throws Exception {
        server.put(S, 2, 0);
        ConfLlamadas screen = open();
        confirm(screen, R.id.mnuCargar);
        assertEquals(1, level(screen, R.id.listaEntrantes, 0));
        assertEquals(1, level(screen, R.id.listaEnt, 1));   // whitelist
        assertEquals(0, level(screen, R.id.listaSalientes, 0));
        assertEquals(1, store.getBloqueWhitelistEnt(S));
        assertEquals(1, store.getPermitirLlamadasSal(S));   // rule code 0, as the configuration screen reads it

        shadowOf((ListView) screen.findViewById(R.id.listaSalientes)).performItemClick(0);   // outgoing on: allow all
        shadowOf((ListView) screen.findViewById(R.id.listaEnt)).performItemClick(2);   // incoming: blacklist
        assertEquals(0, level(screen, R.id.listaEnt, 1));
        assertEquals(1, level(screen, R.id.listaSal, 0));
        assertTrue(store.isDisqueteConfLlamadas());
        confirm(screen, R.id.mnuGuardar);
        assertEquals("Cambios guardados", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[] {3, 1}, server.get(S));
        assertFalse(store.isDisqueteConfLlamadas());
        assertEquals(7, store.getLlamadasCheckServer());
    }

    @Test // server errors: an unknown phone loads nothing; a save to a stopped server keeps the pending change
    public void serverErrors() throws Exception {
        ConfLlamadas screen = open();
        confirm(screen, R.id.mnuCargar);
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.getPermitirLlamadasEnt(S));

        shadowOf((ListView) screen.findViewById(R.id.listaEntrantes)).performItemClick(0);
        server.stop();
        confirm(screen, R.id.mnuGuardar);
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertTrue(store.isDisqueteConfLlamadas());
    }
}
