/*
 * Runs the face photo capture screen: a camera shot or a picked gallery image becomes a bitmap, is
 * scaled to 720×960, and goes to a FaceResult for face detection. Both sources end in
 * processBitmap, which stores the scaled bitmap in photoBitmap and the detection flag in hasFace.
 * handleCaptureResult then reads those two fields to open ProcessFragment or to report that no
 * face was found. The loading dialog stays up from the start of each capture or pick until
 * handleCaptureResult or a failure path dismisses it. A HintRotator thread cycles the note text
 * every two seconds while the fragment lives.
 */
package com.cymezo.photocollector.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.cymezo.photocollector.R
import com.cymezo.photocollector.data.SpecParamsPrefs
import com.cymezo.photocollector.main.BaseFragment
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.main.MainFragment
import com.cymezo.photocollector.util.FaceResult
import com.cymezo.photocollector.util.correctOrientation
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.util.scaleToFit
import com.cymezo.photocollector.util.showToast
import com.cymezo.photocollector.util.LoadingDialog
import com.cymezo.photocollector.util.Logger
import com.cymezo.photocollector.util.createImageFile
import com.cymezo.photocollector.widget.CameraController
import com.cymezo.photocollector.widget.ViewFactory
import java.io.File
import java.io.InputStream
import java.util.Date

class CaptureFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set to the epoch start, so the first capture tap always passes the one-second gap check in
     * onClick.
     */
    private var lastCaptureTime = Date(0)
    
    /**
     * Scaled photo from processBitmap; handleCaptureResult passes it to ProcessFragment when
     * hasFace is true.
     */
    private var photoBitmap: Bitmap? = null
    /**
     * Written by the detect callback and read by handleCaptureResult, possibly after a round trip
     * through onActivityResult.
     */
    private var hasFace = false
    /**
     * Preview view from ViewFactory; every use casts it to CameraController.
     */
    private var cameraView: View? = null
    private var noteView: TextView? = null
    
    /**
     * Made non-cancelable in onCreate(), so it stays up until setLoading(false) is called.
     */
    private val loadingDialog = LoadingDialog.factory.newInstance("正在检测人脸")
    
    private val noteText = intArrayOf(R.string.capture_note_1, R.string.capture_note_2, R.string.capture_note_3)
    /**
     * The rotator passes a growing count, so the modulo cycles through the three notes: count 1
     * shows note 2, count 3 shows note 1, and count 4 shows note 2 again. noteView is null until
     * onViewCreated, and an update before then is dropped.
     */
    private val hintRotator = HintRotator { idx -> noteView?.setText(noteText[idx % noteText.size]) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns the fragment's existing root view if it has one, otherwise inflates the layout.
        var rootView = view
        if (rootView == null) {
            rootView = inflater!!.inflate(R.layout.fragment_capture, container, false)
        }
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Gallery pick: decoding runs on a worker thread while the loading dialog is up.
            pickRequestCode -> {
                val uri = data?.data
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    setLoading(true)
                    Thread {
                        var bitmap: Bitmap? = null
                        var inputStream: InputStream? = null
                        try {
                            // The URI is opened twice: once to decode the pixels, and again so
                            // correctOrientation reads the orientation from a fresh stream that
                            // starts at the beginning.
                            val decoded = BitmapFactory.decodeStream(activity.contentResolver.openInputStream(uri))
                            if (decoded != null) {
                                inputStream = activity.contentResolver.openInputStream(uri)
                                bitmap = correctOrientation(decoded, inputStream)
                                // correctOrientation may return the same bitmap, so the original
                                // is recycled only when a distinct rotated bitmap came back.
                                if (bitmap != decoded) {
                                    decoded.recycle()
                                }
                            }
                        } catch (ex: Exception) {
                            // Any decode failure leaves bitmap null, which the posted block below
                            // treats as a failed pick and closes the dialog.
                            Logger.error(TAG, "", ex)
                        } finally {
                            try { inputStream?.close() } catch (ex: Exception) {}
                        }
                        
                        // The decode runs off the main thread, and the result is posted back to
                        // the root view's queue; isResumed is checked again there, because the fragment
                        // may have changed state while the decode ran.
                        view?.post {
                            if (isResumed && bitmap != null) {
                                setLoading(true)
                                processBitmap(bitmap!!)
                            } else { setLoading(false) }
                        }
                    }.start()
                }
            }
            // Return from the MainActivity launched in processBitmap; hasFace and photoBitmap were
            // already set before that launch.
            detectRequestCode -> { view!!.post { handleCaptureResult() } }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, its thread and its fields across configuration changes, so this
        // setup and the rotator start run once per instance.
        retainInstance = true
        loadingDialog.setCancelable(false)
        hintRotator.start()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findView(R.id.captureSwitchImgV) as ImageView).setOnClickListener(this)
        (findView(R.id.captureFlashImgV) as ImageView).setOnClickListener(this)
        (findView(R.id.capturePhotoPickerImgV) as ImageView).setOnClickListener(this)
        (findView(R.id.captureCaptureImgV) as ImageView).setOnClickListener(this)
        (findView(R.id.captureBackImgV) as ImageView).setOnClickListener(this)
        
        noteView = findView(R.id.captureNoteTv) as TextView
        
        cameraView = ViewFactory.createPreviewView(context)
        (findView(R.id.captureCamLayout) as FrameLayout).addView(cameraView)
    }

    override fun onBackPressed(): Boolean {
        // Always consumes back by popping this fragment off the back stack.
        fragmentManager.popBackStack()
        return true
    }

    override fun onClick(v: View?) {
        if (v == null) return
        
        when (v.id) {
            R.id.captureSwitchImgV -> cameraView?.let {
                (it as CameraController).switchCamera()
            }
            R.id.captureFlashImgV -> cameraView?.let {
                it as CameraController
                // Toggles the flash and swaps the icon to match the new state.
                it.flashEnabled = !it.flashEnabled
                val img = v as ImageView
                img.setImageResource(if (it.flashEnabled) R.drawable.button_flashlight else R.drawable.button_flashlight_forbid)
            }
            R.id.capturePhotoPickerImgV -> {
                // Any image MIME type is accepted; the result returns to onActivityResult under
                // pickRequestCode.
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
                startActivityForResult(Intent.createChooser(intent, "选择一张图片"), pickRequestCode)
            }
            R.id.captureCaptureImgV -> cameraView?.let {
                val now = Date()
                // Taps closer together than captureIntervalMs are ignored: a tap at 0 ms runs, one
                // at 600 ms is dropped, and one at 1000 ms runs again.
                if (now.time - lastCaptureTime.time >= captureIntervalMs) {
                    lastCaptureTime = now
                    setLoading(true)
                    val imageFile = createImageFile()
                    it as CameraController
                    it.takePicture(imageFile) { file: File? ->
                        if (isResumed) {
                            // The temporary file is decoded and then deleted whether or not
                            // decoding worked.
                            val bitmap = if (file == null) null else BitmapFactory.decodeFile(file.absolutePath)
                            file?.delete()
                            if (bitmap == null) {
                                setLoading(false)
                                Toast.makeText(it.context, "拍照失败", Toast.LENGTH_LONG).show()
                                // A failed capture closes the screen through fragmentManager.popBackStack(), the same as
                                // pressing back.
                                fragmentManager.popBackStack()
                            } else { processBitmap(bitmap) }
                        } else { setLoading(false) }
                    }
                }
            }
            R.id.captureBackImgV -> { onBackPressed() }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The rotator sees the flag only after its current sleep ends, so at most one more hint
        // may be posted after this.
        hintRotator.stopHinting()
    }

    private fun processBitmap(bitmap: Bitmap) {
        // Scales to outputWidth by outputHeight; the input is recycled only when scaleToFit
        // produced a new bitmap.
        photoBitmap = scaleToFit(bitmap, outputWidth, outputHeight)
        if (photoBitmap != bitmap) { bitmap.recycle() }
        
        // The ratio preference is a comma-separated list; indices 0 to 9 are read, so it needs at
        // least ten entries, and a non-numeric entry throws NumberFormatException.
        val ratios = SpecParamsPrefs.INSTANCE.getRatios().split(",").map { it.toDouble() }
        // The previous result is released before it is replaced; FaceResult gets its own mutable
        // copy, so photoBitmap stays available for ProcessFragment.
        sharedResult?.release()
        sharedResult = FaceResult(photoBitmap!!.copy(photoBitmap!!.config, true),
                SpecParamsPrefs.INSTANCE.getWidth(), SpecParamsPrefs.INSTANCE.getHeight(), ratios[3], ratios[1],
                ratios[0], ratios[2], ratios[4], ratios[5], ratios[6], ratios[7], ratios[8], ratios[9])
        // Detection reports through a callback, and hasFace is stored before either path reaches
        // handleCaptureResult.
        sharedResult!!.detect { faceDetected ->
            hasFace = faceDetected
        
            // When isResumed is false the result goes through MainActivity, and the detect request code
            // then calls handleCaptureResult from onActivityResult.
            if (!isResumed) {
                val intent = Intent(context, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                startActivityForResult(intent, detectRequestCode)
            } else { handleCaptureResult() }
        }
    }

    /**
     * Shows the dialog in the child fragment manager under the factory's tag, or dismisses it.
     */
    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            loadingDialog.show(childFragmentManager, LoadingDialog.factory.getTagName())
        } else {
            loadingDialog.dismiss()
        }
    }
    
    /**
     * Ends each detection: dismisses the dialog, then hands photoBitmap to ProcessFragment through
     * the parent MainFragment, or shows a toast and closes the camera.
     */
    private fun handleCaptureResult() {
        setLoading(false)
        if (hasFace) { (parentFragment as MainFragment).showFragment(ProcessFragment.newInstance(photoBitmap!!), ProcessFragment.TAG)}
        else {
            showToast("未检测到人脸")
            (cameraView as CameraController).close()
        }
    }

    // Posts an increasing counter to the main thread every interval until stopped.
    class HintRotator(private val remind: (Int) -> Unit) : Thread() {
        private val intervalMillis = 2000L
        /**
         * Read and written only inside the same monitor, so stopHinting and run agree on it.
         */
        private var stopped = false
        private val handler = Handler(Looper.getMainLooper())
        private var count = 0

        fun stopHinting() {
            synchronized(this)
            {
                if (!stopped) {
                    stopped = true
                }
            }
        }

        override fun run() {
            while (true) {
                try {
                    // An interrupted sleep is logged, and the loop goes on to the stop check
                    // instead of exiting.
                    sleep(intervalMillis)
                } catch (ex: Exception) {
                    Logger.error(TAG, "", ex)
                }

                synchronized(this) {
                    if (stopped) {
                        return
                    }

                    // The posted block reads count when it runs on the main thread, not when it
                    // was posted.
                    count++
                    handler.post { remind(count) }
                }

            }
        }
    }
    
    companion object {
        val TAG = CaptureFragment::class.java.simpleName!!
        
        /**
         * Request codes that route onActivityResult: 1 for gallery picks, 2 for the return from
         * MainActivity after detection.
         */
        const val pickRequestCode = 1
        const val detectRequestCode = 2
        
        private const val captureIntervalMs = 1000
        
        /**
         * Target size passed to scaleToFit for every captured or picked photo.
         */
        const val outputWidth = 720
        const val outputHeight = 960
        private const val maxPixelCount = outputWidth * outputHeight

        /**
         * Shared by all instances; processBitmap releases the old result before it stores a new
         * one.
         */
        var sharedResult: FaceResult? = null

        fun newInstance() = CaptureFragment()
    }
}
