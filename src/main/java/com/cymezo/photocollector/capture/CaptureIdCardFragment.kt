/*
 * Shows a camera preview for photographing an ID card inside CaptureIdCardActivity, which it casts
 * its host to. onViewCreated adds the preview and sets the flash icon from the camera's current
 * flash state. Clicks then toggle the flash, go back through finishWithResult, or take a picture
 * into the file path the activity supplies. A successful capture adds CaptureIdCardResultFragment
 * on top.
 */
package com.cymezo.photocollector.capture

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.main.BaseFragment
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.widget.CameraController
import com.cymezo.photocollector.widget.ViewFactory
import java.io.File

class CaptureIdCardFragment : BaseFragment(), View.OnClickListener {

    /**
     * Assigned in onViewCreated; click handling depends on that having run.
     */
    private lateinit var cameraView: View

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the fragment's existing root view, otherwise inflates the preview layout.
        var rootView = view
        if (rootView == null) {
            rootView = inflater!!.inflate(R.layout.fragment_capture_id_card_preview, container, false)
        }
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes.
        retainInstance = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val captureIdCardFlashImgV = findView(R.id.captureIdCardFlashImgV) as ImageView
        (findView(R.id.captureIdCardBackImgV) as ImageView).setOnClickListener(this)
        captureIdCardFlashImgV.setOnClickListener(this)
        (findView(R.id.captureIdCardCapBtn) as Button).setOnClickListener(this)

        cameraView = ViewFactory.createPreviewView(context)
        val captureIdCardCamVLayout = findView(R.id.captureIdCardCamVLayout) as FrameLayout
        captureIdCardCamVLayout.addView(cameraView)
        // The icon follows the controller's current flash state instead of assuming the flash
        // starts off.
        captureIdCardFlashImgV.setImageDrawable(ContextCompat.getDrawable(context,
                if ((cameraView as CameraController).flashEnabled) R.drawable.button_flashlight else R.drawable.button_flashlight_forbid))
    }

    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.captureIdCardBackImgV -> {
                (activity as CaptureIdCardActivity).finishWithResult()
            }
            R.id.captureIdCardFlashImgV -> {
                val camera = cameraView as CameraController
                // Toggles the flash, then reads the state back to choose the icon.
                camera.flashEnabled = !camera.flashEnabled
                (findView(R.id.captureIdCardFlashImgV) as ImageView)
                        .setImageDrawable(ContextCompat.getDrawable(context,
                                if ((cameraView as CameraController).flashEnabled) R.drawable.button_flashlight else R.drawable.button_flashlight_forbid))
            }
            // The picture is written straight to the activity's file path; a null file from the
            // camera leaves the preview in place and adds no result fragment.
            R.id.captureIdCardCapBtn -> {
                (cameraView as CameraController).takePicture(File((activity as CaptureIdCardActivity).getFilePath())) { file ->
                    if (file != null) {
                        (activity as CaptureIdCardActivity).addFragmentWithTag(CaptureIdCardResultFragment.newInstance(),
                                CaptureIdCardResultFragment.TAG)
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = CaptureIdCardFragment::class.java.simpleName!!

        fun newInstance(): CaptureIdCardFragment {
            val fragment = CaptureIdCardFragment()
            return fragment
        }
    }
}
