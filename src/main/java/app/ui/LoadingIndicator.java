package app.ui;

import androidx.appcompat.app.AppCompatActivity;

/** Waiting indicator for a screen's own loads: the same ref-counted dialog as WaitDialog. */
public class LoadingIndicator extends WaitDialog {

    public LoadingIndicator(AppCompatActivity activity, BackListener backListener) {
        super(activity, backListener);
    }
}
