/*
 * Logs in through the login screen: a good login fills the user, spec description and spec
 * parameter stores and shows home, each kind of failure leaves a toast and the login screen with
 * no collector stored, and back needs a second press to exit.
 */
package com.cymezo.photocollector.account

import android.os.Environment
import android.view.View
import com.cymezo.photocollector.AppTestBase
import com.cymezo.photocollector.R
import com.cymezo.photocollector.data.SpecDescPrefs
import com.cymezo.photocollector.data.SpecParamsPrefs
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

class LoginTest : AppTestBase() {
    private fun MainActivity.login(account: String, pwd: String) {
        type(R.id.loginAccEt, account)
        type(R.id.loginPwdEt, pwd)
        click(R.id.loginBtn)
    }

    /**
     * Idles first so a dismissal posted to the main looper has run; having no dialog at all also
     * passes.
     */
    private fun assertDialogClosed() {
        idle()
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
    }

    @Test
    fun loginStoresAccountAndSpecAndShowsHome() {
        val activity = launch()
        // Spaces around the account still give a good login.
        activity.login("  zhangsan ", "pass101")
        assertNotNull("loading dialog shown", ShadowDialog.getLatestDialog())
        waitUntil { activity.find<View>(R.id.homeTitleTv) != null }
        assertDialogClosed()
        assertNull(activity.find<View>(R.id.loginBtn))
        with(UserPrefs.INSTANCE) {
            assertEquals(listOf<Any?>(101L, "张三", "东城证件照采集", 1L, 11L, "东城派出所", "4401"),
                listOf(collectorId, collectorName, appTitle, mainOrgId, subOrgId, subOrgName, defaultIdCodeBeginning))
        }
        with(SpecDescPrefs.INSTANCE) {
            assertEquals(listOf<Any?>(1L, "居民身份证", "295×413", "20KB-40KB", "350dpi", "蓝色", "免冠正面照，不得佩戴眼镜"),
                listOf(specId, specName, pixelSizeDesc, fileSizeDesc, solutionDesc, bgColorDesc, otherInfoDesc))
        }
        with(SpecParamsPrefs.INSTANCE) {
            // Ratios are kept as one comma-separated text of ten numbers and the ground colour as
            // JSON text.
            assertEquals(listOf<Any?>(295, 413, "0.5,0.3,0.2,0.6,0.1,0.1,0.1,0.1,0.1,0.1",
                "[{\"start_color\":4427483,\"enc_color\":4427483}]"), listOf(width, height, ratios, bgColor))
        }
    }

    @Test
    fun failedLoginsShowWhyAndStoreNothing() {
        val activity = launch()
        // The second case keeps a leading space in the password, which, unlike the spaces around
        // the account, makes the login fail.
        val cases = listOf(
            Triple("nobody", "pass101", "帐号不存在"),
            Triple("zhangsan", " pass101", "密码错误"),
            Triple("zhangsan", "pass101", activity.getString(R.string.failure_network)),
            Triple("zhangsan", "pass101", activity.getString(R.string.failure_server)))
        for ((account, pwd, message) in cases) {
            // Unmounting storage is how this case ends in the network failure message; the next
            // case mounts it again.
            if (message == activity.getString(R.string.failure_network))
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
            if (message == activity.getString(R.string.failure_server)) {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
                // Stopping the server leaves the request nothing to reach, giving the server
                // failure message; this case comes last because the server stays down.
                server.stop()
            }
            activity.login(account, pwd)
            waitUntil { lastToast() == message }
            assertDialogClosed()
            assertNotNull(activity.find<View>(R.id.loginBtn))
        }
        // -1 marks that no collector is stored after all four failures.
        assertEquals(-1L, UserPrefs.INSTANCE.collectorId)
    }

    @Test
    fun backOnLoginNeedsASecondPressWithinASecond() {
        val activity = launch()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exit_notice), lastToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
