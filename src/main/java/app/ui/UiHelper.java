package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelrelio.genio.R;

import app.util.ImageUtils;

/** Screen helpers shared by every screen: toolbar with help, child status line, help tour. */
public class UiHelper {

    /** The toolbar's two help actions: a tap on the title and the help button. */
    public interface ToolbarListener {
        /** The screen's information dialog (HelpDialog). */
        void onInfoClick();
        /** The highlight tour (showHelp). */
        void onHelpClick();
    }

    /**
     * Puts the title bar (layout bar_top: title bar_top_title, status line, help button) into the
     * screen's action bar: the given Toolbar (for screens whose theme has no window bar), or the
     * window's action bar when toolbar is null. A null listener hides the help button. Returns
     * the status line, which showChildStatus fills.
     */
    public static TextView setupToolbar(Toolbar toolbar, AppCompatActivity activity, String title, final ToolbarListener listener) {
        View bar = LayoutInflater.from(activity).inflate(R.layout.bar_top, null);
        TextView titleView = bar.findViewById(R.id.bar_top_title);
        View helpButton = bar.findViewById(R.id.bar_top_help);
        titleView.setText(title);
        if (listener == null) {
            helpButton.setVisibility(View.GONE);
        } else {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInfoClick();
                }
            });
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onHelpClick();
                }
            });
        }
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(bar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
        return (TextView) bar.findViewById(R.id.bar_top_status);
    }

    /** Shows the selected child's name in the status line, coloured by its connection state. */
    public static void showChildStatus(Activity activity, TextView statusView, String childName, boolean connected) {
        statusView.setText(childName);
        statusView.setTextColor(activity.getResources().getColor(connected ? R.color.deviceBarSelectedAndConnected : R.color.bar_status_off));
        statusView.setVisibility(childName == null || childName.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts the highlight tour of arrayRes (a string-array, one step per item: see HighlightLayout)
     * over the activity. Each tap moves to the next step; the tap after the last ends the tour.
     */
    public static void showHelp(Activity activity, int sizeDp, int arrayRes, HighlightLayout.HighlightListener listener) {
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        final String[] steps = activity.getResources().getStringArray(arrayRes);
        final HighlightLayout layout = new HighlightLayout(activity, sizeDp, steps);
        layout.setOnClickListener(new View.OnClickListener() {
            private int step = 0;

            @Override
            public void onClick(View v) {
                step++;
                if (step < steps.length) {
                    layout.setCountTag(step);
                    layout.invalidate();
                } else {
                    layout.showAt(null, 0);
                    root.removeView(layout);
                }
            }
        });
        root.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Called from the screens' onResume: a running tour looks for its target again. */
    public static void onActivityResumed(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof HighlightLayout) {
                ((HighlightLayout) root.getChildAt(i)).refresh();
            }
        }
    }

    /** Dims what lies behind the window by percent (0 = no dim). */
    public static void dimBackground(Activity activity, int percent) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.dimAmount = percent / 100f;
        activity.getWindow().setAttributes(params);
        if (percent > 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(ButtonLabels.getOkLabel(activity), null)
                .show();
    }

    /** A grey copy of the drawable; the original is left as it is. */
    public static Drawable toGrayscale(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable grey = (state != null ? state.newDrawable() : drawable).mutate();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        grey.setColorFilter(new ColorMatrixColorFilter(matrix));
        return grey;
    }

    public static int toPixels(float dp, Context context) {
        return ImageUtils.dpToPx(dp, context);
    }
}
