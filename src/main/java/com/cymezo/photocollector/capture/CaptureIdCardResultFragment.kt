/*
 * Shows the ID card photo saved at the hosting CaptureIdCardActivity's filePath and lets the user
 * discard it or accept it. The host must be a CaptureIdCardActivity, because both onViewCreated
 * and onClick cast activity to it. Cancel pops this fragment off the back stack, and confirm
 * passes true to the activity's finishWithResult.
 */
package com.cymezo.photocollector.capture

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.main.BaseFragment
import com.cymezo.photocollector.util.findView

class CaptureIdCardResultFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A view that already exists is returned as is rather than inflating the layout a second
        // time.
        val cached = view
        cached?.let { return it }

        return inflater!!.inflate(R.layout.fragment_capture_id_card_result, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // retainInstance keeps this fragment object across activity re-creation instead of
        // building a new one.
        retainInstance = true
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val captureActivity = activity as CaptureIdCardActivity
        // decodeFile returns null when the file can't be decoded, and setImageBitmap(null) then
        // leaves the image view empty.
        val bmp = BitmapFactory.decodeFile(captureActivity.filePath)
        (findView(R.id.captureIdCardResultImgV) as ImageView).setImageBitmap(bmp)
        (findView(R.id.captureIdCardResultCancelImgV) as ImageView).setOnClickListener(this)
        (findView(R.id.captureIdCardResultConfirmImgV) as ImageView).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.captureIdCardResultCancelImgV -> fragmentManager.popBackStack()
                R.id.captureIdCardResultConfirmImgV -> {
                    (activity as CaptureIdCardActivity).finishWithResult(true)
                }
            }
        }
    }

    companion object {
        val TAG: String = CaptureIdCardResultFragment::class.java.simpleName!!

        fun newInstance(): CaptureIdCardResultFragment {
            return CaptureIdCardResultFragment()
        }
    }
}
