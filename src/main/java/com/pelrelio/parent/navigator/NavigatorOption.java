package com.pelrelio.parent.navigator;

import app.dialog.FilterListFragment;

public class NavigatorOption extends FilterListFragment
{
    /**
     * Only code in this package can create it; the fixed argument 4 is passed to
     * FilterListFragment.
     */
    NavigatorOption() {
    
        super(4);
    }
}
