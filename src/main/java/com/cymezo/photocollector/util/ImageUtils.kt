/*
 * Bitmap helpers scale images to a target width or bounding box and turn them upright from their
 * EXIF orientation tag. The other helpers find views with a cast, collect leaf views, show toasts,
 * clear the back stack and hide the keyboard. correctOrientation reads the tag from a stream. On
 * API 24 and up it goes through ExifInterface and rotateByExif, and below that through the
 * metadata-extractor library. The toast helpers all use the context from App.getInstance() and
 * throw if it is null.
 */
@file:JvmName("ImageUtils")

package com.cymezo.photocollector.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.app.FragmentManager
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import com.cymezo.photocollector.main.App
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.LinkedList

/**
 * Height keeps the aspect ratio and is truncated, so 400x300 scaled to width 200 gives 200x150.
 * Passing false turns off bilinear filtering.
 */
fun scaleToWidth(newWidth: Int, src: Bitmap): Bitmap {
    return Bitmap.createScaledBitmap(
        src,
        newWidth,
        (src.height.toFloat() / src.width * newWidth).toInt(),
        false
    )
}


/**
 * The side that overshoots most sets the scale: 1000x2000 into 800x800 becomes 400x800. Images
 * already inside the bounds are returned as they are.
 */
fun scaleToFit(src: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
    return when {
        src.width > maxWidth || src.height > maxHeight -> when {
            // The cross-multiplication is done in Long so large sizes cannot overflow Int. A true
            // result means height overshoots relatively more. For 1000x2000 into 800x800, 2000*800
            // = 1,600,000 is greater than 1000*800 = 800,000, so height is fixed at 800 and width
            // becomes 1000/2000*800 = 400.
            src.height.toLong() * maxWidth > src.width.toLong() * maxHeight -> Bitmap.createScaledBitmap(
                src,
                (src.width.toFloat() / src.height * maxHeight).toInt(),
                maxHeight,
                false
            )
            else -> Bitmap.createScaledBitmap(
                src,
                maxWidth,
                (src.height.toFloat() / src.width * maxWidth).toInt(),
                false
            )
        }
        else -> src
    }
}

/**
 * Only the three pure rotations are handled. Normal, flipped, transposed and missing orientations
 * return the same bitmap instance unchanged.
 */
private fun rotateByExif(bitmap: Bitmap, ei: ExifInterface): Bitmap {
    var matrix = Matrix()

    val rotation = when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }
    matrix.setRotate(rotation)
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Reads from the stream's current position, so the stream must start at the image bytes. On API 24
 * and up, a read failure propagates to the caller. On the older path, any exception is logged and
 * the bitmap so far is returned.
 */
fun correctOrientation(bm: Bitmap, inp: InputStream): Bitmap {
    var bitmap = bm

    // SDK >= 24
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val ei: ExifInterface = ExifInterface(inp)
        bitmap = rotateByExif(bitmap, ei)
    } else {
        try {
            val metadata = ImageMetadataReader.readMetadata(BufferedInputStream(inp))

            // An image without an IFD0 directory ends in the catch below, so the bitmap is left as
            // it is.
            metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java).let {
                if (it.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                    // The else branch returns from correctOrientation itself, not only from the
                    // let block.
                    val rotation = when (it.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> return bitmap
                    }
                    val matrix = Matrix().also { it.setRotate(rotation) }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
            }
        } catch (e: Exception) {
            Logger.error(logTag, "", e)
        }
    }

    return bitmap
}

/**
 * The cast to T is unchecked, so a wrong type fails where the result is used. view!! throws
 * whenever the fragment has no view.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> Fragment.findView(id: Int): T {
    return view!!.findViewById<View>(id) as T
}

@Suppress("UNCHECKED_CAST")
fun <T : View> View.findChildView(id: Int): T {
    return findViewById<View>(id) as T
}

// Collects the non-ViewGroup descendants of the group, followed by the group itself when requested
fun collectLeafViews(group: ViewGroup?, includeGroup: Boolean): List<View>? {
    // A null group gives null, not an empty list.
    if (group == null) return null
    val views = ArrayList<View>()
    if (group.childCount > 0) {
        // Depth-first walk with a stack. A group's direct leaves are added before those of its
        // nested groups, and nested groups themselves never appear. For A holding [B, C(D), E],
        // the result is B, E, D, then A if requested.
        val stack = LinkedList<ViewGroup>()
        stack.push(group)
        while (!stack.isEmpty()) {
            val current = stack.pop()
            (0 until current.childCount).map { current.getChildAt(it) }.forEach {
                if (it is ViewGroup) stack.push(it)
                else views.add(it)
            }
        }
    }
    if (includeGroup) views.add(group)
    // Returns a read-only copy.
    return views.toList()
}

fun showLongToast(resId: Int) {
    Toast.makeText(App.getInstance()!!, resId, Toast.LENGTH_LONG).show()
}

/**
 * popBackStackImmediate pops synchronously, so the count shrinks on each pass until it reaches
 * zero.
 */
fun popAllBackStack(fm: FragmentManager) {
    while (fm.backStackEntryCount > 0) {
        fm.popBackStackImmediate()
    }
}

fun showToast(msg: String?) {
    Toast.makeText(App.getInstance()!!, msg, Toast.LENGTH_SHORT).show()
}

fun showShortToast(resId: Int) {
    Toast.makeText(App.getInstance()!!, resId, Toast.LENGTH_SHORT).show()
}

/**
 * flags is passed straight to hideSoftInputFromWindow, and the default is 0.
 */
fun hideKeyboard(v: View, flags: Int = 0) {
    (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(v.windowToken, flags)
}

/**
 * Tag used when correctOrientation logs a metadata failure.
 */
private val logTag = "ui.kt"
