package app.ui2;

import com.pelrelio.parent.apps.AllAppsFragment;

public class EbookAppType extends AllAppsFragment {
    public EbookAppType(){
        // Sets filterIndex to 5, the ebook entry's index in ModeDialogs.
        filterIndex=5;
    }
}
