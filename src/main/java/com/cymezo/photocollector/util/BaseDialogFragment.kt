package com.cymezo.photocollector.util

import android.app.FragmentManager
import android.content.DialogInterface
import android.support.v4.app.DialogFragment

/**
 * Callers show it while it is already up and dismiss it when it is not shown; both pass quietly.
 */
open class BaseDialogFragment : DialogFragment() {
    /**
     * Tracks this object's own show and dismiss calls, so repeated calls are ignored.
     */
    private var shown = false

    override fun show(manager: FragmentManager?, tag: String?) {
        if (shown) return
        shown = true
        super.show(manager, tag)
    }

    override fun dismiss() {
        if (!shown) return
        shown = false
        super.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // A dialog closed by the user or the system also counts as not shown, so the next show
        // works.
        shown = false
        super.onDismiss(dialog)
    }
}
