/*
 * Shared stateless listener for AlertDialogs. On show, it sets the minimum height of the custom
 * view's parent container to zero, so short content is not padded. Any other dialog type fails the
 * cast.
 */
package com.cymezo.photocollector.util

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

object MinHeightOnShowListener : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        val alertDialog = di as AlertDialog
        alertDialog.window?.apply {
            (findViewById<View>(android.R.id.custom).parent as View).apply {
                minimumHeight = 0
            }
        }
    }
}
