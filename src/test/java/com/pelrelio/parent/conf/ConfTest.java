package com.pelrelio.parent.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.idle;
import static testutil.SyncState.set;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import testutil.LinkedParent;
import testutil.MainMenu;

/** Device configuration (D1-D7) and the call-rule pickers it opens (C10, C11), on co/<S>. */
@RunWith(RobolectricTestRunner.class)
public class ConfTest {
    private static final String S = LinkedParent.SERIAL;
    @Rule
    public final ExternalResource session = MainMenu.session();

    /** The child's phone has left its configuration; the main menu's configuration row opens the screen. */
    private static ConfActivity open() {
        Map<String, Object> co = new HashMap<>();
        Object[] kv = {"ca", 0, "mp", 0, "se", 1, "bl", 0, "it", 0, "ai", 1, "ex", 0, "ub", 1, "br", 120, "bs", 0, "bz", 0,
                "vl", 40, "vz", 40, "di", "@@", "in", 2, "ou", 3, "pp", 1};
        for (int i = 0; i < kv.length; i += 2) co.put((String) kv[i], kv[i + 1]);
        set("co/" + S, co);
        return MainMenu.screen(1, "Configuración", ConfActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View tile(ConfActivity a, int i) {
        GridView grid = a.findViewById(R.id.listaConfig);
        return grid.getAdapter().getView(i, null, grid);
    }

    @Test // D1, D6, D7: the screen shows co/<S> and follows its changes; phone access and the menu stay hidden
    public void loadAndRefresh() {
        ConfActivity a = open();
        assertEquals("Solo la lista blanca", text(a, R.id.txtEntrantes));
        assertEquals("Bloquear la lista negra", text(a, R.id.txtSalientes));
        assertEquals(9, ((GridView) a.findViewById(R.id.listaConfig)).getAdapter().getCount());
        assertFalse(tile(a, 0).isActivated());   // camera (ca 0)
        assertFalse(tile(a, 1).isActivated());   // Play Store (mp 0)
        assertEquals(40, ((SeekBar) a.findViewById(R.id.vol)).getProgress());
        assertTrue(a.findViewById(R.id.fechalibre).isActivated());
        assertEquals(View.GONE, a.findViewById(R.id.layoutAccesoTelefono).getVisibility());
        assertFalse(a.getMenuItem().isVisible());

        set("co/" + S + "/in", 1);
        set("co/" + S + "/mp", 1);
        assertEquals("Permitir todas", text(a, R.id.txtEntrantes));
        assertTrue(tile(a, 1).isActivated());
    }

    @Test // D2-D6: each control writes its key; airplane mode is only sent after the warning's OK
    public void controlsWriteTheirKeys() {
        ConfActivity a = open();
        GridView grid = a.findViewById(R.id.listaConfig);
        shadowOf(grid).performItemClick(0);
        idle();
        assertEquals(1L, get("co/" + S + "/ca"));
        shadowOf(grid).performItemClick(4);
        idle();
        assertEquals(0L, get("co/" + S + "/it"));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.msgavion), ((TextView) warning.findViewById(R.id.txtMsg)).getText().toString());
        warning.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals(1L, get("co/" + S + "/it"));

        a.findViewById(R.id.limitar).performClick();
        idle();
        assertEquals(-1L, get("co/" + S + "/br"));
        assertEquals(120L, get("co/" + S + "/bs"));
        SeekBar vol = a.findViewById(R.id.vol);
        vol.setProgress(70);
        shadowOf(vol).getOnSeekBarChangeListener().onStopTrackingTouch(vol);
        idle();
        assertEquals(70L, get("co/" + S + "/vl"));
        a.findViewById(R.id.silenciar).performClick();
        idle();
        assertEquals(-1L, get("co/" + S + "/vl"));
        assertEquals(70L, get("co/" + S + "/vz"));
        assertFalse(a.findViewById(R.id.vol).isEnabled());
        a.findViewById(R.id.silenciar).performClick();   // sound back at the bar's volume
        idle();
        assertEquals(70L, get("co/" + S + "/vl"));
        assertEquals(70L, get("co/" + S + "/vz"));
        a.findViewById(R.id.fechalibre).performClick();
        idle();
        assertEquals("@", get("co/" + S + "/di"));
        a.findViewById(R.id.accessotlfno).performClick();
        idle();
        assertEquals(3L, get("co/" + S + "/ac"));
    }

    @Test // C10, C11: the rule pickers show one rule; a tap on another returns its code, which is written to in/ou
    public void callRulePickers() {
        ConfActivity a = open();
        ((View) a.findViewById(R.id.txtEntrantes).getParent()).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        ConfLlamadasEnt picker = MainMenu.start(ConfLlamadasEnt.class, request);
        ListView rows = picker.findViewById(R.id.lista);
        assertEquals(1, ((Elementos) rows.getAdapter().getItem(3)).getLevel());   // whitelist (in 2)
        shadowOf(rows).performItemClick(3);   // the rule already on: nothing is returned
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(picker.isFinishing());
        shadowOf(rows).performItemClick(2);   // blacklist
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, ((Elementos) rows.getAdapter().getItem(3)).getLevel());
        assertTrue(picker.isFinishing());
        shadowOf(a).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals(3L, get("co/" + S + "/in"));
        assertEquals("Bloquear la lista negra", text(a, R.id.txtEntrantes));

        ((View) a.findViewById(R.id.txtSalientes).getParent()).performClick();
        request = shadowOf(a).getNextStartedActivity();
        ConfLlamadasSal out = MainMenu.start(ConfLlamadasSal.class, request);
        shadowOf((ListView) out.findViewById(R.id.lista)).performItemClick(1);   // allow all
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(a).receiveResult(request, shadowOf(out).getResultCode(), shadowOf(out).getResultIntent());
        idle();
        assertEquals(1L, get("co/" + S + "/ou"));
    }
}
