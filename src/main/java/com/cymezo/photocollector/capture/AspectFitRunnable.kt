/*
 * Widens an ImageView to the bitmap's aspect ratio at the view's fixed layout height, then shows
 * the bitmap: 300x400 at height 800 gives width 600.
 */
package com.cymezo.photocollector.capture

import android.graphics.Bitmap
import android.widget.ImageView

class AspectFitRunnable(private val view: ImageView, private val bitmap: Bitmap) : Runnable {

    override fun run() {
        val immutableViewHeight = view.layoutParams.height
        view.layoutParams.width = (bitmap.width.toFloat() / bitmap.height * immutableViewHeight).toInt()
        view.setImageBitmap(bitmap)
        view.requestLayout()
    }
}
