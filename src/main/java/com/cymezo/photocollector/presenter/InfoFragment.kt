/*
 * Works in one of two modes, chosen by whether arguments are set. In upload mode,
 * createFromBitmaps puts the photos into fields. The screen shows the made photo and pre-fills the
 * ID code prefix. submit checks the inputs, shows a blocking dialog, then compresses and uploads
 * the photos on a new thread. The result is posted to the main thread, where onUploaded resets the
 * state and returns home on success. In view mode, newInstance stores a record's fields as
 * arguments, and the screen loads the photo by URL with Picasso and shows everything read-only.
 * The uploading flag, set in submit and cleared in onUploaded, keeps a second upload from
 * starting.
 */
package com.cymezo.photocollector.presenter

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.api.ApiClient
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.main.MainFragment
import com.cymezo.photocollector.util.LoadingDialog
import com.cymezo.photocollector.util.Logger
import com.cymezo.photocollector.util.ResponseHandler
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.util.hideKeyboard
import com.cymezo.photocollector.util.isStorageReady
import com.cymezo.photocollector.util.picasso
import com.cymezo.photocollector.util.showShortToast
import com.cymezo.photocollector.util.showToast
import java.io.ByteArrayOutputStream

/**
 * Collected person's details. Built by createFromBitmaps it takes a name and ID code and uploads a
 * new record; built by newInstance (arguments) it only shows a stored record.
 */
class InfoFragment : Fragment(), View.OnClickListener, MainActivity.BackHandler {

    /**
     * Set only by createFromBitmaps. submit dereferences the made, beautified and mask bitmaps
     * with !!. The two ID card bitmaps may stay null and are then left out of the upload.
     */
    private var madeBm: Bitmap? = null
    private var beautifiedBm: Bitmap? = null
    private var maskBm: Bitmap? = null
    private var idFrontBm: Bitmap? = null
    private var idBackBm: Bitmap? = null

    private val loadingDialog = LoadingDialog.factory.newInstance("正在上传")
    private val handler = Handler(Looper.getMainLooper())
    // Failures are toasted once in onUploaded, so the handler only parses and logs.
    private val responseHandler = ResponseHandler(handler, {}, TAG)
    /**
     * Read and written only on the main thread: in submit, and in onUploaded through the handler.
     */
    private var uploading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the bitmap fields across configuration changes.
        retainInstance = true
        // Not cancelable, so the dialog stays up until onUploaded dismisses it.
        loadingDialog.isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return view ?: inflater!!.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findView(R.id.infoBackImgV) as ImageView).setOnClickListener(this)
        val madeImgV = findView(R.id.infoMadeImgV) as ImageView
        val nameEt = findView(R.id.infoNameEt) as EditText
        val idCodeEt = findView(R.id.infoIdCodeEt) as EditText
        val submitBtn = findView(R.id.infoSubmitBtn) as Button

        val args = arguments
        // No arguments means upload mode. newInstance always sets arguments, and createFromBitmaps
        // never does.
        if (args == null) {
            madeImgV.setImageBitmap(madeBm)
            // Falls back to an empty field when no ID code prefix is stored.
            idCodeEt.setText(UserPrefs.INSTANCE.defaultIdCodeBeginning ?: "")
            submitBtn.setOnClickListener(this)
        } else {
            // The placeholder shows until Picasso has loaded the record's image.
            picasso.load(args.getString(KEY_IMAGE_URL)).placeholder(R.drawable.placeholder).into(madeImgV)
            nameEt.setText(args.getString(KEY_NAME))
            idCodeEt.setText(args.getString(KEY_ID_CODE))
            nameEt.isEnabled = false
            idCodeEt.isEnabled = false
            (findView(R.id.infoTransactionNoTv) as TextView).apply {
                text = "订单号：${args.getString(KEY_TRANSACTION_NO)}"
                visibility = View.VISIBLE
            }
            // In view mode the button is hidden and has no click listener, so submit cannot run.
            submitBtn.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.infoBackImgV -> onBackPressed()
            R.id.infoSubmitBtn -> submit()
        }
    }

    override fun onBackPressed(): Boolean {
        fragmentManager.popBackStack()
        return true
    }

    private fun submit() {
        // A tap while an upload runs is ignored.
        if (uploading) return
        val idCodeEt = findView(R.id.infoIdCodeEt) as EditText
        val name = (findView(R.id.infoNameEt) as EditText).text.toString().trim()
        val idCode = idCodeEt.text.toString().trim()
        // Checks run in order (name, then ID code, then external storage), and the first failure
        // shows its toast and stops the submit.
        when {
            name.isEmpty() -> { showToast("请填写姓名"); return }
            idCode.isEmpty() -> { showToast("请填写身份证号"); return }
            !isStorageReady() -> { showShortToast(R.string.failure_network); return }
        }

        uploading = true
        hideKeyboard(idCodeEt)
        loadingDialog.show(childFragmentManager, LoadingDialog.factory.getTagName())
        // The collector id, name and ID code are read on the main thread, before the worker
        // starts.
        val collectorId = UserPrefs.INSTANCE.collectorId
        Thread {
            // Any exception, such as a null bitmap or a failed compress, is logged and counts as a
            // failure, just like a rejected response.
            val ok = try {
                val resp = ApiClient.instance.uploadCollectRecord(collectorId, name, idCode,
                        madeBm!!.toBytes(Bitmap.CompressFormat.JPEG),
                        beautifiedBm!!.toBytes(Bitmap.CompressFormat.JPEG),
                        maskBm!!.toBytes(Bitmap.CompressFormat.PNG),
                        idFrontBm?.toBytes(Bitmap.CompressFormat.JPEG),
                        idBackBm?.toBytes(Bitmap.CompressFormat.JPEG))
                // The upload counts as successful only when parseResponse returns a non-null
                // value. A null response from ApiClient fails here.
                responseHandler.parseResponse(resp) != null
            } catch (e: Exception) {
                Logger.error(TAG, "upload failed", e)
                false
            }
            // onUploaded touches views and the uploading flag, so it runs on the main thread.
            handler.post { onUploaded(ok) }
        }.start()
    }

    private fun onUploaded(ok: Boolean) {
        // The flag and the dialog are reset whether or not the fragment is still added.
        uploading = false
        loadingDialog.dismiss()
        if (!ok) {
            showShortToast(R.string.failure_server)
        } else if (isAdded) {
            // Back to home, whose onResume refreshes the counts.
            (parentFragment as MainFragment).clearFragmentStack()
        }
    }

    /**
     * Quality 90 applies to JPEG. PNG is lossless and ignores the quality value.
     */
    private fun Bitmap.toBytes(format: Bitmap.CompressFormat): ByteArray =
            ByteArrayOutputStream().also { compress(format, 90, it) }.toByteArray()

    companion object {
        val TAG: String = InfoFragment::class.java.simpleName
        private const val KEY_IMAGE_URL = "image_url"
        private const val KEY_TRANSACTION_NO = "transaction_no"
        private const val KEY_PHOTO_INFO_ID = "photo_info_id"
        private const val KEY_ID_CODE = "id_code"
        private const val KEY_NAME = "name"

        // The bitmaps go into fields, not arguments, like IdCardFragmentFactory.newInstance.
        fun createFromBitmaps(made: Bitmap, beautified: Bitmap, mask: Bitmap, idFront: Bitmap?, idBack: Bitmap?) =
                InfoFragment().apply {
                    madeBm = made
                    beautifiedBm = beautified
                    maskBm = mask
                    idFrontBm = idFront
                    idBackBm = idBack
                }

        fun newInstance(imageUrl: String, transactionNo: String, photoInfoId: Long, idCode: String, name: String) =
                InfoFragment().apply {
                    // Setting arguments is what switches onViewCreated to the read-only mode.
                    arguments = Bundle().apply {
                        putString(KEY_IMAGE_URL, imageUrl)
                        putString(KEY_TRANSACTION_NO, transactionNo)
                        putLong(KEY_PHOTO_INFO_ID, photoInfoId)
                        putString(KEY_ID_CODE, idCode)
                        putString(KEY_NAME, name)
                    }
                }
    }
}
