/*
 * Tests the collector description screen reached from home after logging in. It checks the three
 * texts the screen shows and that its back image returns home. It then checks that logging out
 * lands on login, empties the main fragment's child back stack and clears the stored collector,
 * spec name and ratios. Finally, back on login shows the exit notice instead of returning to the
 * collector's screens, and a fresh launch also opens at login.
 */
package com.cymezo.photocollector.collector

import android.view.View
import android.widget.TextView
import com.cymezo.photocollector.AppTestBase
import com.cymezo.photocollector.R
import com.cymezo.photocollector.data.SpecDescPrefs
import com.cymezo.photocollector.data.SpecParamsPrefs
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CollectorDescTest : AppTestBase() {
    @Test
    fun collectorScreenShowsCollectorAndLogOutReturnsToLogin() {
        val activity = loginAs()
        activity.click(R.id.homeCollectorDescTv)
        assertEquals(listOf("张三", "东城派出所", "东城证件照采集"),
            listOf(R.id.collectorDescNameTv, R.id.collectorDescSubOrgTv, R.id.collectorDescAppTitleTv)
                .map { activity.find<TextView>(it)!!.text.toString() })
        activity.click(R.id.collectorDescBackImgV)
        assertNotNull(activity.find<View>(R.id.homeTitleTv))

        activity.click(R.id.homeCollectorDescTv)
        activity.click(R.id.collectorDescLogoutBtn)
        assertNotNull(activity.find<View>(R.id.loginBtn))
        // A child back stack of zero shows that logout removed the home and description screens
        // rather than only covering them.
        val main = activity.fragmentManager.findFragmentById(R.id.mainActivityContainer) as MainFragment
        assertEquals(0, main.childFragmentManager.backStackEntryCount)
        // The collector id must read -1, and the name, spec name and ratios must read null, once
        // logout has run.
        assertEquals(listOf<Any?>(-1L, null, null, null), listOf(UserPrefs.INSTANCE.collectorId,
            UserPrefs.INSTANCE.collectorName, SpecDescPrefs.INSTANCE.specName, SpecParamsPrefs.INSTANCE.ratios))
        // Back on the login screen asks first instead of returning to the collector's screens.
        activity.onBackPressed()
        assertNull(activity.find<View>(R.id.homeTitleTv))
        assertEquals(activity.getString(R.string.exit_notice), lastToast())

        // A new activity starts from whatever logout left stored, so it must land on login as
        // well.
        assertNotNull(launch().find<View>(R.id.loginBtn))
    }
}
