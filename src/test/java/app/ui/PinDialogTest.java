package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class PinDialogTest {

    private final StringBuilder calls = new StringBuilder();
    private final ActionCallback callback = new ActionCallback() {
        public void onConfirm() { calls.append("confirm "); }
        public void onCancel() { calls.append("cancel "); }
        public void onDismiss() { calls.append("dismiss "); }
        public void onMessage(String message) { calls.append("message:").append(message).append(' '); }
    };
    private AlertDialog dialog;

    @Before
    public void askPin() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsStore.getInstance(activity).setPin("1234");
        new PinDialog(activity).requestPin(0, callback);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rightPinGoesOn() {
        type("1234");
        assertFalse(dialog.isShowing());
        assertEquals("confirm dismiss ", calls.toString());
    }

    @Test
    public void wrongPinIsRefused() {
        type("1111");
        assertTrue(dialog.isShowing());
        assertEquals("", calls.toString());
    }

    private void type(String pin) {
        EditText field = Views.find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
