package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class SocialAppType extends AllAppsFragment {

    public SocialAppType(){
        // Sets filterIndex to 8, the social entry's index in ModeDialogs.
        filterIndex=8;
    }
}
