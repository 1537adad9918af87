/*
 * Fetches the collector's today count, accumulated count and today rank on a background thread,
 * one API call after another. The results are then handed to the HomeContract.Callback on the main
 * thread. A null parse result or any exception ends the sequence and reports onFailed. The worker
 * field lets refresh skip a call while an earlier fetch is still alive.
 */
package com.cymezo.photocollector.home

import android.os.Handler
import android.os.Looper
import com.cymezo.photocollector.api.ApiClient
import com.cymezo.photocollector.data.UserPrefs
import com.cymezo.photocollector.util.Logger
import com.cymezo.photocollector.util.ResponseHandler
import com.cymezo.photocollector.util.isStorageReady

internal class HomePresenter(val view: HomeContract.Callback) : HomeContract.Listener {

    /**
     * Bound to the main looper, so callbacks to the view run on the UI thread and not on the
     * worker.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var worker: Thread? = null

    /**
     * One ResponseHandler parses all three responses; its serverFail callback also reports
     * onFailed.
     */
    private val refreshTask = ResponseHandler(handler, serverFail = {
        view.onFailed()
    }, logTag = HomeKt.getFileName())

    private fun hideLoadingThen(block: (() -> Unit)?) {
        handler.post { view.setLoading(false); block?.invoke() }
    }

    override fun refresh() {
        // Skip while a previous refresh is still running
        if (worker != null && worker!!.isAlive) return
        if (!isStorageReady()) { view.showNoNetwork(); return }

        // The ids are read before the thread starts, so all three requests use the same values.
        val collectorId = UserPrefs.INSTANCE.collectorId
        val mainOrgId = UserPrefs.INSTANCE.mainOrgId

        // Each return@Thread ends the worker after posting the failure, so no further requests are
        // sent once one step fails.
        worker = Thread {
            try {
                val todayResp = refreshTask.parseResponse(ApiClient.instance.getTodayCollectCount(collectorId))
                        ?: return@Thread hideLoadingThen {
                            Logger.log(HomeKt.getFileName(), "today_collect_count")
                            view.onFailed()
                        }

                val accResp = refreshTask.parseResponse(ApiClient.instance.getAccCollectCount(collectorId))
                        ?: return@Thread hideLoadingThen {
                            Logger.log(HomeKt.getFileName(), "acc_collect_count")
                            view.onFailed()
                        }

                val rankResp = refreshTask.parseResponse(ApiClient.instance.getTodayRank(collectorId, mainOrgId))
                        ?: return@Thread hideLoadingThen {
                            Logger.log(HomeKt.getFileName(), "today_rank")
                            view.onFailed()
                        }

                // These casts throw if a field is missing or has another type, and the catch below
                // turns that into onFailed.
                val todayCollectedCount = todayResp["today_collect_count"] as Int
                val accCollectedCount = accResp["acc_collect_count"] as Int
                val todayRank = rankResp["today_rank"] as Int

                handler.post {
                    view.setLoading(false)
                    view.onInfo(HomeContract.CollectInfo(todayCollectedCount, accCollectedCount, todayRank))
                }
            } catch (e: Exception) {
                Logger.error(HomeKt.getFileName(), "Exception Caught: ", e)
                hideLoadingThen {
                    view.onFailed()
                }
            }
        }.also { t -> t.start() }
    }
}
