/*
 * Turns a throwable plus the caller's tag, method and ids into one JSON report and POSTs it as
 * UTF-8 to the log API over a blocking HttpURLConnection with the configured timeouts. Every
 * exception, from building the JSON to a timeout, is caught and ends in logcat.
 */
package com.pridalin.poswebprint

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reports print failures to the log API (ApiConfig.LOG_API_URL).
 */
object PrinterLogHelper {
    private const val TAG = "PrinterLogHelper"

    /**
     * Posts the report synchronously on the calling thread (the print thread) and never throws:
     * a failed report is only written to logcat.
     */
    fun logError(
        context: Context,
        tag: String,
        method: String,
        throwable: Throwable,
        message: String? = null,
        extraIds: Map<String, String> = emptyMap()
    ) {
        var connection: HttpURLConnection? = null
        try {
            val report = JSONObject().apply {
                put("package", context.packageName)
                put("tag", tag)
                put("method", method)
                put("error_class", throwable.javaClass.name)
                // A caller's message takes the place of the exception's; with neither, the field
                // is empty.
                put("error_message", message ?: throwable.message.orEmpty())
                put("stack_trace", Log.getStackTraceString(throwable))
                // Extra ids are put after the fixed fields, so a key such as tag in extraIds
                // overwrites them, while time, put last, cannot be overwritten.
                extraIds.forEach { (key, value) -> put(key, value) }
                put("time", PrintStatusApiHelper.formatRequestDatetime())
            }
            connection = (URL(ApiConfig.LOG_API_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = ApiConfig.LOG_API_CONNECT_TIMEOUT_MS
                readTimeout = ApiConfig.LOG_API_READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            connection.outputStream.use { it.write(report.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode waits for the server's answer; the response body is never read.
            Log.i(TAG, "Log API responded ${connection.responseCode} for $tag.$method")
        } catch (e: Exception) {
            Log.e(TAG, "Could not send the print error report", e)
        } finally {
            connection?.disconnect()
        }
    }
}
