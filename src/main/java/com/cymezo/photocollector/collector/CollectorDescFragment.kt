/*
 * Shows the signed-in collector's name, sub organization and app title from UserPrefs, with a back
 * button and a logout button. Logout clears the user, spec description and spec parameter stores.
 * It then asks the parent MainFragment to empty its fragment stack and show the login screen. The
 * fragment must sit inside MainFragment, since logout casts parentFragment to it.
 */
package com.cymezo.photocollector.collector

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.account.LoginFragment
import com.cymezo.photocollector.data.SpecDescPrefs
import com.cymezo.photocollector.data.SpecParamsPrefs
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.main.MainFragment
import com.cymezo.photocollector.util.findView

/**
 * Shows the signed-in collector and lets them log out.
 */
class CollectorDescFragment : Fragment(), View.OnClickListener, MainActivity.BackHandler {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the view the fragment still holds instead of inflating another.
        return view ?: inflater!!.inflate(R.layout.fragment_collector_desc, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The texts are read from UserPrefs each time the view is created, so they follow the
        // stored values.
        super.onViewCreated(view, savedInstanceState)
        (findView(R.id.collectorDescNameTv) as TextView).text = UserPrefs.INSTANCE.collectorName
        (findView(R.id.collectorDescSubOrgTv) as TextView).text = UserPrefs.INSTANCE.subOrgName
        (findView(R.id.collectorDescAppTitleTv) as TextView).text = UserPrefs.INSTANCE.appTitle

        (findView(R.id.collectorDescBackImgV) as ImageView).setOnClickListener(this)
        (findView(R.id.collectorDescLogoutBtn) as Button).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.collectorDescBackImgV -> onBackPressed()
            R.id.collectorDescLogoutBtn -> logout()
        }
    }

    override fun onBackPressed(): Boolean {
        // Returning true tells the caller the back press was handled here.
        fragmentManager.popBackStack()
        return true
    }

    private fun logout() {
        // All three stores are cleared before the login screen appears, so none of the previous
        // collector's values remain in them.
        UserPrefs.INSTANCE.clear()
        SpecDescPrefs.INSTANCE.clear()
        SpecParamsPrefs.INSTANCE.clear()
        // Read before the stack is emptied, which removes this fragment.
        val main = parentFragment as MainFragment
        main.clearFragmentStack()
        main.replaceFragment(LoginFragment.newInstance())
    }

    companion object {
        /**
         * getTag exposes this name for callers that tag the transaction.
         */
        private val TAG = CollectorDescFragment::class.java.simpleName!!
        fun getTag() = TAG
        fun newInstance() = CollectorDescFragment()
    }
}
