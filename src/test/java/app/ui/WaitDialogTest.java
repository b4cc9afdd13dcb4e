package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WaitDialogTest {

    public static class Screen extends AppCompatActivity implements BackListener {
        int backs;

        @Override
        public void onBackPressed2() {
            backs++;
        }
    }

    @Test
    public void showsAfterDelayClosesOnLastDismissAndPassesBackKey() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        WaitDialog wait = new LoadingIndicator(screen, screen);
        wait.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, screen.backs);
        assertTrue(dialog.isShowing());

        wait.show();
        wait.dismiss(false);
        assertTrue(dialog.isShowing());
        wait.dismiss(false);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissWithinTheDelayNeverShows() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        WaitDialog wait = new WaitDialog(screen, screen);
        wait.show();
        wait.show();
        wait.dismiss(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
