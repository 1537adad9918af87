package com.cymezo.photocollector.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.cymezo.photocollector.R;

/**
 * The start: hosts MainFragment, which shows the login or the home screen and the screens opened
 * from there.
 */
public class MainActivity extends Activity {

    /**
     * A fragment that takes the back press; true means it was handled.
     */
    public interface BackHandler {
        boolean onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.mainActivityContainer, MainFragment.Companion.createInstance())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the fragment in the container is asked. If it is not a BackHandler or returns
        // false, the default handling runs.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.mainActivityContainer);
        if (fragment instanceof BackHandler && ((BackHandler) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
