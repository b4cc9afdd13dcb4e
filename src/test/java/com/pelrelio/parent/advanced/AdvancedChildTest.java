package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.advanced.AdvancedFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.register.SplashPhoneKid;
import com.pelrelio.parent.sos.ActivitySOS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.common.SettingsStore;
import app.sync.AuthManager;
import app.ui.HighlightLayout;
import testutil.LinkedParent;
import testutil.SyncState;

/** Jobs C1–C8, C11, C12: the child phone's advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedChildTest {
    private Context app;

    @After
    public void tearDown() {
        AdvancedFlow.tearDown();
    }

    private AdvancedChildActivity open(int role) {
        app = AdvancedFlow.setUp(role);
        MenuAdvancedActivity menu = menu(app);
        tap(menu, R.id.lista, "Ajustes del hijo");
        return next(menu, AdvancedChildActivity.class);
    }

    private static List<String> rows(AdvancedChildActivity a) {
        ListView list = a.findViewById(R.id.listaAjusAvan);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add(((AdvancedOptions) list.getItemAtPosition(i)).getTitle());
        return out;
    }

    @Test // C1: an admin gets every row; a parent with only some rights gets the unlink row (and lock with bit 32768)
    public void rowsByRole() {
        assertEquals("[Otros padres, Ajustes de bloqueo, SOS, Cambiar el nombre del hijo, Restablecer de fábrica, "
                + "Borrar historiales, Desvincularme de este teléfono]", rows(open(1)).toString());
        assertEquals("[Desvincularme de este teléfono]", rows(open(2)).toString());
        assertEquals("[Ajustes de bloqueo, Desvincularme de este teléfono]", rows(open(32768)).toString());
    }

    @Test // C2–C4: other parents, SOS and lock settings open their screens
    public void rowsOpenScreens() {
        AdvancedChildActivity a = open(1);
        tap(a, R.id.listaAjusAvan, "Otros padres");
        next(a, OtherParentActivity.class);
        tap(a, R.id.listaAjusAvan, "SOS");
        next(a, ActivitySOS.class);
        tap(a, R.id.listaAjusAvan, "Ajustes de bloqueo");
        next(a, LockLayoutSettingsActivity.class);
    }

    @Test // C5: the child's new name lands on its device node
    public void renameChild() {
        AdvancedChildActivity a = open(1);
        tap(a, R.id.listaAjusAvan, "Cambiar el nombre del hijo");
        Dialog d = dialog();
        assertEquals("Leo", ((EditText) d.findViewById(R.id.nuevoRegistro)).getText().toString());
        ((EditText) d.findViewById(R.id.nuevoRegistro)).setText("Eva");
        click(d, R.id.btnOk);
        assertEquals("Eva", SyncState.get("de/" + child + "/na"));
    }

    @Test // C6: the checked histories (calls, locations, internet) are deleted after PIN and confirmation
    public void deleteHistories() {
        AdvancedChildActivity a = open(1);
        SyncState.set("ch/" + child + "/x", 1);
        SyncState.set("ih/" + child + "/x", 1);
        SyncState.set("po/" + child + "/x", 1);
        SettingsStore.getInstance(app).setExisteNav(child, true);
        tap(a, R.id.listaAjusAvan, "Borrar historiales");
        Dialog d = dialog();
        click(d, R.id.reestablecerFabric);
        click(d, R.id.reestablecerPhoneKid);
        click(d, R.id.btnOk);
        pin("1234");
        click(dialog(), R.id.btnOk);
        assertNull(SyncState.get("ch/" + child));
        assertNull(SyncState.get("po/" + child));
        assertNotNull(SyncState.get("ih/" + child));
    }

    @Test // C7: PIN, two confirmations, then the child's wi flag asks for the factory reset
    public void factoryReset() {
        AdvancedChildActivity a = open(1);
        tap(a, R.id.listaAjusAvan, "Restablecer de fábrica");
        pin("1234");
        click(dialog(), R.id.btnOk);
        assertEquals(app.getString(R.string.msgrestablecerfabric), ((TextView) dialog().findViewById(R.id.txtMsg)).getText().toString());
        click(dialog(), R.id.btnOk);
        assertEquals(2L, SyncState.get("de/" + child + "/wi"));
    }

    @Test // C8: unlink me, with the account deleted (offered for the only phone): the link and the account go,
    // the parent is signed out and the launcher opens
    public void unlinkMe() {
        AdvancedChildActivity a = open(1);
        SyncState.set("dp/" + uid + "/de/" + LinkedParent.SERIAL, null);
        settle();
        tap(a, R.id.listaAjusAvan, "Desvincularme de este teléfono");
        pin("1234");
        Dialog d = dialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.chDeleteUser).getVisibility());
        ((CheckBox) d.findViewById(R.id.chDeleteUser)).setChecked(true);
        d.findViewById(R.id.btnOk).performClick();
        settle();
        assertNull(SyncState.get("dp/" + uid));
        assertNull(SyncState.get(".auth/" + uid));
        assertFalse(SettingsStore.getInstance(app).isUnlinkLastStarted());
        assertFalse(AuthManager.isLoggedIn());
        assertEquals(SplashPhoneKid.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test // C11: each info pop-up shows its title and message
    public void infoPopups() throws Exception {
        AdvancedChildActivity a = open(1);
        String[] names = {"info1", "info2", "info3", "info4", "info5", "info6", "info7", "info10", "info11"};
        int[] titles = {R.string.borrarhistint, R.string.borrarhistllam, R.string.borrargeoloc, R.string.restablecerdesktop,
                R.string.restablecerfabric, R.string.restablecerphonekid, R.string.liberarborr, R.string.borrarconfpadre, R.string.borrarconfhijo};
        for (int i = 0; i < names.length; i++) {
            AdvancedChildActivity.class.getMethod(names[i], android.view.View.class).invoke(a, (Object) null);
            assertEquals(app.getString(titles[i]), ((TextView) dialog().findViewById(R.id.txtTitulo)).getText().toString());
            click(dialog(), R.id.btnOk);
        }
    }

    @Test // C12: offline on return shows the wait dialog; the help tour; signing out closes
    public void sessionAndHelp() {
        AdvancedChildActivity a = open(1);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pause(a, true);
        assertTrue(dialog().isShowing());
        a.findViewById(R.id.bar_top_help).performClick();
        assertNotNull(find(a.getWindow().getDecorView(), HighlightLayout.class));
        AuthManager.signOut();
        settle();
        assertTrue(a.isFinishing());
    }
}
