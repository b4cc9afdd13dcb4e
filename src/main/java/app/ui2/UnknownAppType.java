package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class UnknownAppType extends AllAppsFragment {
    public UnknownAppType(){
        // Sets filterIndex to -1, outside every index ModeDialogs offers.
        filterIndex=-1;
    }
}
