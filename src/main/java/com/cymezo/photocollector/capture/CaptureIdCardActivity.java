package com.cymezo.photocollector.capture;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.cymezo.photocollector.R;

/**
 * Takes one ID card photo into the file named by KEY_IMAGE_PATH_EXTRA: the preview first, then
 * the result screen on its back stack. RESULT_OK means the photo was confirmed.
 */
public class CaptureIdCardActivity extends Activity {
    public static final String KEY_IMAGE_PATH_EXTRA = "image_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_id_card);
        // On re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.captureIdCardContainer, CaptureIdCardFragment.Companion.newInstance())
                    .commit();
        }
    }

    /**
     * Null when the starter did not put the extra.
     */
    public String getFilePath() {
        return getIntent().getStringExtra(KEY_IMAGE_PATH_EXTRA);
    }

    /**
     * Replacing while adding to the back stack lets a back press return to the preview.
     */
    public void addFragmentWithTag(Fragment fragment, String tag) {
        getFragmentManager().beginTransaction()
                .replace(R.id.captureIdCardContainer, fragment)
                .addToBackStack(tag)
                .commit();
    }

    public void finishWithResult() {
        // The no-argument form reports a cancel.
        finishWithResult(false);
    }

    public void finishWithResult(boolean ok) {
        setResult(ok ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With the result screen up, back returns to the preview. On the preview itself, it ends
        // the activity as cancelled.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finishWithResult(false);
        }
    }
}
