/*
 * Tests the ID-card path that starts from the process screen's result. Each side's button starts
 * CaptureIdCardActivity for a result. takeSide builds that activity from the started intent, runs
 * the given steps on it and feeds its result code back to the main activity. The JpegCamera shadow
 * hands out whatever bytes JpegCamera.picture holds, so every capture is preceded by setting it.
 * The tests check the widths shown and uploaded, that a taken image file is removed, and how a
 * cancelled side, a missing side and skip affect moving on to the info screen.
 */
package com.cymezo.photocollector.idcard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.cymezo.photocollector.AppTestBase
import com.cymezo.photocollector.R
import com.cymezo.photocollector.capture.CaptureIdCardActivity
import com.cymezo.photocollector.capture.JpegCamera
import com.cymezo.photocollector.capture.capture
import com.cymezo.photocollector.capture.openCapture
import com.cymezo.photocollector.capture.photo
import com.cymezo.photocollector.capture.waitForText
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.widget.PreviewView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [JpegCamera::class])
class IdCardFragmentFactoryTest : AppTestBase() {
    /**
     * A 1000×630 JPEG at quality 90. The capture screen shows it 1000 wide, while the ID card
     * screen and the upload carry it 856 wide.
     */
    private val card = ByteArrayOutputStream().also {
        Bitmap.createBitmap(1000, 630, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun Activity.bitmapIn(id: Int) = (find<ImageView>(id)!!.drawable as? BitmapDrawable)?.bitmap

    /**
     * Takes a photo, waits until the process screen shows its result text, then taps its ID card
     * button.
     */
    private fun openIdCard(): MainActivity = openCapture().apply {
        capture(this, photo())
        waitForText(this, R.id.processEdResultTv)
        click(R.id.processIdCardCapBtn)
    }

    /** Taps [button], runs the capture activity it starts through [steps] and hands its result back. */
    private fun MainActivity.takeSide(button: Int, steps: (Activity) -> Unit = { confirm(it) }): File {
        click(button)
        // The same started intent builds the capture activity and is handed back with the result,
        // so the result reaches the request that started it.
        val started = shadowOf(this).nextStartedActivityForResult.intent
        val cap = Robolectric.buildActivity(CaptureIdCardActivity::class.java, started).setup().get()
        idle()
        steps(cap)
        assertTrue(cap.isFinishing)
        // No result data is passed; the image path is read from the request's own extra below.
        shadowOf(this).receiveResult(started, shadowOf(cap).resultCode, null)
        idle()
        return File(started.getStringExtra(CaptureIdCardActivity.KEY_IMAGE_PATH_EXTRA)!!)
    }

    /**
     * Sets the camera bytes before capturing, then confirms the result and expects RESULT_OK.
     */
    private fun confirm(cap: Activity) {
        JpegCamera.picture = card
        cap.click(R.id.captureIdCardCapBtn)
        cap.click(R.id.captureIdCardResultConfirmImgV)
        assertEquals(Activity.RESULT_OK, shadowOf(cap).resultCode)
    }

    /**
     * Types a name, submits, waits for the stub server to hold a record and returns the first
     * record's images by field name.
     */
    private fun MainActivity.submitInfo(): Map<String, ByteArray> {
        type(R.id.infoNameEt, "赵六")
        click(R.id.infoSubmitBtn)
        waitUntil { server.records().isNotEmpty() }
        return server.records()[0].images
    }

    @Test
    fun processScreenTakesBothSidesOnToInfo() {
        val a = openIdCard()
        // Before confirming, the front side checks the preview view, the flash icon after a tap,
        // the 1000-wide result, and that cancelling the result goes back to the capture button.
        val front = a.takeSide(R.id.idCardFrontPhotoBtn) { cap ->
            assertTrue(cap.find<FrameLayout>(R.id.captureIdCardCamVLayout)!!.getChildAt(0) is PreviewView)
            cap.click(R.id.captureIdCardFlashImgV)
            assertEquals(R.drawable.button_flashlight,
                shadowOf(cap.find<ImageView>(R.id.captureIdCardFlashImgV)!!.drawable).createdFromResId)
            JpegCamera.picture = card
            cap.click(R.id.captureIdCardCapBtn)
            assertEquals(1000, cap.bitmapIn(R.id.captureIdCardResultImgV)!!.width)
            cap.click(R.id.captureIdCardResultCancelImgV)
            assertNotNull(cap.find<View>(R.id.captureIdCardCapBtn))
            confirm(cap)
        }
        // The file at the returned path is gone once the ID card screen has taken the image.
        assertFalse(front.exists())
        assertEquals(856, a.bitmapIn(R.id.idCardFrontPhotoImgV)!!.width)
        // A side's photo button disappears once that side's photo is shown.
        assertNull(a.find<View>(R.id.idCardFrontPhotoBtn))
        a.takeSide(R.id.idCardBackPhotoBtn)
        assertEquals(856, a.bitmapIn(R.id.idCardBackPhotoImgV)!!.width)
        assertNull(a.find<View>(R.id.idCardBackPhotoBtn))

        a.click(R.id.idCardFillInfoBtn)
        val images = a.submitInfo()
        // Both sides reach the server as images 856 wide.
        for (side in listOf("id_card_front", "id_card_back")) {
            val bytes = images[side]!!
            assertEquals(856, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        }
    }

    @Test
    fun cancelledSideMissingSideAndSkip() {
        val a = openIdCard()
        // Back on the capture screen ends it without a result: the front stays to be taken.
        a.takeSide(R.id.idCardFrontPhotoBtn) { cap ->
            cap.click(R.id.captureIdCardBackImgV)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(cap).resultCode)
        }
        // After a cancelled front, its button stays.
        assertNotNull(a.find<View>(R.id.idCardFrontPhotoBtn))
        // The back side's result is not taken for the cancelled front.
        a.takeSide(R.id.idCardBackPhotoBtn)
        // Taking the back hides only the back button; the front is still missing.
        assertNotNull(a.find<View>(R.id.idCardFrontPhotoBtn))
        assertNull(a.find<View>(R.id.idCardBackPhotoBtn))

        // With one side missing, filling in info does not open the info screen.
        a.click(R.id.idCardFillInfoBtn)
        assertNull(a.find<View>(R.id.infoNameEt))
        a.click(R.id.idCardSkipTv)
        // Back from the info screen: the back side that skip released is to be taken again.
        a.onBackPressed(); idle()
        // With the front now taken, the back released by skip is still missing, so filling in info
        // is refused again.
        a.takeSide(R.id.idCardFrontPhotoBtn)
        a.click(R.id.idCardFillInfoBtn)
        assertNull(a.find<View>(R.id.infoNameEt))
        a.click(R.id.idCardSkipTv)
        // Going through skip uploads only the three made images and no ID card fields.
        assertEquals(setOf("made_image", "beautified_image", "mask_image"), a.submitInfo().keys)
    }
}
