/*
 * Drives the capture screen through a shadow camera whose shots return a JPEG set beforehand. A
 * good photo becomes the spec-sized picture on the spec's ground and leads on to the info and ID
 * card screens; a photo with no face, a dark subject or a subject reaching the top is refused with
 * its hint. A picked photo carrying an EXIF turn is checked for its upright, scaled size. The
 * camera's picture and shot count live in a companion object, so each capture sets the picture
 * first.
 */
package com.cymezo.photocollector.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.media.ExifInterface
import android.net.Uri
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import com.cymezo.photocollector.AppTestBase
import com.cymezo.photocollector.R
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.widget.PreviewView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File

/** The shadow camera, handing its picture callback [picture] instead of nothing. */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    /**
     * Counts the shot and hands the set picture straight to the JPEG callback, throwing if no JPEG
     * callback is given.
     */
    @Implementation
    override fun takePicture(s: Camera.ShutterCallback?, r: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shots++
        jpeg!!.onPictureTaken(picture, null)
    }

    companion object {
        /**
         * Shared by every test in the process; set it before each capture.
         */
        var picture = ByteArray(0)
        var shots = 0
    }
}

/** A 600x800 JPEG: light ground, an oval "head and shoulders" of [colour] from [top] down. */
fun photo(colour: Int = 0xFF966E5A.toInt(), top: Float = 150f, face: Boolean = true): ByteArray {
    // The oval runs from top to the bottom edge; a negative top pushes it past the upper edge.
    val bm = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
    Canvas(bm).apply {
        drawColor(0xFFE0E0E0.toInt())
        if (face) drawOval(RectF(120f, top, 480f, 800f), Paint().apply { color = colour })
    }
    return ByteArrayOutputStream().also { bm.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
}

/** Logs in, opens the capture screen from home's camera control, with a back and a front camera. */
fun AppTestBase.openCapture(): MainActivity {
    // Camera 0 faces back and camera 1 front, so switching opens camera 1.
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    return loginAs().apply { click(R.id.homeCameraImgV) }
}

fun AppTestBase.capture(a: Activity, jpeg: ByteArray) {
    JpegCamera.picture = jpeg
    a.click(R.id.captureCaptureImgV)
}

fun AppTestBase.waitForText(a: Activity, id: Int): String {
    waitUntil { a.find<TextView>(id) != null }
    return a.find<TextView>(id)!!.text.toString()
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [JpegCamera::class])
class CaptureFragmentTest : AppTestBase() {
    /**
     * The resource id the control's drawable was created from.
     */
    private fun Activity.drawableOf(id: Int) = shadowOf(find<ImageView>(id)!!.drawable).createdFromResId

    /**
     * Needs a dialog to have been shown already.
     */
    private fun loadingShown() = ShadowDialog.getLatestDialog().isShowing

    @Test
    fun homeCapturesAndProcessesAnIdPhoto() {
        val a = openCapture()
        val preview = a.find<FrameLayout>(R.id.captureCamLayout)!!.getChildAt(0) as PreviewView
        assertTrue(preview.isReady)
        a.click(R.id.captureFlashImgV)
        assertTrue(preview.flashEnabled)
        assertEquals(R.drawable.button_flashlight, a.drawableOf(R.id.captureFlashImgV))
        a.click(R.id.captureSwitchImgV)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // Waits for the note text to move on to its second hint.
        waitUntil { a.find<TextView>(R.id.captureNoteTv)!!.text == a.getString(R.string.capture_note_2) }

        JpegCamera.shots = 0
        JpegCamera.picture = photo()
        // Two quick clicks give one shot.
        a.find<View>(R.id.captureCaptureImgV)!!.apply { performClick(); performClick() }
        assertEquals(1, JpegCamera.shots)
        assertEquals("制作完成", waitForText(a, R.id.processEdResultTv))
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(dialog.isShowing)
        assertEquals("正在生成社保照", dialog.findViewById<TextView>(R.id.loadingMsgTv).text)
        val made = (a.find<ImageView>(R.id.processEdImgV)!!.drawable as BitmapDrawable).bitmap
        // Matches the spec width and height stored at login.
        assertEquals(295 to 413, made.width to made.height)
        // The ground takes the spec's colour (0x438ADB), give or take the bitmap's rounding.
        val ground = made.getPixel(0, 0)
        // Each colour byte, taken by shifting 16, 8 and 0 bits, may differ from the spec's by at
        // most 8.
        for (shift in listOf(16, 8, 0)) assertEquals((0x438ADB shr shift and 255).toDouble(), (ground shr shift and 255).toDouble(), 8.0)

        a.click(R.id.processBottomBtn)
        assertNotNull(a.find<View>(R.id.infoNameEt))
        a.onBackPressed(); idle()
        a.click(R.id.processIdCardCapBtn)
        assertNotNull(a.find<View>(R.id.idCardFrontPhotoBtn))
        a.onBackPressed(); idle()
        a.click(R.id.processBackImgV)
        assertNotNull(a.find<View>(R.id.homeTitleTv))
    }

    @Test
    fun failedChecksNoFaceAndThePicker() {
        val a = openCapture()
        capture(a, photo(face = false))
        // No face is reported only by a toast, with no loading dialog left showing and the capture
        // control still there.
        waitUntil { lastToast() == "未检测到人脸" }
        assertFalse(loadingShown())
        assertNotNull(a.find<View>(R.id.captureCaptureImgV))
        // After no face the camera takes the next photo too.
        // A dark subject fails the quality check, one reaching the top the face-area check; the
        // bottom button, now a recapture, and the recapture control both return to capture.
        for ((shot, hint, back) in listOf(Triple(photo(colour = 0xFF141414.toInt()), "光线昏暗", R.id.processBottomBtn),
                Triple(photo(top = -200f), "脸部距离摄像头过近", R.id.processReCaptureTv))) {
            Thread.sleep(1000)
            capture(a, shot)
            assertEquals(hint, waitForText(a, R.id.processIngFailTv))
            assertFalse(loadingShown())
            assertEquals("重新拍摄", a.find<Button>(R.id.processBottomBtn)!!.text)
            a.click(back)
            assertNotNull(a.find<View>(R.id.captureCaptureImgV))
        }

        // The picker's photo is stored on its side (1200x1000) with the EXIF mark to turn it
        // upright (1000x1200); that is then scaled to fit 720x960.
        val up = BitmapFactory.decodeByteArray(photo(), 0, photo().size)
        val file = File.createTempFile("pick", ".jpg")
        file.outputStream().use {
            // Scaling by 5/3 and 1.5 gives 1000x1200; turning by 270 degrees lays it on its side
            // at 1200x1000.
            Bitmap.createBitmap(up, 0, 0, 600, 800, Matrix().apply { setScale(5f / 3, 1.5f); postRotate(270f) }, true)
                .compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        // Orientation 6 is the EXIF value for a picture that must be turned 90 degrees clockwise
        // to stand upright.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val uri = Uri.parse("content://media/picked/1")
        // The picker's result uri reads from the temp file.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        a.click(R.id.capturePhotoPickerImgV)
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        // Answers the picker's request as if the uri had been chosen.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("制作完成", waitForText(a, R.id.processEdResultTv))
        // The process screen is a child fragment of the main fragment inside the activity's
        // container.
        val process = a.fragmentManager.findFragmentById(R.id.mainActivityContainer).childFragmentManager
            .findFragmentById(R.id.mainFragmentFragmentContainer) as ProcessFragment
        // Fitting 1000x1200 into 720x960 takes the smaller factor, 720/1000 = 0.72 against
        // 960/1200 = 0.8, giving 720x864.
        assertEquals(720 to 864, process.srcBm.width to process.srcBm.height)
    }
}
