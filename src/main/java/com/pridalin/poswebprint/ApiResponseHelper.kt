/*
 * Decides whether a numeric status counts as success, and pulls the order object out of a parsed
 * response whichever wrapping the server used.
 */
package com.pridalin.poswebprint

import org.json.JSONArray
import org.json.JSONObject

object ApiResponseHelper {

    /**
     * Accepts the success statuses 0 and 1.
     */
    fun isSuccessStatus(status: Int): Boolean = status == 0 || status == 1

    /**
     * Supports these response shapes:
     * - {"order":{...}}
     * - {"data":[{...}]}
     * - {"data":{...}}
     */
    fun extractOrderData(jsonResponse: JSONObject): JSONObject? {
        if (!jsonResponse.has("data") && !jsonResponse.has("order")) return null

        // A data key wins over order; an empty data array, or a data value of another type, falls
        // through to the order check.
        if (jsonResponse.has("data")) {
            when (val dataValue = jsonResponse.get("data")) {
                is JSONObject -> return dataValue
                is JSONArray -> if (dataValue.length() > 0) return dataValue.getJSONObject(0)
            }
        }

        if (jsonResponse.has("order")) {
            return jsonResponse.getJSONObject("order")
        }

        return null
    }
}
