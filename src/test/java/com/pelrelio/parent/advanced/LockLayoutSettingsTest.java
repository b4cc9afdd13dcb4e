package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.advanced.AdvancedFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testutil.SyncState.map;

import android.content.Context;
import android.widget.EditText;

import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Vector;

import app.common.SettingsStore;
import app.sync.AuthManager;
import app.sync.ServiceManager;
import app.sync.SyncManager;
import app.ui.HighlightLayout;
import testutil.SyncState;

/** Jobs E1–E5: the emergency and parent call numbers. */
@RunWith(RobolectricTestRunner.class)
public class LockLayoutSettingsTest {
    private Context app;
    private LockLayoutSettingsActivity screen;

    @After
    public void tearDown() {
        AdvancedFlow.tearDown();
    }

    @Before
    public void setUp() {
        app = AdvancedFlow.setUp(1);
        SyncState.set("ss/" + child, map("pe", "112", "pp", "600111222"));
        MenuAdvancedActivity menu = menu(app);
        tap(menu, R.id.lista, "Ajustes del hijo");
        AdvancedChildActivity a = next(menu, AdvancedChildActivity.class);
        tap(a, R.id.listaAjusAvan, "Ajustes de bloqueo");
        screen = next(a, LockLayoutSettingsActivity.class);
    }

    @Test // E1–E3: the stored numbers show; a changed number is saved when the field is left or the screen paused
    public void loadAndSave() {
        EditText emergency = screen.findViewById(R.id.edTlfnoEmergencies);
        EditText parent = screen.findViewById(R.id.edPhoneParent);
        assertEquals("112", emergency.getText().toString());
        assertEquals("600111222", parent.getText().toString());
        type(emergency, "061", true);
        type(parent, "611222333", true);
        assertEquals("061", SyncState.get("ss/" + child + "/pe"));
        assertEquals("611222333", SyncState.get("ss/" + child + "/pp"));
        type(emergency, "062", false);   // still in the field: saved when the screen goes to the background, again after it is back
        pause(screen, true);
        assertEquals("062", SyncState.get("ss/" + child + "/pe"));
        type(emergency, "063", false);
        pause(screen, false);
        assertEquals("063", SyncState.get("ss/" + child + "/pe"));
    }

    @Test // E4 + E5: a refresh leaves no listener behind; the help tour; signing out closes; up stores the save state
    public void upAndSession() throws Exception {
        ServiceManager.getInstance(app).checkAndNotify();
        settle();
        screen.findViewById(R.id.bar_top_help).performClick();
        assertNotNull(find(screen.getWindow().getDecorView(), HighlightLayout.class));
        AuthManager.signOut();
        settle();
        assertTrue(screen.isFinishing());
        SettingsStore.getInstance(app).setDisqueteAjustaVanBloq(true);
        assertTrue(screen.onSupportNavigateUp());
        assertFalse(SettingsStore.getInstance(app).isDisqueteAjustaVanBloq());
        close(screen);
        Field f = SyncManager.class.getDeclaredField("listeners");
        f.setAccessible(true);
        assertFalse(((Vector<?>) f.get(null)).contains(screen));
    }
}
