/*
 * Drives the album from home against records added to the server: the list shows only the
 * logged-in collector's records, ten to a page with more loaded on scroll, can be narrowed to one
 * shooting day through a date picker, and opens a record's info screen. Helpers read row views by
 * id, open the album, scroll and pick a day, each waiting for the main looper or the worker
 * threads before the test reads the screen.
 */
package com.cymezo.photocollector.album

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.AppTestBase
import com.cymezo.photocollector.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime

class AlbumTest : AppTestBase() {
    private val day = LocalDateTime.of(2024, 3, 5, 10, 20, 30)

    /**
     * A 40x60 red JPEG under the made_image key, so a row with a photo can be told from one
     * without by its centre pixel.
     */
    private fun jpeg(): Map<String, ByteArray> = mapOf("made_image" to ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray())

    /** The shown rows' views of [id], top to bottom. */
    private fun Activity.rowViews(id: Int): List<View> {
        // Walks the whole view tree below the list, so the views of every shown row are collected
        // in layout order.
        fun all(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
        else listOfNotNull(v.takeIf { it.id == id })
        return find<View>(R.id.albumRv)?.let { all(it) } ?: emptyList()
    }

    /**
     * A row's name is the text before its first space; the identity code follows it.
     */
    private fun Activity.names() = rowViews(R.id.albumListItemNameIdCodeTv).map { (it as TextView).text.toString().substringBefore(' ') }

    private fun Activity.count() = find<TextView>(R.id.albumCountTv)!!.text.toString()

    private fun Activity.openAlbum() {
        click(R.id.homeAlbumImgV)
        waitUntil { find<TextView>(R.id.albumCountTv)?.text?.isNotEmpty() == true }
    }

    private fun Activity.scrollDown() {
        find<RecyclerView>(R.id.albumRv)!!.scrollBy(0, 100_000)
        idle()
        // Until the page that scrolling may have asked for is shown, with its loading dialog gone.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    /**
     * Sets the picker's date and presses the given button; the month is zero-based, as the label
     * check below shows.
     */
    private fun Activity.pickDay(y: Int, m: Int, d: Int, button: Int = DialogInterface.BUTTON_POSITIVE) {
        click(R.id.albumDateTv)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(y, m, d) }.getButton(button).performClick()
        idle()
    }

    @Test
    fun albumFromHomeListsTheCollectorsRecordsAndOpensOne() {
        val r1 = server.addRecord(101, "张三丰", "440101199001011234", day, jpeg())
        server.addRecord(101, "李四", "440101199001015678", day.plusDays(1), emptyMap())
        // Collector 102's record must not appear in collector 101's album.
        server.addRecord(102, "别人", "440101199001019999", day, jpeg())
        val a = loginAs()
        a.openAlbum()
        waitUntil { a.names() == listOf("张三丰", "李四") }
        assertEquals("共 2 张证件照", a.count())
        assertEquals(listOf("张三丰 440101199001011234", "拍摄时间：2024-03-05 10:20:30", "订单号：${r1.transactionNo}"),
            listOf(R.id.albumListItemNameIdCodeTv, R.id.albumListItemShootTimeTv, R.id.albumListItemTransactionNoTv)
                .map { (a.rowViews(it)[0] as TextView).text.toString() })
        // The first row shows its red photo, the second (no photo stored) the placeholder.
        waitUntil {
            // Null for a row without a bitmap drawable and false for one whose centre is not red,
            // so the list must read true then false.
            a.rowViews(R.id.albumListItemImgV).map { v ->
                ((v as ImageView).drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) }
                    ?.let { Color.red(it) > 200 && Color.green(it) < 50 }
            } == listOf(true, false)
        }

        a.rowViews(R.id.albumListItemShootTimeTv)[0].performClick()
        idle()
        assertEquals("张三丰", a.find<TextView>(R.id.infoNameEt)!!.text.toString())
        assertEquals("订单号：${r1.transactionNo}", a.find<TextView>(R.id.infoTransactionNoTv)!!.text.toString())
        // Back from the info screen returns to the same list.
        a.onBackPressed(); idle()
        assertEquals(listOf("张三丰", "李四"), a.names())
        a.onBackPressed(); idle()
        assertNotNull(a.find<View>(R.id.homeTitleTv))
        a.openAlbum()
        a.click(R.id.albumBackImgV)
        assertNotNull(a.find<View>(R.id.homeTitleTv))
        // The back control leaves home with no album list still shown.
        assertNull(a.find<View>(R.id.albumRv))

        // Back before the first page comes: the page that comes later meets an album that is gone.
        synchronized(server) { a.click(R.id.homeAlbumImgV); a.onBackPressed(); idle() }
        // Lets the late page arrive and be handled; home must still be shown after it.
        waitForRequests()
        assertNotNull(a.find<View>(R.id.homeTitleTv))
    }

    @Test
    fun pagesOnScrollFiltersByDayAndShowsEmptyAndFailure() {
        repeat(12) { server.addRecord(101, "甲$it", "44010${it}", day, jpeg()) }
        server.addRecord(101, "乙", "440102", day.plusDays(1), jpeg())
        val a = loginAs()
        a.openAlbum()
        assertEquals(10, a.names().size)
        // Thirteen records in all, ten of them on the first page.
        assertEquals("共 13 张证件照", a.count())
        a.scrollDown()
        waitUntil { a.names().size == 13 }
        assertEquals("乙", a.names().last())
        // The next page comes back empty: paging stops, even for a record that comes later.
        a.scrollDown()
        server.addRecord(101, "丙", "440103", day, jpeg())
        a.find<RecyclerView>(R.id.albumRv)!!.scrollBy(0, -50)
        a.scrollDown()
        // Still thirteen: the record added after the empty page is not fetched.
        assertEquals(13, a.names().size)

        // A day with more than a page pages within that day.
        a.pickDay(2024, 2, 5)
        // Twelve records plus the one added later share that day, so its count is thirteen and the
        // first page again holds ten.
        waitUntil { a.count() == "共 13 张证件照" && a.names().size == 10 }
        assertEquals("2024-3-5", a.find<TextView>(R.id.albumDateTv)!!.text.toString())
        a.scrollDown()
        waitUntil { a.names().size == 13 }
        assertEquals("丙", a.names().last())

        a.pickDay(2024, 2, 6)
        waitUntil { a.names() == listOf("乙") }
        a.pickDay(2024, 2, 7)
        waitUntil { a.find<View>(R.id.albumEmptyListTv) != null }
        assertEquals("共 0 张证件照", a.count())
        // An empty day shows the empty text in place of the list.
        assertNull(a.find<View>(R.id.albumRv))

        a.pickDay(2024, 2, 7, DialogInterface.BUTTON_NEUTRAL)
        // The neutral button clears the day, bringing back all fourteen records.
        waitUntil { a.names().size == 10 }
        assertEquals("全部拍摄日期", a.find<TextView>(R.id.albumDateTv)!!.text.toString())
        assertEquals("共 14 张证件照", a.count())

        server.stop()
        a.pickDay(2024, 2, 5)
        waitUntil { lastToast() == a.getString(R.string.failure_server) }
    }
}
