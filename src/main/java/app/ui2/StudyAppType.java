package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class StudyAppType extends AllAppsFragment{
    public StudyAppType(){
        // Sets filterIndex to 3, the study entry's index in ModeDialogs.
        filterIndex=3;
    }
}
