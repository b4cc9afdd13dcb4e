package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.advanced.AdvancedFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sync.AuthManager;
import app.ui.HighlightLayout;

/** Jobs A1–A6 of the advanced menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuAdvancedTest {
    private Context app;

    @After
    public void tearDown() {
        AdvancedFlow.tearDown();
    }

    @Before
    public void setUp() {
        app = AdvancedFlow.setUp(1);
    }

    @Test // A1–A4: three rows; each opens its screen or the about dialog with the version
    public void rowsOpenTheirScreens() {
        MenuAdvancedActivity menu = menu(app);
        assertEquals(3, ((android.widget.ListView) menu.findViewById(R.id.lista)).getCount());
        tap(menu, R.id.lista, "Tus ajustes");
        next(menu, AdvancedParentActivity.class);
        pause(menu, true);
        tap(menu, R.id.lista, "Ajustes del hijo");
        next(menu, AdvancedChildActivity.class);
        pause(menu, true);
        tap(menu, R.id.lista, "Acerca de");
        Dialog about = dialog();
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(R.id.txtV)).getText().toString().equals("Versión: 1.0"));
        assertTrue(((TextView) about.findViewById(R.id.txtPS)).getText().toString().endsWith("details?id=" + app.getPackageName()));
    }

    @Test // A5 + A6: the title shows the section's information, the help tour covers the screen; signing out closes the menu
    public void helpAndSessionEnd() {
        MenuAdvancedActivity menu = menu(app);
        menu.findViewById(R.id.bar_top_title).performClick();
        assertEquals(app.getString(R.string.help_info0), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        menu.findViewById(R.id.bar_top_help).performClick();
        assertTrue(find(menu.getWindow().getDecorView(), HighlightLayout.class) != null);
        AuthManager.signOut();
        settle();
        assertTrue(menu.isFinishing());
    }
}
