/*
 * Home screen fragment that shows the app title, spec name and collector text from the prefs
 * singletons, then fills in the collection counts and rank that its HomePresenter delivers through
 * the HomeContract.Callback methods. Each resume posts a presenter refresh, and the presenter
 * answers with setLoading, onInfo, onFailed or showNoNetwork. Those callbacks touch the UI only
 * while the fragment is added or resumed. Taps on the album, camera, spec and collector views ask
 * the parent MainFragment to show the matching fragment, and back presses are handled here so that
 * exiting takes two quick presses.
 */
package com.cymezo.photocollector.home

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.album.AlbumContainerFragment
import com.cymezo.photocollector.capture.CaptureFragment
import com.cymezo.photocollector.collector.CollectorDescFragment
import com.cymezo.photocollector.data.SpecDescPrefs
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.main.MainFragment
import com.cymezo.photocollector.util.findChildView
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.util.showLongToast
import com.cymezo.photocollector.util.showShortToast
import com.cymezo.photocollector.util.LoadingDialog
import java.util.Date

class ExtraKeys : Fragment(), View.OnClickListener, HomeContract.Callback, MainActivity.BackHandler {

    private lateinit var presenter: HomeContract.Listener
    /**
     * Created once per fragment instance, so setLoading shows and dismisses this same dialog every
     * time.
     */
    private var loadingDialog = LoadingDialog.factory.newInstance()
    private var rootView: View? = null

    /**
     * Milliseconds; onBackPressed compares it with the gap between two Date values.
     */
    private val BACK_EXIT_INTERVAL = 1000
    /**
     * Null until the first back press, then updated on every press, so each comparison is with the
     * press just before it.
     */
    private var lastBackPressedTime: Date? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is cached, so the same view comes back when the view is recreated. The
        // title, collector text, spec name and click listeners are set only on the first inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false).also { innerView ->
                val specDescTv = innerView.findChildView(R.id.homeSpecTv) as TextView
                val collectorTextView = innerView.findChildView(R.id.homeCollectorDescTv) as TextView

                val homeTitleTextView = innerView.findChildView(R.id.homeTitleTv) as TextView

                homeTitleTextView.text = UserPrefs.INSTANCE.appTitle
                specDescTv.text = SpecDescPrefs.INSTANCE.specName
                collectorTextView.text = "${UserPrefs.INSTANCE.subOrgName} ${UserPrefs.INSTANCE.collectorName}"

                (innerView.findChildView(R.id.homeAlbumImgV) as ImageView).setOnClickListener(this)
                (innerView.findChildView(R.id.homeCameraImgV) as ImageView).setOnClickListener(this)
                (innerView.findChildView(R.id.homeSpecTv) as TextView).setOnClickListener(this)
                collectorTextView.setOnClickListener(this)
            }
        }
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs each time the fragment is created and replaces any presenter set by newInstance, so
        // the presenter reports to this instance.
        presenter = HomePresenter(this)
    }

    override fun onInfo(info: HomeContract.CollectInfo) {
        // Results come back after a network round trip, so the fragment may have been detached by
        // then; updates are skipped in that case. The spec name is reread from prefs on each
        // result, so a change saved elsewhere shows up after the next refresh.
        if (isAdded) {
            (findView(R.id.homeTotalCollectedCountTv) as TextView).text = "${info.accCollectedCount}"
            (findView(R.id.homeTodayCollectedCountTv) as TextView).text = "${info.todayCollectedCount}"
            (findView(R.id.homeTodayRankTv) as TextView).text = "${info.todayRank}"

            (findView(R.id.homeSpecTv) as TextView).text = SpecDescPrefs.INSTANCE.specName
        }
    }

    override fun setLoading(value: Boolean) {
        // The visibility checks stop a second show from adding the dialog twice, and stop a
        // dismiss on a dialog that is not showing.
        if (value && !loadingDialog.isVisible)
            loadingDialog.show(childFragmentManager, LoadingDialog.factory.getTagName())
        else if (!value && loadingDialog.isVisible)
            loadingDialog.dismiss()
    }

    // A second back press within BACK_EXIT_INTERVAL ms closes the activity
    override fun onBackPressed(): Boolean {
        val current = Date()
        with(lastBackPressedTime) {
            if (this != null) {
                // Example: presses at 0 ms and 600 ms finish the activity, while presses at 0 ms
                // and 1500 ms show the notice again and start a new window from 1500 ms.
                if (current.time - this.time < BACK_EXIT_INTERVAL) {
                    activity!!.finish()
                } else {
                    showShortToast(R.string.exit_notice)
                }
            } else {
                showShortToast(R.string.exit_notice)
            }
        }
        lastBackPressedTime = current
        // Returns true in both branches, including the one that finishes the activity.
        return true
    }

    override fun showNoNetwork() {
        // Toasts appear only while the fragment is resumed, so failures that arrive after the user
        // leaves the screen stay silent.
        if (isResumed)
            showLongToast(R.string.failure_network)
    }

    override fun onFailed() {
        if (isResumed)
            showLongToast(R.string.failure_server)
    }

    override fun onClick(view: View) {
        when(view.id) {
            // Each branch casts parentFragment to MainFragment, so a click throws
            // ClassCastException unless this fragment is a child of MainFragment.
            R.id.homeAlbumImgV -> (parentFragment as MainFragment).showFragment(AlbumContainerFragment.companion.newInstance(), AlbumContainerFragment.companion.getTag())
            R.id.homeCameraImgV -> (parentFragment as MainFragment).showFragment(CaptureFragment.newInstance(), CaptureFragment.TAG)
            R.id.homeSpecTv -> (parentFragment as MainFragment).showFragment(SpecDescFragment.Companion.newInstance(), SpecDescFragment.Companion.getTag())
            R.id.homeCollectorDescTv -> (parentFragment as MainFragment).showFragment(CollectorDescFragment.newInstance(), CollectorDescFragment.getTag())
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting to the view runs the refresh after the current UI work; view!! relies on
        // onCreateView having returned a non-null view.
        view!!.post {
            presenter.refresh()
        }
    }

    companion object {
        private val TAG = ExtraKeys::class.java.simpleName!!
        fun getTag() = TAG
        fun newInstance() = ExtraKeys().also { it.presenter = HomePresenter(it) }
    }
}
