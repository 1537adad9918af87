/*
 * Dialog fragment that shows a loading layout with a message, shaped square after layout.
 * newInstance stores the message in the arguments, and onCreateDialog reads it back when it
 * inflates the view. onCreateDialog then builds a transparent AlertDialog that ignores outside
 * touches, and MinHeightOnShowListener clears its minimum height on show. setMessage only has an
 * effect once onCreateDialog has set messageView.
 */
package com.cymezo.photocollector.util

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.cymezo.photocollector.R

class LoadingDialog : BaseDialogFragment() {
    companion object factory {
        private const val argKey = "message"
        private val tag = LoadingDialog::class.java.simpleName
        private val layoutRes = R.layout.dialog_loading

        /**
         * Tag name for callers to use when showing or finding this dialog.
         */
        fun getTagName() = tag

        fun newInstance(
            msg: String = ""
        ): LoadingDialog {
            return LoadingDialog().also {
                it.arguments = Bundle().also { it.putString(getMessageKeyName(), msg) }
            }
        }

        fun getMessageKeyName(): String {
            return argKey
        }

        private fun getLayoutRes(): Int {
            return layoutRes
        }

    }


    private lateinit var loadingView: View
    private var messageView: TextView? = null
    /**
     * Before onCreateDialog this does nothing. The new text is not written to the arguments, so a
     * recreated dialog shows the original message again.
     */
    fun setMessage(msg: String) {
        messageView?.text = msg
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        loadingView = LayoutInflater.from(context).inflate(getLayoutRes(), null, false)
        // Runs after layout so the measured sizes are known. Both sides take the larger one, so
        // 200x120 becomes 200x200.
        loadingView.post {
            val size = if (loadingView.width > loadingView.height) loadingView.width else loadingView.height
            loadingView.layoutParams = loadingView.layoutParams.also { it.width = size; it.height = size }
        }
        messageView = loadingView.findViewById<View>(R.id.loadingMsgTv) as TextView
        // Requires arguments created by newInstance; otherwise this throws.
        messageView!!.text = (arguments!!.get(getMessageKeyName())) as String
        return AlertDialog.Builder(context)
            .setView(loadingView).also { builder ->
                builder.context.theme.applyStyle(R.style.DialogNoMinSize, true)
            }
            .create().also { dialog ->
                dialog.setCanceledOnTouchOutside(false)
                // The window itself is transparent, so only the inflated view draws.
                dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setOnShowListener(MinHeightOnShowListener)
                // Read only when the dialog is built, so setting it afterwards does not reach an
                // existing dialog.
                if (cancelListener != null)
                    dialog.setOnCancelListener(cancelListener)
            }
    }

    private var cancelListener: DialogInterface.OnCancelListener? = null
}
