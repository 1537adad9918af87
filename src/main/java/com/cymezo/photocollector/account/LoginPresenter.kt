/*
 * Runs the login on a background thread. It posts the credentials, then fetches the default ID
 * code beginning, the ID photo spec for the main organization, and that spec's parameters, with
 * each request using ids from an earlier response. Every outcome goes back to the view through a
 * main-thread handler, which turns the loading indicator off before running the callback. A
 * non-200 code from any of the three follow-up requests, or any thrown exception, ends the attempt
 * with showServerError. Login codes 404 and 405 become specific messages instead.
 */
package com.cymezo.photocollector.account

import android.os.Handler
import android.os.Looper
import com.cymezo.photocollector.api.ApiClient
import com.cymezo.photocollector.util.Logger
import com.cymezo.photocollector.util.isStorageReady
import org.json.JSONObject

/**
 * Holds only the view and the worker thread, so one instance serves repeated login attempts from
 * the same screen.
 */
internal class LoginPresenter(
    private val view: PhotoCollectorContract.MainView
) : PhotoCollectorContract.ResultCallback {
    /**
     * The most recent login worker, kept so that a new attempt can be refused while it is still
     * running.
     */
    private var loginThread: Thread? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * 当响应码不为 OK 时，记录响应体
     */
    private fun handleResponse(resp: JSONObject): JSONObject? {
        // A missing or non-integer code makes getInt throw, and that exception is left to the
        // caller's catch block.
        return if (resp.getInt("code") != 200) {
            Logger.log(tag, resp.toString())
            postToMain { view.showServerError() }
            null
        } else resp
    }

    private fun postToMain(callback: (() -> Unit)?) {
        // setLoading(false) runs first in every posted block, so each path that ends through
        // postToMain also clears the loading dialog; a null callback only clears it.
        handler.post {
            view.setLoading(false)
            callback?.invoke()
        }
    }

    override fun onResult(account: String, pwd: String) {
        // A second click while a request is in flight is ignored without any feedback.
        if (loginThread?.isAlive == true)
            return
        // Storage is checked before any network work; showNoNetwork runs on the calling thread.
        if (!isStorageReady()) {
            view.showNoNetwork()
            return
        }
        // Shown on the calling thread before the worker starts, and cleared later by postToMain.
        view.setLoading(true)
        loginThread = Thread {
            try {
                val acc = account.trim()

                val loginResp = JSONObject(ApiClient.instance.collectorLogin(acc, pwd))
                // The cast requires the code to be a JSON integer; any other type throws
                // ClassCastException and ends in the catch block.
                when (loginResp.get("code") as Int) {
                    404 -> postToMain { view.showError("帐号不存在") }
                    405 -> postToMain { view.showError("密码错误") }
                    200 -> {
                        val collectorId = loginResp.getLong("collector_id")
                        val subOrgId = loginResp.getLong("sub_organization_id")
                        // This request needs the ids from the login body, so it cannot start
                        // before the login succeeds.
                        val beginningResp = handleResponse(
                            JSONObject(
                                ApiClient.instance.getDefaultIdCodeBeginning(
                                    collectorId,
                                    subOrgId
                                )
                            )
                        )

                        if (beginningResp == null) {
                            postToMain { view.showServerError() }
                            // Leaves only the thread lambda; the posted block has already cleared
                            // the loading state.
                            return@Thread
                        }

                        // 读取 AppTitle
                        val name = loginResp.getString("collector_name")
                        val title = loginResp.getString("app_title")
                        val mainOrgId = loginResp.getLong("main_organization_id")
                        val subOrgName = loginResp.getString("sub_organization_name")
                        val beginning =
                            beginningResp.getString("default_id_code_beginning")

                        val accountInfo = PhotoCollectorContract.AccountInfo(
                            collectorId,
                            acc,
                            name,
                            title,
                            mainOrgId,
                            subOrgId,
                            subOrgName,
                            beginning
                        )

                        // Uses the main organization id, not the sub organization id that the ID
                        // code beginning request used.
                        val idphotoSpecResp = handleResponse(
                            JSONObject(
                                ApiClient.instance.getIdphotoSpecInfo(
                                    collectorId,
                                    accountInfo.mainOrgId
                                )
                            )
                        )
                        if (idphotoSpecResp == null) {
                            postToMain { view.showServerError() }
                            return@Thread
                        }

                        val specId = idphotoSpecResp.getLong("spec_id")
                        val specParamResp = handleResponse(
                            JSONObject(
                                ApiClient.instance.getSpecParam(
                                    specId
                                )
                            )
                        )

                        if (specParamResp == null) {
                            postToMain { view.showServerError() }
                            return@Thread
                        }

                        val specName = idphotoSpecResp.getString("spec_name")
                        val specPrintSize = idphotoSpecResp.getString("print_size")
                        val specPixelSize = idphotoSpecResp.getString("pixel_size")
                        val specFileSize = idphotoSpecResp.getString("file_size")
                        val specSolution = idphotoSpecResp.getString("solution")
                        val specBgColor = idphotoSpecResp.getString("bg_color")
                        val specOtherInfo = idphotoSpecResp.getString("other_info")

                        val specDesc = PhotoCollectorContract.SpecDesc(
                            specId,
                            specName,
                            specPrintSize,
                            specPixelSize,
                            specFileSize,
                            specSolution,
                            specBgColor,
                            specOtherInfo
                        )
                        val specWidth = specParamResp.getInt("width")
                        val specHeight = specParamResp.getInt("height")
                        val paramRatios = specParamResp.getString("ratios")
                        val paramBgColor = specParamResp.getString("bg_color")
                        // A present value that is not an Int, such as JSON null, gives
                        // Int.MIN_VALUE here and Int.MAX_VALUE for the maximum, which leaves that
                        // bound open. An absent key makes get throw and ends in the catch block.
                        val specMinSize =
                            specParamResp["file_min_size"] as? Int ?: Int.MIN_VALUE
                        val specMaxSize =
                            specParamResp["file_max_size"] as? Int ?: Int.MAX_VALUE
                        // The same rule gives -1 when ppi is not an Int.
                        val specPpi = specParamResp["ppi"] as? Int ?: -1
                        val params = PhotoCollectorContract.SpecParam(
                            specWidth,
                            specHeight,
                            paramRatios,
                            paramBgColor,
                            specMinSize,
                            specMaxSize,
                            specPpi
                        )

                        // All three objects are built before this post, so the view receives
                        // either complete data or an error.
                        postToMain { view.showData(accountInfo, specDesc, params) }
                    }
                    else -> {
                        postToMain {
                            // The logging runs inside the posted block, on the main thread.
                            Logger.log(tag, loginResp.toString())
                            view.showServerError()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception ends the attempt with showServerError, including a missing key in
                // getString or getLong or a body that is not JSON.
                Logger.log(tag, "", e)
                postToMain { view.showServerError() }
            }
        }
        // The reference is stored before start, so the isAlive check in a later call sees this
        // worker.
        loginThread!!.start()
    }

    companion object {
        private val TAG = LoginPresenter::class.java.simpleName
        private val tag
            get() = TAG
    }
}
