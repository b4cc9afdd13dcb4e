package com.pelrelio.parent.navigator;

import app.dialog.FilterListFragment;

public class NavigatorOption extends FilterListFragment
{
    /**
     * Public, so the fragment manager can create it again when the screen is recreated; the fixed
     * argument 4 is passed to FilterListFragment.
     */
    public NavigatorOption() {
    
        super(4);
    }
}
