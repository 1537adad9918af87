/*
 * Hosts a child-fragment container and decides what it shows. With no collector stored it shows
 * the login fragment; otherwise, if the container is empty, it shows the fragment from
 * ExtraKeys.Companion.newInstance. showFragment swaps the content and records a child back-stack
 * entry, replaceFragment swaps without one, and clearFragmentStack pops the child stack. Back
 * presses reach the contained fragment through getContentFragment, which
 * BaseFragment.onBackPressed consults.
 */
package com.cymezo.photocollector.main;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.app.FragmentManager;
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
            Intrinsics.throwNpe();
        }
        TAG = simpleName;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final MainFragment createInstance() {
            return new MainFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view already attached to this fragment instead of inflating a second one.
        View v = getView();
        if (v != null) {
            return v;
        }
        if (inflater == null) {
            Intrinsics.throwNpe();
        }
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When not logged in, the content is replaced on every view creation. When logged in, only
        // an empty container is filled, so a fragment already restored by the child manager stays
        // in place.
        if (!SpecUtilKt.isLoggedIn()) {
            replaceFragment(LoginFragment.Companion.newInstance());
        } else if (getChildFragmentManager().findFragmentById(R.id.mainFragmentFragmentContainer) == null) {
            replaceFragment(ExtraKeys.Companion.newInstance());
        }
    }

    public final void showFragment(Fragment fragment, String tag) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        // The tag names the back-stack entry, so popping it brings back the fragment that was
        // shown before.
        getChildFragmentManager().beginTransaction().replace(R.id.mainFragmentFragmentContainer, fragment).addToBackStack(tag).commit();
    }

    public final void replaceFragment(Fragment fragment) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        // No back-stack entry is added, so a back press cannot return to the replaced fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.mainFragmentFragmentContainer, fragment).commit();
    }

    public final void clearFragmentStack() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(childFragmentManager, "childFragmentManager");
        ImageUtils.popAllBackStack(childFragmentManager);
    }

    @Override
    protected Fragment getContentFragment() {
        // Returns whatever fragment occupies the container, or null when it is empty. In the null
        // case BaseFragment.onBackPressed returns false.
        return (Fragment) getChildFragmentManager().findFragmentById(R.id.mainFragmentFragmentContainer);
    }
}
