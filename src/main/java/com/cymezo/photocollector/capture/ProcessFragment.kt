/*
 * Runs the photo-processing screen. It shows ProcessIngFragment with the source bitmap, starts
 * processing on the shared face result with the configured background colours, and swaps in
 * ProcessEdFragment once the made, beautified and mask bitmaps arrive. The callback changes the
 * loading dialog message at each stage. On a quality or face-area failure it turns the bottom
 * button into a re-capture action through a view tag that onClick checks. The stored bitmaps are
 * later passed, asserted non-null, to InfoFragment or to the ID card flow through the parent
 * MainFragment.
 */
package com.cymezo.photocollector.capture

import android.app.FragmentManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.data.SpecParamsPrefs
import com.cymezo.photocollector.idcard.IdCardFragmentFactory
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.main.MainFragment
import com.cymezo.photocollector.presenter.InfoFragment
import com.cymezo.photocollector.util.FaceResult
import com.cymezo.photocollector.util.findChildView
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.util.LoadingDialog
import org.json.JSONArray

class ProcessFragment : Fragment(), View.OnClickListener, MainActivity.BackHandler {

    /**
     * Caching the inflated view means a retained instance returns the same view on later
     * onCreateView calls and does not start processing again.
     */
    private var rootView: View? = null

    /**
     * Set from the arguments in onCreate, which the fragment lifecycle runs before onCreateView
     * reads it.
     */
    lateinit var srcBm: Bitmap
    /**
     * These stay null until onProcessed runs, and showResultFragment and onClick assert that they
     * are non-null.
     */
    private var madeBitmap: Bitmap? = null
    private var beautifiedBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null

    private val loadingDialog = LoadingDialog.factory.newInstance("正在检测拍照质量")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (rootView == null) {
            // Inflate the layout for this fragment
            val rootView = inflater!!.inflate(R.layout.fragment_process, container, false)
            this.rootView = rootView
            initListener(rootView)
            // initFragment
            val childFragMgr = childFragmentManager
            // Processing starts only when the container holds no child yet, so a child manager
            // that already has one never gets a second ProcessIngFragment or a second processing
            // run.
            if (childFragMgr.findFragmentById(R.id.processFragmentContainer) == null) {
                childFragMgr.beginTransaction()
                        .replace(R.id.processFragmentContainer, ProcessIngFragment.newInstance(srcBm))
                        .commit()

                loadingDialog.show(childFragMgr, LoadingDialog.factory.getTagName())

                // The preference holds a JSON array, and only the first element's two colours are
                // used.
                val bgColor = JSONArray(SpecParamsPrefs.INSTANCE.bgColor)
                // OR with 0xff000000 forces the alpha byte to opaque, so 0x336699 becomes
                // 0xFF336699. toInt keeps the same 32 bits as a negative Int.
                val startColor = bgColor.getJSONObject(0).getInt("start_color") or 0xff000000.toInt()
                val endColor = bgColor.getJSONObject(0).getInt("enc_color") or 0xff000000.toInt()
                // CaptureFragment must set sharedResult before this runs. If it is null, this
                // throws.
                val faceResult = CaptureFragment.sharedResult!!
                // the remaining processing parameters keep their default values
                faceResult.process(startColor, endColor, callback = object : FaceResult.ProcessCallback {

                    override fun onQualityChecked(headPose: Boolean, hScore: Int, iScore: Int, cScore: Int, gScore: Int) {
                        // A true headPose lets processing continue with the next stage message.
                        // Otherwise the lowest-ranked failing score picks the hint.
                        if (headPose) {
                            loadingDialog.setMessage("正在人像抠图处理")
                        } else {
                            val hint = checkQualityHint(hScore, iScore, cScore, gScore)
                            showFailHint(hint)
                        }
                    }

                    override fun onFaceArea(lTop: Boolean, area: IntArray) {
                        if (!lTop) {
                            showFailHint("脸部距离摄像头过近")
                        }
                    }

                    override fun onBeautifying() {
                        loadingDialog.setMessage("正在自然美颜")
                    }

                    override fun onGeneratingPhoto() {
                        loadingDialog.setMessage("正在生成社保照")
                    }

                    // The bitmaps are stored before branching, so both the immediate path and the
                    // onActivityResult path can read them.
                    override fun onProcessed(made: Bitmap, beautified: Bitmap, mask: Bitmap) {
                        madeBitmap = made
                        beautifiedBitmap = beautified
                        maskBitmap = mask

                        // When isResumed is false, the result is shown later from onActivityResult,
                        // after MainActivity returns.
                        if (!isResumed) {
                            // reopen MainActivity; the result is shown when it returns
                            Intent(context, MainActivity::class.java).let {
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivityForResult(it, REQUEST_CODE)
                            }
                        } else {
                            showResultFragment()
                        }
                    }
                })
            }
        }
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        // With the dialog not cancelable, only showResultFragment or showFailHint can dismiss it
        // while processing runs.
        loadingDialog.setCancelable(false)

        srcBm = arguments.get(BITMAP_KEY) as Bitmap
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result for REQUEST_CODE shows the result, whatever resultCode is.
        if (requestCode == REQUEST_CODE) {
            val rootView = view!!
            // Posting moves the child transaction to a later message on the UI thread instead of
            // running it inside onActivityResult.
            rootView.post { showResultFragment() }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun initListener(rootView: View) {

        (rootView.findChildView(R.id.processBackImgV) as ImageView).setOnClickListener(this)
        (rootView.findChildView(R.id.processReCaptureTv) as TextView).setOnClickListener(this)
        (rootView.findChildView(R.id.processBottomBtn) as Button).setOnClickListener(this)
        (rootView.findChildView(R.id.processBottomBtnLayout) as FrameLayout).setOnClickListener(this)
        (rootView.findChildView(R.id.processIdCardCapBtn) as Button).setOnClickListener(this)
        (rootView.findChildView(R.id.processIdCardCapLayout) as FrameLayout).setOnClickListener(this)
    }

    /**
     * The branches are checked in order and the first score below 35 wins. For example hScore 50,
     * iScore 20 and cScore 10 give the iScore hint. The else hint is returned whenever the first
     * three scores are 35 or higher, whatever gScore is.
     */
    private fun checkQualityHint(hScore: Int, iScore: Int, cScore: Int, gScore: Int): String = when {
        hScore < 35 -> "头部未摆正"
        iScore < 35 -> "光线昏暗"
        cScore < 35 -> "人脸面部光线不均匀"
        else -> "服装颜色与背景近似"
    }

    /**
     * Returning true tells MainActivity that the back press is handled. INCLUSIVE pops the
     * CaptureFragment entry as well as everything above it.
     */
    override fun onBackPressed(): Boolean {
        fragmentManager.popBackStack(CaptureFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        return true
    }

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {

            R.id.processBackImgV -> fragmentManager.popBackStack(CaptureFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            // Pops only the top entry, going back to capture.
            R.id.processReCaptureTv -> fragmentManager.popBackStack()

            R.id.processBottomBtn, R.id.processBottomBtnLayout -> {
                // The tag is set only by showFailHint, so before a failure the safe cast yields
                // null and the button acts as "continue".
                val isReCapture = (findView(R.id.processBottomBtn) as Button).getTag(R.id.process_re_capture) as? Boolean
                if (isReCapture == true) {
                    fragmentManager.popBackStack()
                } else {
                    // Continuing works only after showResultFragment has placed ProcessEdFragment,
                    // so taps during processing do nothing.
                    if (childFragmentManager.findFragmentById(R.id.processFragmentContainer) is ProcessEdFragment) {
                        val mainFrag = parentFragment as MainFragment
                        mainFrag.showFragment(InfoFragment.createFromBitmaps(madeBitmap!!, beautifiedBitmap!!, maskBitmap!!, null, null), InfoFragment.TAG)
                    }
                }
            }

            // This layout is made visible only in showResultFragment, so by then the bitmaps have
            // been set by onProcessed.
            R.id.processIdCardCapBtn, R.id.processIdCardCapLayout -> {
                val mainFrag = parentFragment as MainFragment
                mainFrag.showFragment(IdCardFragmentFactory.newInstance(madeBitmap!!, beautifiedBitmap!!, maskBitmap!!), IdCardFragmentFactory.TAG)
            }
        }
    }

    private fun showResultFragment() {
        loadingDialog.dismiss()

        // This path always reports success, and failures never reach it because they go through
        // showFailHint.
        childFragmentManager.beginTransaction()
                .replace(R.id.processFragmentContainer, ProcessEdFragment.newInstance(madeBitmap!!, true))
                .commit()
        (findView(R.id.processIdCardCapLayout) as FrameLayout).visibility = View.VISIBLE
    }

    private fun showFailHint(failHint: String) {
        (childFragmentManager.findFragmentById(R.id.processFragmentContainer) as ProcessIngFragment).showFailMessage(failHint)

        (findView(R.id.processBottomBtn) as Button).let {
            it.text = "重新拍摄"
            it.setTag(R.id.process_re_capture, true)
            it.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.icon_rephoto), null, null, null)
        }
        loadingDialog.dismiss()
    }

    companion object {

        private var BITMAP_KEY = "bitmap"

        private var REQUEST_CODE = 1

        val TAG: String = ProcessFragment::class.java.simpleName!!

        fun newInstance(bm: Bitmap): ProcessFragment {
            val fragment = ProcessFragment()
            val args = Bundle()
            args.putParcelable(BITMAP_KEY, bm)
            fragment.arguments = args
            return fragment
        }
    }
}
