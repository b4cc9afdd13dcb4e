package com.pelrelio.parent.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.set;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.common.AppUtils;
import app.sync.PhoneList;
import app.sync.ServiceManager;
import testutil.LinkedParent;

/** The device chooser of the main menu: list and select, link another phone by QR, name it. */
@RunWith(RobolectricTestRunner.class)
public class ElegirDispositivoTest {
    static final String CODE = "x00112233445566778899aabbccddeeff";
    private ActivityController<ElegirDispositivo> controller;
    private ElegirDispositivo chooser;
    private String uid;
    private String serial;

    @Before
    public void setUp() {
        LinkedParent.reset();
        uid = LinkedParent.signIn(1);
        ServiceManager.setAutoUpdate(true);
        serial = AppUtils.rotateKey(CODE);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    static void wait(int seconds) {
        for (int i = 0; i < seconds * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void open() {
        controller = Robolectric.buildActivity(ElegirDispositivo.class).setup();
        chooser = controller.get();
        wait(1);
    }

    private void scan(String code) {
        chooser.findViewById(R.id.btn_item_float_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent scanner = shadowOf(chooser).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(chooser).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("codeqr", code));
        wait(3);
    }

    @Test // list the linked phones; a tap selects one and closes
    public void listAndSelect() {
        set("de/x2/na", "Eva");
        set("dp/" + uid + "/de/x2", 1);
        wait(1);
        open();
        ListView list = chooser.findViewById(R.id.listaDisp);
        assertEquals(2, list.getAdapter().getCount());
        int eva = new PhoneList(chooser).getDevices().indexOf("x2");
        list.performItemClick(list.getAdapter().getView(eva, null, list), eva, eva);
        assertEquals("x2", PhoneList.SELECTED);
        assertTrue(chooser.isFinishing());
    }

    @Test // reg_device 0 links the scanned phone; once listed it is selected and, unnamed, named
    public void linkAnotherPhoneAndNameIt() {
        set("de/" + serial + "/uid", "c2");
        open();
        scan(CODE);
        assertEquals(1L, get("dp/" + uid + "/de/" + serial));
        assertEquals(serial, PhoneList.SELECTED);
        Dialog name = ShadowDialog.getLatestDialog();
        assertTrue(name.isShowing());
        ((EditText) name.findViewById(R.id.nuevoRegistro)).setText("Eva");
        name.findViewById(R.id.btnOk).performClick();
        wait(1);
        assertEquals("Eva", get("de/" + serial + "/na"));
        ListView list = chooser.findViewById(R.id.listaDisp);   // the chooser follows: the new phone listed by name, in the title
        int eva = new PhoneList(chooser).getDevices().indexOf(serial);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Eva", ((TextView) list.getAdapter().getView(eva, null, list).findViewById(R.id.txtDevice)).getText().toString());
        assertEquals("Eva", ((TextView) chooser.findViewById(R.id.bar_top_title)).getText().toString());
    }

    @Test // reg_device 4: the phone has another parent, who must approve; 2: linking locked
    public void registrationCodes() {
        set("de/" + serial + "/uid", "c2");
        set("dp/other/de/" + serial, 1);
        open();
        scan(CODE);
        assertEquals(chooser.getString(R.string.linkdevicedisabled), ShadowToast.getTextOfLatestToast());
        assertNull(get("dp/" + uid + "/de/" + serial));
        set("de/" + serial + "/ln", 1);
        ShadowToast.reset();
        scan(CODE);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(get("dp/" + uid + "/de/" + serial));
    }

    @Test // the demo phone's code is refused here: nothing is registered
    public void invalidCode() {
        String demo = "x00000000000000000000000000000000";
        set("de/" + AppUtils.rotateKey(demo) + "/uid", "c9");
        open();
        scan(demo);
        assertNull(get("dp/" + uid + "/de/" + AppUtils.rotateKey(demo)));
        assertEquals(LinkedParent.SERIAL, PhoneList.SELECTED);
    }
}
