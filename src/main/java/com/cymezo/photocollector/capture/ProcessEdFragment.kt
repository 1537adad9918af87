/*
 * Shows the finished photo with a success or failure state chosen by the flag given to
 * newInstance. newInstance stores the bitmap and the flag in the arguments bundle, and
 * onViewCreated reads them back under the same keys. Image sizing goes through AspectFitRunnable,
 * posted to the view so that it runs later on the UI thread.
 */
package com.cymezo.photocollector.capture

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.util.findView

class ProcessEdFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val cached = view
        cached?.let { return it }

        return inflater!!.inflate(R.layout.fragment_process_ed, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both casts throw if the argument is absent, so this fragment must be built through
        // newInstance.
        val bmp = arguments.get(BITMAP_KEY) as Bitmap
        val processEdImgV = findView(R.id.processEdImgV) as ImageView
        processEdImgV.post(AspectFitRunnable(processEdImgV, bmp))
        val ok = arguments.get(RESULT_OK_KEY) as Boolean
        val processEdResultTv = findView(R.id.processEdResultTv) as TextView
        processEdResultTv.text = if (ok) "制作完成" else "制作失败"
        // The left icon of the result text follows the same flag as the text, a success icon or a
        // failure icon.
        val drawable = ContextCompat.getDrawable(context, if (ok) R.drawable.icon_success else R.drawable.icon_fail)
        val processEdCheckDetailTv = findView(R.id.processEdCheckDetailTv) as TextView
        processEdResultTv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        // setCompoundDrawablesWithIntrinsicBounds replaces all four sides, so the current right
        // drawable (index 2) is read back and passed in again, and only the left icon changes.
        processEdCheckDetailTv.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context, if (ok) R.drawable.icon_notice else R.drawable.icon_notice_red),
                null,
                processEdCheckDetailTv.compoundDrawables[2],
                null)
    }

    companion object {

        private var RESULT_OK_KEY = "result_ok"
        var BITMAP_KEY = "bitmap"

        fun newInstance(bm: Bitmap, ok: Boolean): ProcessEdFragment {
            val args = Bundle()
            args.putParcelable(BITMAP_KEY, bm)
            args.putBoolean(RESULT_OK_KEY, ok)
            val fragment = ProcessEdFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
