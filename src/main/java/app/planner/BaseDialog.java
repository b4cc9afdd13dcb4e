/*
 * A Dialog subclass whose constructor is protected, so only subclasses and same-package code can
 * create one.
 */
package app.planner;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

    protected BaseDialog(Context context) {
        super(context);
    }
}
