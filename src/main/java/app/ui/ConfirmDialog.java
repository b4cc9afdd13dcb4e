package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/** Yes/no question: yes calls onConfirm, no (or back) calls onCancel. */
public class ConfirmDialog {

    private final Activity activity;

    public ConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String message, final ConfirmListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(ButtonLabels.getYesLabel(activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(ButtonLabels.getNoLabel(activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.show();
    }
}
