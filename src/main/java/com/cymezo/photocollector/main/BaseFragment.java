package com.cymezo.photocollector.main;

import android.support.v4.b.m;

/**
 * Fragment that forwards back presses to its content fragment if that fragment also handles them.
 */
public class BaseFragment extends m implements MainActivity.BackHandler {

    // Child fragment that gets the back press first; none by default.
    protected m getContentFragment() {
        return null;
    }

    @Override
    public boolean handleBackPressed() {
        m fragment = getContentFragment();
        // Returns false when there is no child or it does not take the press, leaving the activity
        // to use default back handling.
        return fragment != null && (fragment instanceof MainActivity.BackHandler) && ((MainActivity.BackHandler) fragment).handleBackPressed();
    }
}
