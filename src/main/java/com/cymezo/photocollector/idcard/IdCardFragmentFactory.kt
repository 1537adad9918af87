/*
 * Collects photos of the front and back of an ID card and hands them, with three bitmaps given at
 * creation, to an InfoFragment. Tapping a side's button or image starts CaptureIdCardActivity with
 * a new image file path, and every capture uses the same request code. When a result arrives,
 * onActivityResult decides which side it belongs to by whether frontFile is still set. It then
 * decodes and scales that file, stores the bitmap, shows it and hides that side's button. Once
 * both sides are stored, the fill-info action passes everything to the parent MainFragment, and
 * skipping passes null for both sides.
 */
package com.cymezo.photocollector.idcard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.capture.CaptureIdCardActivity
import com.cymezo.photocollector.main.App
import com.cymezo.photocollector.main.BaseFragment
import com.cymezo.photocollector.main.MainFragment
import com.cymezo.photocollector.presenter.InfoFragment
import com.cymezo.photocollector.util.LoadingDialog
import com.cymezo.photocollector.util.Logger
import com.cymezo.photocollector.util.createImageFile
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.util.maxImageSize
import com.cymezo.photocollector.util.scaleToWidth
import java.io.File

/**
 * Acts as the click listener for every view wired in onViewCreated, so all taps are dispatched
 * through onClick by view id.
 */
class IdCardFragmentFactory : BaseFragment(), View.OnClickListener {

    /**
     * These three are set only by newInstance; an instance built with the bare constructor throws
     * on first access in composeAndSend.
     */
    private lateinit var madeBm: Bitmap
    private lateinit var beautifiedBm: Bitmap
    private lateinit var maskBm: Bitmap
    /**
     * Each side stays null until a successful capture of that side, and the fill-info action
     * requires both to be non-null.
     */
    private var backBitmap: Bitmap? = null
    private var frontBitmap: Bitmap? = null
    /**
     * Holds the target file of a capture in progress; onActivityResult treats a non-null frontFile
     * as a front result and otherwise uses backFile.
     */
    private var frontFile: File? = null
    private var backFile: File? = null
    private val loadingDialog = LoadingDialog.newInstance()
    /**
     * Read from App resources when the fragment is constructed, so App.getInstance() must already
     * return an instance or the !! throws.
     */
    private val cornerRadius =
        App.getInstance()!!.resources.getDimensionPixelSize(R.dimen.id_card_img_v_corner_radius).toFloat()

    companion object {
        val TAG: String = IdCardFragmentFactory::class.java.simpleName
        // A single code serves both sides; the side is told apart by frontFile, not by the request
        // code.
        private val requestCode = 1

        fun newInstance(
            madeBm: Bitmap,
            beautifiedBm: Bitmap,
            maskBm: Bitmap
        ): IdCardFragmentFactory {
            return IdCardFragmentFactory().apply {
                this.madeBm = madeBm
                this.beautifiedBm = beautifiedBm
                this.maskBm = maskBm
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the current view if there is one, otherwise inflates fragment_id_card without
        // attaching it to the container.
        return view ?: inflater!!.inflate(R.layout.fragment_id_card, container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode != IdCardFragmentFactory.requestCode) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // Only RESULT_OK is handled; any other result code leaves the bitmaps and pending files as
        // they were.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val file: File
                val image: ImageView
                val btn: Button

                // a pending front capture file means the result belongs to the front side
                if (frontFile != null) {
                    file = frontFile!!
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    val scaledIdCardBitmap = scaleToWidth(maxImageSize, bitmap)
                    // The decoded original is recycled only when scaling produced a different
                    // object; if scaleToWidth returned the same instance, that bitmap is the one
                    // stored and shown.
                    if (scaledIdCardBitmap != bitmap) {
                        bitmap.recycle()
                    }

                    Logger.log(TAG, "${scaledIdCardBitmap.width}, ${scaledIdCardBitmap.height}")
                    frontBitmap = scaledIdCardBitmap

                    // The temporary capture file is deleted once decoded, and clearing frontFile
                    // sends the next result to the back side unless a new front capture sets it
                    // again.
                    file.delete()
                    frontFile = null
                    image = findView(R.id.idCardFrontPhotoImgV)
                    image.setImageBitmap(frontBitmap)

                    btn = findView(R.id.idCardFrontPhotoBtn)
                    // Hiding the button also stops taps on the image from recapturing, because
                    // onClick only lets an image tap through while the button is visible.
                    btn.visibility = View.GONE
                } else {
                    file = backFile!!
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    val scaledIdCardBitmap = scaleToWidth(maxImageSize, bitmap)
                    if (scaledIdCardBitmap != bitmap) {
                        bitmap.recycle()
                    }

                    backBitmap = scaledIdCardBitmap

                    file.delete()
                    backFile = null
                    image = findView(R.id.idCardBackPhotoImgV)
                    image.setImageBitmap(backBitmap)

                    btn = findView(R.id.idCardBackPhotoBtn)
                    btn.visibility = View.GONE
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fragment instance, and so the bitmaps and pending file fields, across
        // configuration changes; none of these fields is stored in a Bundle.
        retainInstance = true
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findView<ImageView>(R.id.idCardBackImgV).setOnClickListener(this)
        findView<TextView>(R.id.idCardSkipTv).setOnClickListener(this)

        findView<ImageView>(R.id.idCardFrontPhotoImgV).setOnClickListener(this)
        findView<Button>(R.id.idCardFrontPhotoBtn).setOnClickListener(this)

        findView<ImageView>(R.id.idCardBackPhotoImgV).setOnClickListener(this)
        findView<Button>(R.id.idCardBackPhotoBtn).setOnClickListener(this)

        findView<Button>(R.id.idCardFillInfoBtn).setOnClickListener(this)
        findView<FrameLayout>(R.id.idCardFillInfoBtnLayout).setOnClickListener(this)
    }

    override fun onBackPressed(): Boolean {
        // Always consumes the back press by popping the fragment manager's back stack.
        fragmentManager.popBackStack()
        return true
    }

    override fun onClick(v: View?) {
        if (v == null) return

        when (v.id) {
            R.id.idCardBackImgV -> {
                onBackPressed()
            }
            R.id.idCardSkipTv -> {
                // Skipping passes no ID images on, so both captures are released here; a return
                // to this screen then asks for both sides again.
                frontBitmap?.recycle()
                backBitmap?.recycle()
                frontBitmap = null
                backBitmap = null
                // Passes null for both ID images to InfoFragment.
                composeAndSend(false)
            }
            R.id.idCardFrontPhotoImgV,
            R.id.idCardFrontPhotoBtn -> {
                // The button always starts a capture, but the image starts one only while the
                // button is visible, that is, before this side has a successful capture.
                if (v.id == R.id.idCardFrontPhotoImgV) {
                    val btn = findView<Button>(R.id.idCardFrontPhotoBtn)
                    if (btn.visibility != View.VISIBLE) {
                        return
                    }
                }
                // The capture activity receives this path through KEY_IMAGE_PATH_EXTRA, and
                // onActivityResult later decodes the file at the same path.
                frontFile = createImageFile()
                val intent = Intent(context, CaptureIdCardActivity::class.java)
                intent.putExtra(
                    CaptureIdCardActivity.KEY_IMAGE_PATH_EXTRA,
                    frontFile!!.absolutePath
                )
                startActivityForResult(intent, requestCode)
            }
            R.id.idCardBackPhotoImgV,
            R.id.idCardBackPhotoBtn -> {
                if (v.id == R.id.idCardBackPhotoImgV) {
                    val btn = findView<Button>(R.id.idCardBackPhotoBtn)
                    if (btn.visibility != View.VISIBLE) {
                        return
                    }
                }
                // a cancelled front capture must not claim this result
                frontFile = null
                backFile = createImageFile()
                val intent = Intent(context, CaptureIdCardActivity::class.java)
                intent.putExtra(
                    CaptureIdCardActivity.KEY_IMAGE_PATH_EXTRA,
                    backFile!!.absolutePath
                )
                startActivityForResult(intent, requestCode)
            }
            R.id.idCardFillInfoBtn,
            R.id.idCardFillInfoBtnLayout -> {
                // The fill-info action does nothing until both sides have been captured.
                if (frontBitmap == null || backBitmap == null) {
                    return
                }
                composeAndSend(true)
            }
        }
    }

    private fun composeAndSend(withIdCard: Boolean) {
        // The cast requires this fragment to be nested in a MainFragment; any other parent, or
        // none, makes it throw.
        val parent = parentFragment as MainFragment
        if (withIdCard) {
            // The !! operators hold here, because this branch is reached only after the fill-info
            // check has found both bitmaps non-null.
            parent.showFragment(
                InfoFragment.createFromBitmaps(
                    madeBm, beautifiedBm, maskBm, frontBitmap!!, backBitmap!!
                ),
                InfoFragment.TAG
            )
        } else {
            parent.showFragment(
                InfoFragment.createFromBitmaps(madeBm, beautifiedBm, maskBm, null, null),
                InfoFragment.TAG
            )
        }
    }
}
