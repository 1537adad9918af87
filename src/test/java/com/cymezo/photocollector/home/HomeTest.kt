/*
 * Tests the home screen against records held by the stub server. It covers today's count, the
 * total count and today's rank, and the title, collector and spec texts taken from stored prefs.
 * It also covers opening four screens and coming back, quitting on a second back, the toasts for
 * failed counts, and the spec description screen. texts reads TextViews by id, counts reads the
 * three counters in order, and addRecords adds count records for one collector at one time.
 */
package com.cymezo.photocollector.home

import android.os.Environment
import android.view.View
import android.widget.TextView
import com.cymezo.photocollector.AppTestBase
import com.cymezo.photocollector.R
import com.cymezo.photocollector.data.SpecDescPrefs
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowEnvironment
import java.time.LocalDateTime

class HomeTest : AppTestBase() {
    private fun MainActivity.texts(vararg ids: Int) = ids.map { find<TextView>(it)!!.text.toString() }

    private fun MainActivity.counts() =
        texts(R.id.homeTodayCollectedCountTv, R.id.homeTotalCollectedCountTv, R.id.homeTodayRankTv)

    private fun addRecords(collectorId: Long, count: Int, time: LocalDateTime = LocalDateTime.now()) =
        repeat(count) { server.addRecord(collectorId, "某人", "440100", time, emptyMap()) }

    @Test
    fun homeShowsCollectorAndCountsOpensItsScreensAndQuitsOnSecondBack() {
        // Collector 101 gets 2 records today and 1 yesterday, so today reads 2 and the total reads
        // 3. The rank reads 2, with 102's three ahead; 201's five do not push it down to 3.
        addRecords(101, 2)
        addRecords(101, 1, LocalDateTime.now().minusDays(1))
        addRecords(102, 3)
        addRecords(201, 5)
        val activity = loginAs()
        waitUntil { activity.counts() == listOf("2", "3", "2") }
        assertEquals(listOf("东城证件照采集", "东城派出所 张三", "居民身份证"),
            activity.texts(R.id.homeTitleTv, R.id.homeCollectorDescTv, R.id.homeSpecTv))

        val screens = mapOf(R.id.homeAlbumImgV to R.id.albumBackImgV, R.id.homeCameraImgV to R.id.captureCaptureImgV,
            R.id.homeSpecTv to R.id.pixelSizeTv, R.id.homeCollectorDescTv to R.id.collectorDescNameTv)
        // The total starts at the 3 records above and must rise by one on each return, reaching 4,
        // 5, 6 and 7.
        var total = 3
        for ((control, screen) in screens) {
            activity.click(control)
            assertNotNull(activity.find<View>(screen))
            addRecords(101, 1)
            activity.onBackPressed()
            // Lets the back navigation finish before home is looked up.
            idle()
            assertNotNull(activity.find<View>(R.id.homeTitleTv))
            // Counted again on each return.
            val expected = "${++total}"
            waitUntil { activity.counts()[1] == expected }
        }
        // After four rounds, today is 2 + 4 = 6 and the total is 3 + 4 = 7. Six today puts 101
        // ahead of 102's three, so the rank reads 1.
        assertEquals(listOf("6", "7", "1"), activity.counts())

        // The first back only shows the exit notice and leaves the activity running; the second
        // one finishes it.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exit_notice), lastToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun countsThatFailSayWhyAndKeepTheStoredTexts() {
        // A collector the server does not know makes the counts fail.
        UserPrefs.INSTANCE.save(999, "ghost", "幽灵", "标题", 1, 11, "东城派出所", "4401")
        SpecDescPrefs.INSTANCE.save(1, "居民身份证", "", "", "", "", "", "")
        var activity = launch()
        waitUntil { lastToast() == activity.getString(R.string.failure_server) }
        // The stored title, org with name, and spec name still show, while the counters stay at 0.
        assertEquals(listOf("标题", "东城派出所 幽灵", "居民身份证", "0", "0", "0"), activity.texts(R.id.homeTitleTv,
            R.id.homeCollectorDescTv, R.id.homeSpecTv, R.id.homeTodayCollectedCountTv, R.id.homeTotalCollectedCountTv,
            R.id.homeTodayRankTv))

        // With external storage reported removed, the launch fails with the network message rather
        // than the server one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        activity = launch()
        waitUntil { lastToast() == activity.getString(R.string.failure_network) }
    }

    @Test
    fun specDescriptionShowsStoredTextsAndGoesBackHome() {
        val activity = loginAs()
        // Two ways back are tried in turn, the screen's back image and system back; the spec
        // screen is reopened for each.
        for (goBack in listOf({ activity.click(R.id.specDescBackImgV) }, { activity.onBackPressed(); idle() })) {
            activity.click(R.id.homeSpecTv)
            assertEquals(listOf("295×413", "350dpi", "20KB-40KB", "蓝色", "免冠正面照，不得佩戴眼镜"), activity.texts(
                R.id.pixelSizeTv, R.id.ppiTv, R.id.fileSizeTv, R.id.bgColorTv, R.id.otherInfoTv))
            goBack()
            assertNotNull(activity.find<View>(R.id.homeTitleTv))
        }
        // Unlike back on home, back from the spec screen must not finish the activity.
        assertFalse(activity.isFinishing)
    }
}
