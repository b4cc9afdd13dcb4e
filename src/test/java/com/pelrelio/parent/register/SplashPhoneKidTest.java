package com.pelrelio.parent.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.set;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.pelrelio.genio.R;
import com.pelrelio.parent.Main2Activity;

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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.chat.ChatNotifier;
import app.chat.ChatState;
import app.common.AppUtils;
import app.common.SettingsStore;
import app.sync.AuthManager;
import app.sync.ServiceManager;
import testutil.LinkedParent;

/** The launcher's jobs: first run of a new parent, PIN of a returning parent, PIN recovery, exit. */
@RunWith(RobolectricTestRunner.class)
public class SplashPhoneKidTest {
    static final String CODE = "x0123456789abcdef0123456789abcdef";
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private SplashPhoneKid splash;
    private String serial;

    @Before
    public void setUp() {
        ChatState.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        serial = AppUtils.rotateKey(CODE);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        ChatState.end();
    }

    static void wait(int seconds) {
        for (int i = 0; i < seconds * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void launch() {
        ActivityController<SplashPhoneKid> c = Robolectric.buildActivity(SplashPhoneKid.class).setup();
        opened.add(c);
        splash = c.get();
        wait(4);
    }

    /** The user scrolls the page shown to its end (what makes its Next appear). */
    private void readPage() {
        ReflectionHelpers.callInstanceMethod(splash.pager.getViewTreeObserver(), "dispatchOnScrollChanged");
        wait(1);
    }

    private void click(View view) {
        view.performClick();
        wait(1);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's field and presses its OK. */
    private void answer(int field, String text) {
        Dialog d = dialog();
        ((EditText) d.findViewById(field)).setText(text);
        click(d.findViewById(R.id.btnOk));
    }

    private Intent started() {
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Welcome, terms, permissions and QR pages, the account picker and the scanner stand-in. */
    private void scanChildPhone(String code) {
        launch();
        assertEquals(View.VISIBLE, splash.nextButton.getVisibility());
        click(splash.nextButton);
        readPage();
        click(splash.findViewById(R.id.chTerms));
        click(splash.nextButton);
        readPage();
        click(splash.nextButton);
        readPage();
        click(splash.nextScanButton);
        Intent picker = started();
        shadowOf(splash).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, LinkedParent.EMAIL));
        wait(1);
        Intent scanner = started();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(splash).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("codeqr", code));
        wait(1);
    }

    private void createPin() {
        readPage();
        click(splash.nextButton);
        answer(R.id.nuevoRegistro, LinkedParent.PIN);
        answer(R.id.nuevoRegistro, LinkedParent.PIN);
        wait(2);
    }

    @Test // job 1: welcome to main menu, through reg_user, reg_device and list_parents
    public void newParentLinksChildPhoneAndReachesMainMenu() {
        set("de/" + serial + "/uid", "c1");
        scanChildPhone(CODE);
        createPin();
        assertEquals(4, splash.pager.getCurrentItem());
        readPage();
        click(splash.nextButton);
        answer(R.id.nuevoRegistro, "Ana");
        click(splash.nextButton);
        answer(R.id.nuevoRegistro, "Leo");
        assertEquals(View.VISIBLE, splash.doneButton.getVisibility());
        click(splash.doneButton);
        assertEquals(Main2Activity.class.getName(), started().getComponent().getClassName());
        Map<?, ?> parents = (Map<?, ?>) get("dp");
        String uid = (String) parents.keySet().iterator().next();
        assertEquals(1L, get("dp/" + uid + "/de/" + serial));
        assertEquals("Ana", get("dp/" + uid + "/na"));
        assertEquals("Leo", get("de/" + serial + "/na"));
        assertEquals(LinkedParent.EMAIL, get(".auth/" + uid + "/email"));
    }

    @Test // job 1: a second PIN that differs asks for the PIN again, with the error shown
    public void mismatchedPinAsksAgain() {
        set("de/" + serial + "/uid", "c1");
        scanChildPhone(CODE);
        readPage();
        click(splash.nextButton);
        answer(R.id.nuevoRegistro, LinkedParent.PIN);
        answer(R.id.nuevoRegistro, "9999");
        assertTrue(dialog().isShowing());
        assertEquals(splash.getString(R.string.pinerror), ((TextView) dialog().findViewById(R.id.txtError)).getText().toString());
        answer(R.id.nuevoRegistro, LinkedParent.PIN);
        answer(R.id.nuevoRegistro, LinkedParent.PIN);
        wait(2);
        assertEquals(4, splash.pager.getCurrentItem());
    }

    @Test // the terms page opens the terms and privacy dialogs; Next waits for the box; no LISTO there
    public void termsPageShowsTermsAndPrivacy() {
        launch();
        click(splash.nextButton);
        readPage();
        assertEquals(View.GONE, splash.nextButton.getVisibility());
        assertEquals(View.GONE, splash.doneButton.getVisibility());
        click(splash.findViewById(R.id.labelTerms));
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.webviewHtml));
        click(dialog().findViewById(R.id.btnOk));
        click(splash.findViewById(R.id.labelPrivacy));
        assertTrue(dialog().isShowing());
        click(dialog().findViewById(R.id.btnOk));
        click(splash.findViewById(R.id.chTerms));
        assertEquals(View.VISIBLE, splash.nextButton.getVisibility());
    }

    @Test // an invalid code opens the scanner again; no PIN page
    public void invalidQrCodeScansAgain() {
        scanChildPhone("not-a-code");
        assertEquals(CaptureActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(3, splash.pager.getCurrentItem());
    }

    @Test // reg_device 2 (linking locked): refused page, scan again; 4: waits on de/<serial> for approval
    public void registrationRefusedThenPending() {
        set("de/" + serial + "/uid", "c1");
        set("de/" + serial + "/ln", 1);
        set("dp/other/de/" + serial, 1);
        scanChildPhone(CODE);
        createPin();
        assertEquals(9, splash.pager.getCurrentItem());
        String uid = (String) ((Map<?, ?>) get(".auth")).keySet().iterator().next();
        assertNull(get("dp/" + uid));
        set("de/" + serial + "/ln", 0);
        click(splash.findViewById(R.id.btnRetryQr));
        assertEquals(3, splash.pager.getCurrentItem());
        readPage();
        click(splash.nextScanButton);
        shadowOf(splash).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("codeqr", CODE));
        wait(2);
        assertEquals(9, splash.pager.getCurrentItem());
        set("dp/" + uid + "/de/" + serial, 33790); // the other parent approves (validate_device)
        wait(12);
        assertEquals(4, splash.pager.getCurrentItem()); // linked: on to the names
    }

    private void returningParent() {
        LinkedParent.signIn(1);
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setInicioPhoneKid(true);
        launch();
        assertEquals(7, splash.pager.getCurrentItem());
    }

    private void typePin(String pin) {
        ((EditText) splash.findViewById(R.id.nuevoRegistro)).setText(pin);
        click(splash.findViewById(R.id.btnStart));
        wait(1);
    }

    @Test // job 2: the PIN page of a parent who locked the app opens the main menu with the right PIN
    public void returningParentTypesPin() {
        returningParent();
        typePin(LinkedParent.PIN);
        assertEquals(Main2Activity.class.getName(), started().getComponent().getClassName());
    }

    @Test // wrong PINs: no menu and no new launcher, the session and chat notifications run on; warnings on the 2nd and 3rd, the 4th closes the app
    public void wrongPinCount() {
        returningParent();
        ChatNotifier.getInstance(splash); // started by the main menu before the app was locked
        typePin("0000");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ServiceManager.getInstance(splash).isRunning());
        TextView error = splash.findViewById(R.id.txtError);
        assertEquals(View.GONE, error.getVisibility());
        typePin("0000");
        assertEquals(splash.getString(R.string.pinintento2), error.getText().toString());
        typePin("0000");
        assertEquals(splash.getString(R.string.pinintento3), error.getText().toString());
        assertTrue(!splash.isFinishing());
        typePin("0000");
        assertTrue(splash.isFinishing());
        assertNull(started());
        set("my/" + AuthManager.getUserEmail() + "/cr/" + ChatState.ROOM, 1);
        ChatState.message(ChatState.ROOM, "m1", ChatState.ROOM, "Hola", System.currentTimeMillis());
        wait(2);
        assertEquals(1, ChatNotifier.getUnreadCount(ChatState.ROOM));
    }

    @Test // job 3: the typed e-mail must be the account's; then recover_pin mails the PIN
    public void pinRecovery() {
        returningParent();
        click(splash.findViewById(R.id.txtRecoverPin));
        answer(R.id.edCorreo, "otro@example.com");
        assertEquals(splash.getString(R.string.errormail), ((TextView) dialog().findViewById(R.id.txtMsg)).getText().toString());
        assertNull(get(".outbox"));
        click(dialog().findViewById(R.id.btnOk));
        click(splash.findViewById(R.id.txtRecoverPin));
        answer(R.id.edCorreo, LinkedParent.EMAIL);
        Map<?, ?> mail = (Map<?, ?>) ((Map<?, ?>) get(".outbox")).values().iterator().next();
        assertEquals("recover_pin", mail.get("kind"));
        assertEquals(LinkedParent.EMAIL, mail.get("_p_"));
        assertEquals(splash.getString(R.string.enviomail), ShadowToast.getTextOfLatestToast());
    }

    @Test // job 4: skip leaves; back once warns, twice leaves
    public void skipAndBackTwice() {
        launch();
        click(splash.skipButton);
        assertTrue(splash.isFinishing());
        launch();
        splash.onBackPressed();
        assertEquals(splash.getString(R.string.dosvecessalir), ShadowToast.getTextOfLatestToast());
        assertTrue(!splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }

    @Test // job 4 and no network: offline, the waiting dialog shows and registration is not sent
    public void offlineShowsWaitingDialog() {
        set("de/" + serial + "/uid", "c1");
        scanChildPhone(CODE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        app.ui.NetworkReceiver.notifyListeners(splash);
        wait(1);
        assertTrue(dialog().isShowing());
        createPin();
        assertNull(get("dp"));
    }
}
