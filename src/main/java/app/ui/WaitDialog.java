/*
 * Reference-counted wait dialog. Each show call increments a counter and each dismiss call
 * decrements it, so the dialog closes only when the count drops to zero or a forced dismiss
 * arrives. The first show builds a dialog that cannot be cancelled and schedules it to appear
 * after 400 ms, so a dismiss within that time removes it before it is ever seen. Key presses on
 * the dialog are consumed, and back presses are forwarded to the BackListener.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;

public class WaitDialog {

    private AppCompatActivity activity;
    private Handler handler;
    private BackListener backListener;
    private Dialog dialog = null;
    /**
     * The number of show calls not yet matched by a dismiss call.
     */
    private int showCount = 0;

    private Runnable showRunnable = new Runnable() {
        public void run() {
            try {
                if (dialog != null) {
                    dialog.show();
                }
            }
            catch (Exception ex) {
            }
        }
    };

    public WaitDialog(AppCompatActivity activity, BackListener backListener) {
        this.activity = activity;
        this.backListener = backListener;
        this.handler = new Handler();
    }

    public void dismiss(boolean forcedDismiss) {
        try {
            --showCount;
            // Example: two shows and one dismiss leave a count of 1 and the dialog open. An extra
            // dismiss resets the count to 0 instead of letting it go negative.
            if (showCount <= 0 || forcedDismiss) {
                showCount = 0;
                handler.removeCallbacks(showRunnable);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public void show() {
        try {
            if (dialog == null) {
                dialog = new Dialog(activity);
                // ColorDrawable(0) is fully transparent, so only the layout content is visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.setContentView(R.layout.dialog_waitnetwork);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Every key is consumed, not only back, because this always returns true.
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        try {
                            if (keyCode == KeyEvent.KEYCODE_BACK && backListener != null) {
                                backListener.onBackPressed2();
                            }
                        }
                        catch (Exception ex) {
                        }
                        return true; //prevent key propagation
                    }
                });
                dialog = dialog;
                handler.postDelayed(showRunnable, 400); //delay timer before showing the dialog
            }
            showCount++;
        }
        catch (Exception ex) {
            // On failure, the pending show is cancelled and the dialog is dropped; showCount is
            // not incremented if the failure came before that line.
            handler.removeCallbacks(showRunnable);
            dialog = null;
        }
    }

}
