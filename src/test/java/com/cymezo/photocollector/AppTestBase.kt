package com.cymezo.photocollector

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.cymezo.photocollector.capture.CaptureFragment
import com.cymezo.photocollector.data.HistoryStore
import com.cymezo.photocollector.data.SpecDescPrefs
import com.cymezo.photocollector.data.SpecParamsPrefs
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.main.AppStorage
import com.cymezo.photocollector.main.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import java.time.Duration

/**
 * Starts the stand-in server on the address the app is set to, with storage mounted and nothing
 * stored, and drives the app the way a user does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The port has to be the one the app sends its requests to.
        server = ApiServer.start(18686)
        // The stores are process-wide singletons and outlive one test's application.
        UserPrefs.INSTANCE.clear()
        SpecDescPrefs.INSTANCE.clear()
        SpecParamsPrefs.INSTANCE.clear()
        // The stores were cleared above; these folders are made so that the app's files have a
        // parent to go in.
        AppStorage.getCacheDir().mkdirs()
        AppStorage.getSearchHistoryFile().parentFile!!.mkdirs()
        HistoryStore.INSTANCE.clear()
    }

    @After
    fun stopServer() {
        // The app's requests still under way finish first, so that no answer lands in the next test.
        waitForRequests()
        server.stop()
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Runs the main looper, Picasso's batching delay included. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** Idles until [done] holds, while worker threads finish. */
    fun waitUntil(done: () -> Boolean) {
        // Ten seconds in all. Each round sleeps 20 ms of real time and then runs the looper for
        // 300 ms of its own time.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /** Idles until the app's worker threads (all but the capture hint rotator) have ended and posted. */
    fun waitForRequests() {
        // The app's worker threads carry the default "Thread-" names. The hint rotator is left out
        // by its type.
        waitUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("Thread-") && it !is CaptureFragment.HintRotator } }
        // One more idle delivers whatever the last worker posted to the main thread.
        idle()
    }

    /**
     * A view that is not shown counts as absent, so a screen lying under another is not found.
     */
    fun <T : View> Activity.find(id: Int): T? = findViewById<T>(id)?.takeIf { it.isShown }

    fun Activity.click(id: Int) {
        // performClick returns false when no click listener ran, so a control that does nothing
        // fails here.
        assertTrue(find<View>(id)!!.performClick())
        idle()
    }

    fun Activity.type(id: Int, text: String) = find<EditText>(id)!!.setText(text)

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Logs in through the login screen and waits for home. */
    fun loginAs(account: String = "zhangsan", pwd: String = "pass101"): MainActivity = launch().apply {
        type(R.id.loginAccEt, account)
        type(R.id.loginPwdEt, pwd)
        click(R.id.loginBtn)
        waitUntil { find<View>(R.id.homeTitleTv) != null }
    }
}
