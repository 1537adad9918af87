package com.cymezo.photocollector.main;

import a.c.b.f;
import a.c.b.h;

import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.r;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymezo.photocollector.R;
import com.cymezo.photocollector.account.LoginFragment;
import com.cymezo.photocollector.account.SpecUtilKt;
import com.cymezo.photocollector.home.ExtraKeys;
import com.cymezo.photocollector.util.ImageUtils;

public final class MainFragment extends BaseFragment {
    public static final Companion Companion = new Companion(null);
    private static final String TAG;

    static {
        String simpleName = MainFragment.class.getSimpleName();
        if (simpleName == null) {
            h.a();
        }
        TAG = simpleName;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(f marker) {
            this();
        }

        public final MainFragment createInstance() {
            return new MainFragment();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = u();
        if (v != null) {
            return v;
        }
        if (inflater == null) {
            h.a();
        }
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // With no stored collector the login screen is always shown; otherwise the home screen is
        // added only if the container is empty, so recreation keeps the current child.
        if (!SpecUtilKt.hasChanged()) {
            replaceFragment((m) LoginFragment.Companion.createInstance());
        } else if (o().a(R.id.mainFragmentFragmentContainer) == null) {
            replaceFragment((m) ExtraKeys.Companion.createInstance());
        }
    }

    /**
     * Adds to the back stack under the tag, so back returns to the previous child.
     */
    public final void showFragment(m fragment, String tag) {
        h.b(fragment, "fragment");
        h.b(tag, "tag");
        o().a().a(R.id.mainFragmentFragmentContainer, fragment).a(tag).a();
    }

    /**
     * Not added to the back stack, so back cannot return to the replaced fragment.
     */
    public final void replaceFragment(m fragment) {
        h.b(fragment, "fragment");
        o().a().a(R.id.mainFragmentFragmentContainer, fragment).a();
    }

    public final void clearFragmentStack() {
        r childFragmentManager = o();
        h.a(childFragmentManager, "childFragmentManager");
        ImageUtils.clearBackStack(childFragmentManager);
    }

    @Override
    protected m getContentFragment() {
        return o().a(R.id.mainFragmentFragmentContainer);
    }
}
