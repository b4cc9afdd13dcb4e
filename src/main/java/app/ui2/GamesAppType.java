package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class GamesAppType extends AllAppsFragment {
    public GamesAppType(){
        // Sets filterIndex to 4, the games entry's index in ModeDialogs.
        filterIndex=4;
    }

}
