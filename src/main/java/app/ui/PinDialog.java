package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pelrelio.genio.R;

import app.common.SettingsStore;

/**
 * PIN entry. Steps 0 and 1 check the stored PIN: the right one closes the dialog with onConfirm
 * then onDismiss, a wrong one is refused and the dialog stays open. Steps 2 and 3 take a new PIN
 * and hand it over with onMessage. Cancel calls onCancel only.
 */
public class PinDialog {

    private final Activity activity;

    public PinDialog(Activity activity) {
        this.activity = activity;
    }

    public void requestPin(final int step, final ActionCallback callback) {
        final EditText pin = new EditText(activity);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(step == 2 ? R.string.menspin : step == 3 ? R.string.menspinrep : R.string.pin_actual)
                .setView(pin)
                .setPositiveButton(ButtonLabels.getOkLabel(activity), null)
                .setNegativeButton(activity.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onCancel();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = pin.getText().toString();
                if (step >= 2) {
                    dialog.dismiss();
                    callback.onMessage(text);
                } else if (SettingsStore.getInstance(activity).checkPin(text)) {
                    dialog.dismiss();
                    callback.onConfirm();
                    callback.onDismiss();
                } else {
                    pin.setText("");
                    pin.setError(activity.getString(R.string.pin_incorrecto));
                }
            }
        });
    }
}
