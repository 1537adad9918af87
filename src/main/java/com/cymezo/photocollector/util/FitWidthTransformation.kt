package com.cymezo.photocollector.util

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Scales a loaded image to the given width, keeping its aspect ratio.
 */
class FitWidthTransformation(private val width: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val scaled = scaleToWidth(width, source)
        // Picasso wants the source recycled when a new bitmap is returned.
        if (scaled != source) source.recycle()
        return scaled
    }

    /**
     * The width is part of the key, so Picasso caches the result for each width separately.
     */
    override fun key() = "fitWidth($width)"
}
