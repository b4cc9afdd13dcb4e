package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class MediaAppType extends AllAppsFragment {
    public MediaAppType(){
        // Sets filterIndex to 6, the media player entry's index in ModeDialogs.
        filterIndex=6;
    }
}
