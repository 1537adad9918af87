/*
 * Parses a server reply and returns the JSON only when its "code" is the Int 200. A null reply or
 * any other code posts serverFail to the handler's thread and returns null.
 */
package com.cymezo.photocollector.util

import android.os.Handler
import org.json.JSONObject

class ResponseHandler(private val handler: Handler, private val serverFail: () -> Unit, private val logTag: String) {
    private val tag = "${ResponseHandler::class.java.simpleName}_$logTag"

    fun parseResponse(s: String?): JSONObject? {
        try {
            if (s == null) handler.post(serverFail)
            else {
                val res = JSONObject(s)
                // If "code" is missing or not an Int, this throws. The exception is only logged,
                // and serverFail is not posted.
                when (res["code"] as Int) {
                    200 -> return res
                    else -> {
                        Logger.error(logTag, s)
                        handler.post(serverFail)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(tag, s, e)
        }
        return null
    }
}
