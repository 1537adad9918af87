/*
 * Shows the login form, hands the entered account and password to a LoginPresenter, and reacts to
 * the presenter's callbacks on the main thread. The presenter is created in onCreate and the
 * inputs are bound in onViewCreated, so a click reaches the presenter only after both have run. On
 * success, the account, the spec description and the spec parameters are written to the three
 * prefs singletons before the parent MainFragment swaps in the next screen. Failures become toasts
 * that are shown only while the fragment is visible. Back presses are consumed here, and closing
 * the activity needs a second press within the exit interval.
 */
package com.cymezo.photocollector.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.cymezo.photocollector.R
import com.cymezo.photocollector.data.SpecDescPrefs
import com.cymezo.photocollector.data.SpecParamsPrefs
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.home.ExtraKeys
import com.cymezo.photocollector.main.BaseFragment
import com.cymezo.photocollector.main.MainFragment
import com.cymezo.photocollector.util.LoadingDialog
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.util.showShortToast
import com.cymezo.photocollector.util.showToast
import java.util.Date

class LoginFragment : BaseFragment(), View.OnClickListener,
    PhotoCollectorContract.MainView {
    /**
     * Created once per fragment instance and reused for every show and dismiss pair that
     * setLoading drives.
     */
    private val loadingDialog = LoadingDialog.factory.newInstance()

    private lateinit var presenter: PhotoCollectorContract.ResultCallback

    private var accountInput: EditText? = null
    private var passwordInput: EditText? = null
    /**
     * Starts at the epoch, so the first back press always falls into the notice branch.
     */
    private var lastBackPressTime = Date(0)

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns the view that already exists, if there is one, instead of inflating the layout a
        // second time.
        var rootView = view
        if (rootView == null) {
            rootView = inflater!!.inflate(R.layout.fragment_login,container,false)
        }
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        presenter = LoginPresenter(this)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        accountInput = findView(R.id.loginAccEt) as EditText
        passwordInput = findView(R.id.loginPwdEt) as EditText
        (findView(R.id.loginBtn) as Button).setOnClickListener(this)
    }

    override fun showData(
        accInfo: PhotoCollectorContract.AccountInfo,
        specDesc: PhotoCollectorContract.SpecDesc,
        specParam: PhotoCollectorContract.SpecParam
    ) {
        // Results that arrive after the fragment is detached are dropped, so nothing is saved and
        // no navigation happens.
        if (isAdded) {
            UserPrefs.INSTANCE.save(
                accInfo.collectorId,
                accInfo.collectorAccount,
                accInfo.collectorName,
                accInfo.appTitle,
                accInfo.mainOrgId,
                accInfo.subOrgId,
                accInfo.subOrgName,
                accInfo.defaultIdCodeBeginning
            )
            SpecDescPrefs.INSTANCE.save(
                specDesc.specId,
                specDesc.specName,
                specDesc.printSizeDesc,
                specDesc.pixelSizeDesc,
                specDesc.fileSizeDesc,
                specDesc.solutionDesc,
                specDesc.bgColorDesc,
                specDesc.otherInfoDesc
            )
            SpecParamsPrefs.INSTANCE.save(
                specParam.width,
                specParam.height,
                specParam.ratios,
                specParam.bgColor,
                specParam.fileMinSize,
                specParam.fileMaxSize,
                specParam.ppi
            )
            // 保存数据后，切换 Fragment
            (parentFragment as MainFragment).replaceFragment(ExtraKeys.newInstance())
        }
    }

    override fun setLoading(active: Boolean) {
        if (active)
            loadingDialog.show(childFragmentManager, LoadingDialog.factory.getTagName())
        else
            loadingDialog.dismiss()
    }

    override fun onBackPressed(): Boolean {
        // 用户在主界面退出 App，需要延时确认
        val date = Date()
        // Example with exitInterval 1000: a press at 5000 ms after the last recorded one shows the
        // notice and stores the new time. A second press 600 ms later finishes the activity, while
        // a press 1200 ms later shows the notice again.
        if (date.time - lastBackPressTime.time > exitInterval) {
            showShortToast(R.string.exit_notice)
            lastBackPressTime = date
        } else {
            activity.finish()
        }
        // Always true, so this fragment consumes the back press in both branches.
        return true
    }

    override fun showError(failure: String) {
        if (isVisible) showToast(failure)
    }

    override fun showNoNetwork() {
        if (isVisible) showShortToast(R.string.failure_network)
    }

    override fun showServerError() {
        if (isVisible) showShortToast(R.string.failure_server)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The text is passed untrimmed; the presenter trims only the account.
            R.id.loginBtn -> presenter.onResult(
                accountInput!!.text.toString(),
                passwordInput!!.text.toString()
            )
        }
    }

    companion object {
        private val TAG = LoginFragment::class.java.simpleName
        val tag
            get() = TAG

        // 连续按两次返回按钮的时间间隔
        private var exitInterval = 1000

        fun newInstance() = LoginFragment()
    }
}
