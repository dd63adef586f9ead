/*
 * Deletes a print-status record on the POS backend with a blocking HTTP DELETE. The URL is the
 * configured base plus the trimmed id, and each request carries a UTC timestamp header.
 * deletePrintStatus never throws: an empty id and network errors both map to statusCode 0, and
 * HTTP responses are reported with their code and body. It blocks, so call it off the main thread.
 */
package com.pridalin.poswebprint

import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * POS backend print-status tracking (DELETE /posadmin/print_status/{printer_status_id}).
 */
object PrintStatusApiHelper {
    private const val TAG = "PrintStatusApiHelper"

    /**
     * statusCode 0 means no HTTP response was received; message holds the response body or the
     * error text.
     */
    data class PrintStatusResult(
        val success: Boolean,
        val statusCode: Int,
        val message: String
    )

    fun buildDeleteUrl(printerStatusId: String): String {
        /**
         * The id is trimmed but not URL-encoded, so " 42 " becomes the base URL followed by "/42".
         */
        val trimmed = printerStatusId.trim()
        return "${AppConfig.PRINT_STATUS_DELETE_BASE_URL}/$trimmed"
    }

    fun formatRequestDatetime(date: Date = Date()): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads; for example, the epoch formats as "1970-01-01T00:00:00.000Z".
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(date)
    }

    /**
     * Synchronously deletes the print status with the given id. Call off the main thread.
     */
    fun deletePrintStatus(printerStatusId: String): PrintStatusResult {
        val trimmed = printerStatusId.trim()
        // An empty or whitespace-only id returns before any connection is opened.
        if (trimmed.isEmpty()) {
            return PrintStatusResult(
                success = false,
                statusCode = 0,
                message = "printer_status_id is empty"
            )
        }

        var connection: HttpURLConnection? = null
        return try {
            val url = URL(buildDeleteUrl(trimmed))
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "DELETE"
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Request-Datetime", formatRequestDatetime())
                doInput = true
            }

            // Reading responseCode sends the request; an IOException from it is caught below and
            // returned as a failure.
            val code = connection.responseCode
            val body = readResponseBody(connection, code)
            // Only 2xx codes count as success, so 204 succeeds while 304 or 404 do not.
            val success = code in 200..299

            if (!success) {
                Log.w(TAG, "Delete print status failed ($code) for id=$trimmed: $body")
            } else {
                Log.i(TAG, "Delete print status success ($code) for id=$trimmed")
            }

            PrintStatusResult(
                success = success,
                statusCode = code,
                message = body
            )
        } catch (e: Exception) {
            Log.e(TAG, "Delete print status error for id=$trimmed", e)
            PrintStatusResult(
                success = false,
                statusCode = 0,
                message = e.message ?: "Network error"
            )
        } finally {
            // Runs on every path; connection is still null if building the URL threw.
            connection?.disconnect()
        }
    }

    private fun readResponseBody(connection: HttpURLConnection, statusCode: Int): String {
        // Codes of 400 and above are read from errorStream, which can be null, and orEmpty then
        // yields "".
        val stream: InputStream? = if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.errorStream
        } else {
            connection.inputStream
        }
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }
}
