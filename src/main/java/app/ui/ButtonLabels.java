/*
 * Static helpers that set string resources on buttons as their labels. For ok, yes, no and delete,
 * a getter returns the label and a matching "pressed" getter returns the same resource; when the
 * button is a SpanButton, the pressed text is set as well. Cancel and save read their resources
 * directly, so they never set a pressed text. Every method swallows exceptions. The getters fall
 * back to an empty string, which a setter then applies as the label. A setter that fails part way
 * leaves the button as the failure found it.
 */
package app.ui;

import android.content.Context;
import android.widget.Button;

import com.pelrelio.genio.R;
import com.pelrelio.parent.component.SpanButton;

public class ButtonLabels {

    public static void setOkButton(Context context, Button button) {
        try {
            button.setText(getOkLabel(context));
            // Only a SpanButton gets a separate pressed text; a plain Button keeps just the normal
            // label.
            if (button instanceof SpanButton) {
                ((SpanButton) button).setTextPressed(getOkLabelPressed(context));
            }
        }
        catch (Exception ex) {
        }
    }

    public static void setCancelButton(Context context, Button button) {
        try {
            // The resource is read here rather than through a getter, so a failure leaves the old
            // text in place instead of setting an empty one.
            button.setText(context.getString(R.string.cancelar));
        }
        catch (Exception ex) {
        }
    }

    public static void setNoButton(Context context, Button button) {
        try {
            button.setText(getNoLabel(context));
            if (button instanceof SpanButton) {
                ((SpanButton) button).setTextPressed(getNoLabelPressed(context));
            }
        }
        catch (Exception ex) {
        }
    }

    public static void setYesButton(Context context, Button button) {
        try {
            button.setText(getYesLabel(context));
            if (button instanceof SpanButton) {
                ((SpanButton) button).setTextPressed(getYesLabelPressed(context));
            }
        }
        catch (Exception ex) {
        }
    }

    public static void setSaveButton(Context context, Button button) {
        try {
            button.setText(context.getString(R.string.guardar));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Takes a SpanButton directly, unlike the other setters, and has no body.
     */
    public static void clearButton(Context c, SpanButton button) {

    }

    public static void setDeleteButton(Context context, Button button) {
        try {
            button.setText(getDeleteLabel(context));
            if (button instanceof SpanButton) {
                ((SpanButton) button).setTextPressed(getDeleteLabelPressed(context));
            }
        }
        catch (Exception ex) {
        }
    }

    public static CharSequence getOkLabel(Context context) {
        try {
            return context.getString(R.string.ok);
        }
        catch (Exception ex) {
            // This empty fallback becomes the visible label when setOkButton calls this getter
            // with a failing Context.
            return "";
        }
    }

    /**
     * Resolves the same resource as getOkLabel, so the normal and pressed texts match; the yes, no
     * and delete pairs below follow the same pattern.
     */
    public static CharSequence getOkLabelPressed(Context context) {
        try {
            return context.getString(R.string.ok);
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static CharSequence getYesLabel(Context context) {
        try {
            return context.getString(R.string.si);
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static CharSequence getYesLabelPressed(Context context) {
        try {
            return context.getString(R.string.si);
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static CharSequence getNoLabel(Context context) {
        try {
            return context.getString(R.string.no);
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static CharSequence getNoLabelPressed(Context context) {
        try {
            return context.getString(R.string.no);
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static CharSequence getDeleteLabel(Context context) {
        try {
            return context.getString(R.string.borrar);
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static CharSequence getDeleteLabelPressed(Context context) {
        try {
            return context.getString(R.string.borrar);
        }
        catch (Exception ex) {
            return "";
        }
    }
}
