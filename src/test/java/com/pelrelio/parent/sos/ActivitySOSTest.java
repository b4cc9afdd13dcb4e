package com.pelrelio.parent.sos;

import static com.pelrelio.parent.advanced.AdvancedFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testutil.SyncState.map;

import android.content.Context;
import android.widget.EditText;

import com.pelrelio.genio.R;
import com.pelrelio.parent.advanced.AdvancedChildActivity;
import com.pelrelio.parent.advanced.AdvancedFlow;
import com.pelrelio.parent.advanced.MenuAdvancedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sync.AuthManager;
import app.ui.HighlightLayout;
import testutil.SyncState;

/** Jobs 26–33: the child's SOS contacts. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySOSTest {
    private Context app;
    private ActivitySOS screen;

    @After
    public void tearDown() {
        AdvancedFlow.tearDown();
    }

    @Before
    public void setUp() {
        app = AdvancedFlow.setUp(1);
        SyncState.set("ss/" + child, map("e1", "a@b.es", "ph", "600", "pe", "112"));
        MenuAdvancedActivity menu = menu(app);
        tap(menu, R.id.lista, "Ajustes del hijo");
        AdvancedChildActivity a = next(menu, AdvancedChildActivity.class);
        tap(a, R.id.listaAjusAvan, "SOS");
        screen = next(a, ActivitySOS.class);
    }

    private EditText field(int id) {
        return screen.findViewById(id);
    }

    @Test // 26: the stored contacts show; the second address opens once the first is set, the third not yet
    public void load() {
        assertEquals("a@b.es", field(R.id.edCorreo1).getText().toString());
        assertEquals("600", field(R.id.edTlfno).getText().toString());
        assertEquals("112", field(R.id.edTlfnoEmergencies).getText().toString());
        assertTrue(field(R.id.edCorreo2).isEnabled());
        assertFalse(field(R.id.edCorreo3).isEnabled());
    }

    @Test // 27–29: a valid address, the phone and the emergency phone are saved; an invalid address is not
    public void saveFields() {
        type(field(R.id.edCorreo2), "x@y.es", true);
        type(field(R.id.edCorreo1), "no es correo", true);
        type(field(R.id.edTlfno), "611", true);
        type(field(R.id.edTlfnoEmergencies), "061", true);
        assertEquals("x@y.es", SyncState.get("ss/" + child + "/e2"));
        type(field(R.id.edCorreo3), "Ana.Ruiz@correo.Example2.es", true);   // a subdomain, capitals and digits
        assertEquals("Ana.Ruiz@correo.Example2.es", SyncState.get("ss/" + child + "/e3"));
        assertEquals("a@b.es", SyncState.get("ss/" + child + "/e1"));
        assertEquals("611", SyncState.get("ss/" + child + "/ph"));
        assertEquals("061", SyncState.get("ss/" + child + "/pe"));
    }

    @Test // 30: the field still being edited is saved when the screen goes to the background, again after it is back
    public void pendingSaveOnPause() {
        type(field(R.id.edTlfno), "622", false);
        pause(screen, true);
        assertEquals("622", SyncState.get("ss/" + child + "/ph"));
        type(field(R.id.edTlfno), "633", false);
        pause(screen, false);
        assertEquals("633", SyncState.get("ss/" + child + "/ph"));
    }

    @Test // 31–33: the help tour; signing out closes; up stores the save state
    public void helpUpAndSession() {
        screen.findViewById(R.id.bar_top_help).performClick();
        assertNotNull(find(screen.getWindow().getDecorView(), HighlightLayout.class));
        AuthManager.signOut();
        settle();
        assertTrue(screen.isFinishing());
        assertTrue(screen.onSupportNavigateUp());
        assertFalse(app.getSharedPreferences("interface", Context.MODE_PRIVATE).getBoolean("disquetesos", true));
    }
}
