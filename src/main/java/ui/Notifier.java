package ui;

import android.app.Activity;
import android.widget.Toast;

/** Shows a short message on the screen; cancel(true) takes a shown message away at once. */
public class Notifier {

    private final Activity activity;
    private Toast toast;

    public Notifier(Activity activity) {
        this.activity = activity;
    }

    public void show(String message) {
        cancel(true);
        toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public void cancel(boolean now) {
        if (toast != null && now) {
            toast.cancel();
        }
        toast = null;
    }
}
