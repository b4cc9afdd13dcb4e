package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.SettingsStore;
import app.help.HelpDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolbarHelpTest {

    /** A screen wired as the app's screens wire their toolbar (title = info, button = tour). */
    private AppCompatActivity screen() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextView status = UiHelper.setupToolbar(null, activity, "Hola, Ana", new UiHelper.ToolbarListener() {
            public void onInfoClick() {
                HelpDialog dialog = new HelpDialog(activity, 0);
                if (dialog.shouldShow()) dialog.show();
            }
            public void onHelpClick() {
                UiHelper.showHelp(activity, 64, R.array.help_start, new HighlightLayout.HighlightListener() {});
            }
        });
        UiHelper.showChildStatus(activity, status, "Lucas", true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper and draws one frame of the window, as the screen would. */
    private static void frame(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoDialogRemembersDontShowAgain() {
        AppCompatActivity activity = screen();
        assertEquals("Lucas", ((TextView) activity.findViewById(R.id.bar_top_status)).getText().toString());
        activity.findViewById(R.id.bar_top_title).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Views.find(dialog.getWindow().getDecorView(), CheckBox.class).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsStore.getInstance(activity).isShowHelp(0));

        activity.findViewById(R.id.bar_top_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tourHighlightsEachTargetAndEndsOnTap() {
        AppCompatActivity activity = screen();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        activity.findViewById(R.id.bar_top_help).performClick();
        frame(activity);
        HighlightLayout tour = Views.find(decor, HighlightLayout.class);
        assertNotNull(tour);

        int[] titleAt = new int[2];
        activity.findViewById(R.id.bar_top_title).getLocationInWindow(titleAt);
        ImageView touch = Views.find(tour, ImageView.class);
        assertEquals(titleAt[1] + activity.findViewById(R.id.bar_top_title).getHeight() / 2,
                ((ViewGroup.MarginLayoutParams) touch.getLayoutParams()).topMargin);

        tour.performClick();
        frame(activity);
        int[] helpAt = new int[2];
        activity.findViewById(R.id.bar_top_help).getLocationInWindow(helpAt);
        int size = ((ViewGroup.MarginLayoutParams) touch.getLayoutParams()).width;
        assertEquals(helpAt[0] + activity.findViewById(R.id.bar_top_help).getWidth() / 2 - size / 2,
                ((ViewGroup.MarginLayoutParams) touch.getLayoutParams()).leftMargin);

        tour.performClick();
        frame(activity);
        assertNull(Views.find(tour, ImageView.class));
        tour.performClick();
        frame(activity);
        assertNull(Views.find(decor, HighlightLayout.class));
    }
}
