package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class GeneralAppType extends AllAppsFragment {
    public GeneralAppType(){
        // Sets filterIndex to 0, a value the ModeDialogs picker never offers.
        filterIndex=0;
    }
}
