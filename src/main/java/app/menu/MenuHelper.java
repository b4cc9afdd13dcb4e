package app.menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/** Builder of a small progress dialog: icon, spinner and message in one colour. */
public class MenuHelper {

    private final Context context;
    private final AppCompatDialog dialog;
    private final ImageView icon;
    private final ProgressBar progress;
    private final TextView message;

    public MenuHelper(Context context) {
        this.context = context;
        dialog = new AppCompatDialog(context);
        LinearLayout layout = new LinearLayout(context);
        icon = new ImageView(context);
        progress = new ProgressBar(context);
        message = new TextView(context);
        layout.addView(icon);
        layout.addView(progress);
        layout.addView(message);
        dialog.setContentView(layout);
    }

    public MenuHelper setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public MenuHelper setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        return this;
    }

    public MenuHelper setMessage(String text) {
        message.setText(text);
        return this;
    }

    public MenuHelper setColor(int colorRes) {
        int color = context.getResources().getColor(colorRes);
        message.setTextColor(color);
        icon.setColorFilter(color);
        progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return this;
    }
}
