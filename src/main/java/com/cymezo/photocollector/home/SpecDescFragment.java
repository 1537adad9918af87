/*
 * Shows the spec description texts saved in SpecDescPrefs, on a screen whose back image pops this
 * fragment off the fragment back stack just as a back press does. onViewCreated reads five stored
 * strings into TextViews and registers the fragment as the click listener. onClick and
 * onBackPressed share the same pop. Instances come from Companion.newInstance, and
 * Companion.getTag gives the simple class name.
 */
package com.cymezo.photocollector.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymezo.photocollector.R;
import com.cymezo.photocollector.data.SpecDescPrefs;
import com.cymezo.photocollector.main.MainActivity;
import com.cymezo.photocollector.util.ImageUtils;

public final class SpecDescFragment extends Fragment implements View.OnClickListener, MainActivity.BackHandler {
    public static final SpecDescCompanion Companion = new SpecDescCompanion();
    private static final String tag = SpecDescFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing view is returned as is; otherwise the layout is inflated without attaching,
        // leaving attachment to the fragment manager.
        View v = getView();
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_spec_desc, container, false);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The solution description is shown in ppiTv, and text for a key that was never saved
        // comes back as null.
        super.onViewCreated(view, savedInstanceState);

        // set values
        ((TextView) ImageUtils.findView(this, R.id.pixelSizeTv)).setText(SpecDescPrefs.INSTANCE.getPixelSizeDesc());
        ((TextView) ImageUtils.findView(this, R.id.ppiTv)).setText(SpecDescPrefs.INSTANCE.getSolutionDesc());
        ((TextView) ImageUtils.findView(this, R.id.fileSizeTv)).setText(SpecDescPrefs.INSTANCE.getFileSizeDesc());
        ((TextView) ImageUtils.findView(this, R.id.bgColorTv)).setText(SpecDescPrefs.INSTANCE.getBgColorDesc());
        ((TextView) ImageUtils.findView(this, R.id.otherInfoTv)).setText(SpecDescPrefs.INSTANCE.getOtherInfoDesc());

        // set click listeners
        ((ImageView) ImageUtils.findView(this, R.id.specDescBackImgV)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored, and only the back image id triggers the pop.
        if (v != null) {
            switch (v.getId()) {
                case R.id.specDescBackImgV:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true after popping to report the back press as handled.
        getFragmentManager().popBackStack();
        return true;
    }

    public static final class SpecDescCompanion {
        private SpecDescCompanion() {
        }

        public final String getTag() {
            return tag;
        }

        public final SpecDescFragment newInstance() {
            return new SpecDescFragment();
        }
    }
}
