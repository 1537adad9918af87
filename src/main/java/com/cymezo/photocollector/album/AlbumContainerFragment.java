/*
 * Hosts the album screens inside a child fragment container, starting with AlbumFragment, and
 * routes back navigation for them. The back arrow and the activity's back handling both go through
 * onBackPressed. It steps back inside the child stack or, at the album list, pops this container
 * from the parent manager.
 */
package com.cymezo.photocollector.album;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cymezo.photocollector.R;
import com.cymezo.photocollector.main.MainActivity;
import com.cymezo.photocollector.util.ImageUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AlbumContainerFragment extends Fragment
        implements View.OnClickListener, MainActivity.BackHandler {

    public static final Companion companion = new Companion(null);
    private static final String tag;

    static {
        String simpleName = AlbumContainerFragment.class.getSimpleName();
        if (simpleName == null) {
            Intrinsics.throwNpe();
        }
        tag = simpleName;
    }

    public static final String access$getTag$cp() {
        return tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // An existing view is returned as is, so the layout is inflated only when the fragment has
        // none yet.
        View v = getView();
        if (v == null) {
            if (inflater == null) {
                Intrinsics.throwNpe();
            }
            v = inflater.inflate(R.layout.fragment_album, container, false);

        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = (ImageView) ImageUtils.findView(this,
                R.id.albumBackImgV);
        imageView.setOnClickListener(this);

        // The check keeps a second AlbumFragment from being added when the child manager already
        // holds a fragment in the container, as after a state restore.
        if (getChildFragmentManager().findFragmentById(R.id.albumFragmentContainer) == null) {
            // The first child also goes on the child back stack, under AlbumFragment's tag.
            getChildFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.albumFragmentContainer,
                            AlbumFragment.Companion.newInstance())
                    .addToBackStack(AlbumFragment.Companion.getTAG())
                    .commit();
        }
    }

    @Override
    public boolean onBackPressed()  {
        Fragment fragment = (Fragment) getChildFragmentManager()
                .findFragmentById(R.id.albumFragmentContainer);
        // At the album list the whole container goes back; otherwise step back inside it.
        if (!(fragment instanceof AlbumFragment)) {
            getChildFragmentManager().popBackStack();
        } else {
            getFragmentManager().popBackStack();
        }

        // Returns true in every case, reporting each back press as handled.
        return true;
    }

    @Override
    public void onClick( View v) {
        if (v != null) {
            switch (v.getId()) {
                // The back arrow is the only view routed here; any other id does nothing.
                case R.id.albumBackImgV:
                onBackPressed();
                break;
            }

        }
    }

    public static final class Companion {
        public final String getTag() {
            return AlbumContainerFragment.access$getTag$cp();
        }

        public final AlbumContainerFragment newInstance() {
            return new AlbumContainerFragment();
        }

        private Companion() {
        }

        public Companion( DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
