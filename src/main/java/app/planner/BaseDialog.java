package app.planner;

import android.app.Dialog;

public class BaseDialog extends Dialog {

    /**
     * The constructor is protected, so only subclasses can create instances.
     */
    protected BaseDialog() {
        super(null);
    }
}
