package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class CameraAppType extends AllAppsFragment {
    public CameraAppType(){
        // Sets filterIndex to 7, the camera entry's index in ModeDialogs.
        filterIndex=7;
    }
}
