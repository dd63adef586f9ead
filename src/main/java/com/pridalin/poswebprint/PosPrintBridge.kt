/*
 * Turns a JavaScript print payload into either a validated order JSONObject or an error message.
 * The String overload rejects blank or unparseable text and delegates to the JSONObject overload.
 * That overload checks any status field, finds the order, either nested or as the root itself, and
 * requires "orderid".
 */
package com.pridalin.poswebprint

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared order parsing/mapping for Android.printPosOrder / Android.printOrder bridge calls.
 */
object PosPrintBridge {

    /**
     * Every return path here sets exactly one of the two fields: the order with a null message, or
     * a null order with a message.
     */
    data class ParseResult(
        val order: JSONObject?,
        val errorMessage: String?
    )

    fun parseOrderPayload(jsonData: String): ParseResult {
        if (jsonData.isBlank()) {
            return ParseResult(null, "Empty order data")
        }
        return try {
            // The JSONObject constructor throws on anything that is not a JSON object, and that
            // exception becomes the error message.
            parseOrderPayload(JSONObject(jsonData))
        } catch (e: Exception) {
            ParseResult(null, "Invalid JSON: ${e.message ?: "parse error"}")
        }
    }

    @Throws(JSONException::class)
    fun parseOrderPayload(root: JSONObject): ParseResult {
        if (root.has("status")) {
            // Status is checked only when the key exists; a value that is not an int reads as -1
            // before isSuccessStatus judges it.
            val statusVal = root.optInt("status", -1)
            if (!ApiResponseHelper.isSuccessStatus(statusVal)) {
                val message = root.optString("message", "Order print failed")
                return ParseResult(null, message)
            }
        }

        val order = ApiResponseHelper.extractOrderData(root)
            ?: if (looksLikeOrderObject(root)) root else null

        if (order == null) {
            return ParseResult(null, "Order data not found in response")
        }

        // Even nested data found by extractOrderData must carry "orderid".
        if (!order.has("orderid")) {
            return ParseResult(null, "Order ID missing in data")
        }

        return ParseResult(order, null)
    }

    private fun looksLikeOrderObject(json: JSONObject): Boolean {
        return json.has("orderid") && (json.has("cart") || json.has("ordertotalprice"))
    }

    /**
     * Converts data to a JSON payload string.
     */
    fun toJsonPayload(data: Any?): String = when (data) {
        // A null value gives an empty string, which parseOrderPayload would reject as blank.
        null -> ""
        is String -> data
        is JSONObject -> data.toString()
        else -> data.toString()
    }
}
