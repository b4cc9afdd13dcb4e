package app.ui2;

import android.app.Dialog;

public interface OptionSelectListener {
    /**
     * optionName is the chosen mode index as text, or empty when the dialog closes without a pick.
     */
    public boolean onOptionSelected( Dialog d, String pckName, String []permitions, String optionName);
}
