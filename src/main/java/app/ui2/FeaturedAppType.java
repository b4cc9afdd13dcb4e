package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class FeaturedAppType extends AllAppsFragment {

    public FeaturedAppType(){
        // Sets filterIndex to 1, the featured entry's index in ModeDialogs.
        filterIndex=1;
    }
}
