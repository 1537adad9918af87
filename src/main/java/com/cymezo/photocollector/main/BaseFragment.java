package com.cymezo.photocollector.main;

import android.support.v4.app.Fragment;

/**
 * Fragment that forwards back presses to its content fragment if that fragment also handles them.
 */
public class BaseFragment extends Fragment implements MainActivity.BackHandler {

    // Child fragment that gets the back press first; none by default.
    protected Fragment getContentFragment() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        Fragment fragment = getContentFragment();
        // Returns false when there is no child or it does not take the press, leaving the activity
        // to use default back handling.
        return fragment != null && (fragment instanceof MainActivity.BackHandler) && ((MainActivity.BackHandler) fragment).onBackPressed();
    }
}
