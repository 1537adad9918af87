/*
 * Shows the source photo while processing runs, and shows a failure message when ProcessFragment
 * asks for one. onViewCreated posts the image sizing so that the ImageView's layout params are
 * read on a later UI pass. It also stores the failure views in lateinit fields for showFailMessage
 * to use.
 */
package com.cymezo.photocollector.capture

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.util.findView

class ProcessIngFragment : Fragment() {

    /**
     * Assigned in onViewCreated. isVisible is false until the view is attached, which happens
     * after these fields are set, so the guard in showFailMessage keeps them from being read too
     * early.
     */
    private lateinit var failLayout: LinearLayout
    private lateinit var failTv: TextView

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val cached = view
        // An existing view is reused rather than inflated again.
        cached?.let { return it }

        return inflater!!.inflate(R.layout.fragment_process_ing, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // retainInstance keeps this object across activity re-creation.
        retainInstance = true
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val processIngImgV = findView(R.id.processIngImgV) as ImageView
        processIngImgV.post {
            val bitmap = arguments.get(BITMAP_KEY) as Bitmap
            val immutableFrameViewHeight = processIngImgV.layoutParams.height
            // This is the same aspect-fit arithmetic as AspectFitRunnable: the fixed height times
            // width over height, truncated to an Int.
            processIngImgV.layoutParams.width = (bitmap.width.toFloat() / bitmap.height * immutableFrameViewHeight).toInt()
            processIngImgV.setImageBitmap(bitmap)
            processIngImgV.requestLayout()
        }
        failLayout = findView(R.id.processIngFailLayout) as LinearLayout
        failTv = findView(R.id.processIngFailTv) as TextView
    }

    fun showFailMessage(msg: String) {
        // The message is shown only when isVisible is true. Otherwise the call does nothing.
        if (isVisible) {
            failTv.text = msg
            failLayout.visibility = View.VISIBLE
        }
    }

    companion object {

        private val TAG: String = ProcessIngFragment::class.java.simpleName!!

        private var BITMAP_KEY = "bitmap"

        fun newInstance(bm: Bitmap): ProcessIngFragment {
            val fragment = ProcessIngFragment()
            val args = Bundle()
            args.putParcelable(BITMAP_KEY, bm)
            fragment.arguments = args
            return fragment
        }
    }
}
