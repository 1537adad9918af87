/*
 * Launches the app with nothing stored and checks that the login screen's account field, password
 * field and login button are shown.
 */
package com.cymezo.photocollector

import android.view.View
import org.junit.Assert.assertNotNull
import org.junit.Test

class MainActivityTest : AppTestBase() {
    @Test
    fun startShowsLoginWhenNoCollectorIsStored() {
        val activity = launch()
        assertNotNull(activity.find<View>(R.id.loginAccEt))
        assertNotNull(activity.find<View>(R.id.loginPwdEt))
        assertNotNull(activity.find<View>(R.id.loginBtn))
    }
}
