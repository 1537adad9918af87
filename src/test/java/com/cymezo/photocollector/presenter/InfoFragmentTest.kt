/*
 * Tests InfoFragment. showInfo opens it on the main fragment with three made bitmaps and an
 * optional ID card bitmap, which is used for both sides. Submitting uploads a record to the stub
 * server, returns home with the new counts, and the album then lists the record. Empty fields are
 * refused with toasts. A failed upload keeps the screen and can be sent again once the server
 * restarts. An album row opens the stored record read-only, without submit.
 */
package com.cymezo.photocollector.presenter

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.AppTestBase
import com.cymezo.photocollector.R
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubserver.ApiServer
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InfoFragmentTest : AppTestBase() {
    /**
     * A 30×40 bitmap filled with one colour; the width of 30 is what the image views are checked
     * against.
     */
    private fun bitmap(color: Int) = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Hands the made photos over the way ProcessFragment does. */
    private fun MainActivity.showInfo(idCard: Bitmap?) = apply {
        (fragmentManager.findFragmentById(R.id.mainActivityContainer) as MainFragment).showFragment(
                InfoFragment.createFromBitmaps(bitmap(Color.RED), bitmap(Color.GRAY), bitmap(Color.WHITE), idCard, idCard),
                InfoFragment.TAG)
        idle()
    }

    private fun MainActivity.text(id: Int) = find<TextView>(id)?.text?.toString()

    @Test
    fun uploadGoesHomeWithTheNewCountAndTheAlbumListsIt() {
        val activity = loginAs().showInfo(bitmap(Color.BLUE))
        // The ID code field comes prefilled before anything is typed.
        assertEquals("4401", activity.text(R.id.infoIdCodeEt))
        assertEquals(30, (activity.find<ImageView>(R.id.infoMadeImgV)!!.drawable as BitmapDrawable).bitmap.width)
        activity.type(R.id.infoNameEt, "王小明")
        activity.type(R.id.infoIdCodeEt, "440101199001011234")
        activity.click(R.id.infoSubmitBtn)

        waitUntil { activity.text(R.id.homeTotalCollectedCountTv) == "1" }
        assertEquals("1", activity.text(R.id.homeTodayCollectedCountTv))
        val record = server.records().single()
        assertEquals(listOf(101L, "王小明", "440101199001011234"), listOf(record.collectorId, record.name, record.idCode))
        // With an ID card bitmap given, every field of ApiServer.IMAGE_FIELDS is sent, in that
        // order.
        assertEquals(ApiServer.IMAGE_FIELDS, record.images.keys.toList())
        assertEquals(0xFF.toByte(), record.images["made_image"]!![0]) // JPEG
        assertEquals(0x89.toByte(), record.images["mask_image"]!![0]) // PNG

        activity.click(R.id.homeAlbumImgV)
        waitUntil { activity.text(R.id.albumListItemNameIdCodeTv) == "王小明 440101199001011234" }
    }

    @Test
    fun emptyFieldsAreRefusedAndAFailedUploadKeepsTheScreen() {
        val activity = loginAs().showInfo(null)
        // An empty name is refused first, with its own toast.
        activity.type(R.id.infoIdCodeEt, "440101199001011234")
        activity.click(R.id.infoSubmitBtn)
        assertEquals("请填写姓名", lastToast())
        activity.type(R.id.infoNameEt, "王小明")
        // An ID code of a single space is refused like an empty one, and nothing is sent.
        activity.type(R.id.infoIdCodeEt, " ")
        activity.click(R.id.infoSubmitBtn)
        assertEquals("请填写身份证号", lastToast())
        assertEquals(0, server.records().size)

        activity.type(R.id.infoIdCodeEt, "440101199001011234")
        // With the server stopped, the submit fails, and the screen stays with the typed name
        // rather than going home.
        server.stop()
        activity.click(R.id.infoSubmitBtn)
        val failure = activity.getString(R.string.failure_server)
        waitUntil { lastToast() == failure }
        assertEquals("王小明", activity.text(R.id.infoNameEt))
        assertNull(activity.find<View>(R.id.homeTitleTv))

        // The kept screen can send again; without ID-card photos only the three made ones go.
        server = ApiServer.start(18686)
        activity.click(R.id.infoSubmitBtn)
        waitUntil { activity.find<View>(R.id.homeTitleTv) != null }
        assertEquals(ApiServer.IMAGE_FIELDS.take(3), server.records().single().images.keys.toList())
    }

    @Test
    fun albumRowShowsTheStoredRecordWithoutSubmit() {
        val jpeg = ByteArrayOutputStream().also { bitmap(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // A record from yesterday with only a made JPEG, stored directly on the server without any
        // submit.
        val record = server.addRecord(101, "李四", "440101198001010000", LocalDateTime.now().minusDays(1), mapOf("made_image" to jpeg))
        val activity = loginAs()
        activity.click(R.id.homeAlbumImgV)
        waitUntil { activity.find<View>(R.id.albumListItemNameIdCodeTv) != null }
        activity.click(R.id.albumListItemNameIdCodeTv)

        // Waits for the made image to load from the record before the texts are read.
        waitUntil { (activity.find<ImageView>(R.id.infoMadeImgV)?.drawable as? BitmapDrawable)?.bitmap?.width == 30 }
        assertEquals("李四", activity.text(R.id.infoNameEt))
        assertEquals("440101198001010000", activity.text(R.id.infoIdCodeEt))
        assertEquals("订单号：${record.transactionNo}", activity.text(R.id.infoTransactionNoTv))
        // The name field is disabled and submit is absent, so the opened record cannot be changed
        // or sent again.
        assertFalse(activity.find<EditText>(R.id.infoNameEt)!!.isEnabled)
        assertNull(activity.find<View>(R.id.infoSubmitBtn))
    }
}
