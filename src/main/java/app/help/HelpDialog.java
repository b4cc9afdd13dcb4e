package app.help;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.pelrelio.genio.R;

import app.common.SettingsStore;

/**
 * Information about one section of the app (the section is the screen's role flag: 0 main menu,
 * 2 listen to me, 4 planner, 8 modes of use, 16 apps, 64 configuration, 128 geolocation,
 * 256 calls, 512 internet, 32768 advanced). Its text is the string help_info&lt;section&gt;. The
 * "don't show again" box stores SettingsStore.setShowHelp(section, false).
 */
public class HelpDialog {

    private final Context context;
    private final int section;

    public HelpDialog(Context context, int section) {
        this.context = context;
        this.section = section;
    }

    public boolean shouldShow() {
        return SettingsStore.getInstance(context).isShowHelp(section);
    }

    public void show() {
        int text = context.getResources().getIdentifier("help_info" + section, "string", context.getPackageName());
        final CheckBox noMore = new CheckBox(context);
        noMore.setText(R.string.help_nomostrar);
        new AlertDialog.Builder(context)
                .setTitle(R.string.help_titulo)
                .setMessage(text != 0 ? text : R.string.help_info0)
                .setView(noMore)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (noMore.isChecked()) {
                            SettingsStore.getInstance(context).setShowHelp(section, false);
                        }
                    }
                })
                .show();
    }
}
