/*
 * Exposes print, download, notification and password methods to page JavaScript, and hands each
 * call to a helper inside a Runnable posted to the main looper, because WebView invokes
 * JavascriptInterface methods on a background thread. Order prints go through handlePosOrderPrint,
 * which validates the payload with PosPrintBridge before calling PrinterHelper.printOrder. Typed
 * prints go through handlePrint, which parses the JSON and picks a PrinterHelper method by print
 * type. The page gets no result back from any method except getSavedPassword, and print failures
 * are logged and shown as long Toasts instead of being thrown to JavaScript.
 */
package com.pridalin.poswebprint

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * JavaScript Interface for PWA order print calls.
 * Method from PWA:
 *   Android.printOrder(JSON.stringify(orderObject))
 * Also supported:
 *   Android.printPosOrder(JSON.stringify(orderObject))
 */
class PosJavaScriptInterface(private val activity: AppCompatActivity) {

    /**
     * printOrder and printPosOrder are aliases; both take the validated order path in
     * handlePosOrderPrint.
     */
    @JavascriptInterface
    fun printOrder(jsonData: String) {
        handlePosOrderPrint(jsonData)
    }

    @JavascriptInterface
    fun printPosOrder(jsonData: String) {
        handlePosOrderPrint(jsonData)
    }

    /**
     * Call from PWA: Android.printInvoice(JSON.stringify(data))
     */
    @JavascriptInterface
    fun printInvoice(jsonData: String) {
        handlePrint(AppConfig.PRINT_TYPE_INVOICE, jsonData)
    }

    /**
     * Call from PWA: Android.printTableBooking(JSON.stringify(data))
     */
    @JavascriptInterface
    fun printTableBooking(jsonData: String) {
        handlePrint(AppConfig.PRINT_TYPE_TABLE_BOOKING, jsonData)
    }

    /**
     * Call from PWA: Android.printSalesReport(JSON.stringify(data))
     */
    @JavascriptInterface
    fun printSalesReport(jsonData: String) {
        handlePrint(AppConfig.PRINT_TYPE_SALES_REPORT, jsonData)
    }

    /**
     * Generic print method: Android.print(JSON.stringify(data), "invoice" | "table_booking" | "sales_report" | "order")
     */
    @JavascriptInterface
    fun print(jsonData: String, printType: String) {
        // The type is lowercased in handlePrint before it is matched against the AppConfig
        // constants, and any value that matches none of them falls to the else branch, which
        // prints an order.
        handlePrint(printType, jsonData)
    }

    /**
     * Passes credentials submitted by the page to WebPasswordHelper.
     * Android.promptSavePassword(origin, username, password)
     */
    @JavascriptInterface
    fun promptSavePassword(origin: String, username: String, password: String) {
        // The JavaScript call returns as soon as the Runnable is queued, before the credentials
        // are handled.
        Handler(Looper.getMainLooper()).post {
            WebPasswordHelper.handlePasswordSubmit(activity, origin, username, password)
        }
    }

    /**
     * Returns the saved credentials for the origin as JSON, for the page to prefill inputs.
     * Android.getSavedPassword(origin)
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getSavedPassword(origin: String): String {
        // This is not posted to the main thread because the value must be returned synchronously
        // to JavaScript, so it runs on the bridge thread, and a JSONException propagates to that
        // caller.
        return WebPasswordHelper.getSavedCredentialsJson(activity, origin)
    }

    /**
     * Show a local Android notification. e.g. Android.showNotification("Order #123", "Your order has been placed.")
     */
    @JavascriptInterface
    fun showNotification(title: String, message: String) {
        Handler(Looper.getMainLooper()).post {
            WebNotificationHelper.showNotification(activity, title, message)
        }
    }

    /**
     * Download a file from a URL; blank URLs are ignored. e.g. Android.downloadFile(url)
     */
    @JavascriptInterface
    fun downloadFile(url: String) {
        Handler(Looper.getMainLooper()).post {
            if (url.isBlank()) {
                // return@post leaves only the posted lambda, so a blank URL is dropped without any
                // message to the user.
                return@post
            }
            // Only the URL is passed; the other arguments are null and the content length is 0L.
            WebDownloadHelper.handleDownload(activity, null, url, null, null, null, 0L)
        }
    }

    /**
     * Save a file from base64 data (e.g. for blob/PDF from web). Call from PWA after converting blob to base64.
     * Android.saveBlobFile(base64String, fileName, mimeType) e.g. saveBlobFile(dataUrl.split(',')[1], "invoice.pdf", "application/pdf")
     */
    @JavascriptInterface
    fun saveBlobFile(base64Data: String, fileName: String, mimeType: String) {
        Handler(Looper.getMainLooper()).post {
            WebDownloadHelper.saveBase64File(activity, base64Data, fileName, mimeType)
        }
    }

    private fun handlePosOrderPrint(jsonData: String) {
        Handler(Looper.getMainLooper()).post {
            // The String overload catches parse errors itself and returns them as errorMessage, so
            // no try is needed here.
            val result = PosPrintBridge.parseOrderPayload(jsonData)
            val order = result.order
            if (order == null) {
                Toast.makeText(
                    activity,
                    result.errorMessage ?: "Invalid order data",
                    Toast.LENGTH_LONG
                ).show()
                return@post
            }

            // Only the printer call is guarded; a null order has already returned with its own
            // message.
            try {
                PrinterHelper.printOrder(activity, order)
            } catch (e: Exception) {
                Log.e(TAG, "POS order print failed", e)
                Toast.makeText(
                    activity,
                    "Print failed: ${e.message ?: "Unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun handlePrint(printType: String, jsonData: String) {
        Handler(Looper.getMainLooper()).post {
            // JSONObject construction is inside the try, so malformed input reaches the Toast,
            // with "Invalid JSON" shown only when the exception has no message.
            try {
                val rawJson = JSONObject(jsonData)

                when (printType.lowercase()) {
                    AppConfig.PRINT_TYPE_INVOICE -> {
                        // When extractOrderData finds no nested order data, the root object itself
                        // is printed.
                        val data = ApiResponseHelper.extractOrderData(rawJson) ?: rawJson
                        PrinterHelper.printInvoice(activity, data)
                    }
                    AppConfig.PRINT_TYPE_TABLE_BOOKING -> {
                        val fullData = ApiResponseHelper.extractOrderData(rawJson) ?: rawJson
                        // A top-level "order" key on the raw JSON takes priority as the booking
                        // data, while fullData is still passed as the second argument.
                        val data = if (rawJson.has("order")) {
                            rawJson.getJSONObject("order")
                        } else {
                            fullData
                        }
                        PrinterHelper.printTableBooking(activity, data, fullData)
                    }
                    AppConfig.PRINT_TYPE_SALES_REPORT -> {
                        val data = ApiResponseHelper.extractOrderData(rawJson) ?: rawJson
                        PrinterHelper.printSalesReport(activity, data)
                    }
                    AppConfig.PRINT_TYPE_ORDER -> {
                        // The chain tries the validated order first, then extracted order data,
                        // then the raw JSON, so a failed status or a missing orderid still prints
                        // rather than stopping as it does in handlePosOrderPrint.
                        val orderData = PosPrintBridge.parseOrderPayload(rawJson).order
                            ?: ApiResponseHelper.extractOrderData(rawJson)
                            ?: rawJson
                        PrinterHelper.printOrder(activity, orderData)
                    }
                    else -> {
                        // Unknown types are treated like orders but skip PosPrintBridge
                        // validation.
                        val data = ApiResponseHelper.extractOrderData(rawJson) ?: rawJson
                        PrinterHelper.printOrder(activity, data)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Print failed for type=$printType", e)
                Toast.makeText(
                    activity,
                    "Print failed: ${e.message ?: "Invalid JSON"}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    companion object {
        private const val TAG = "PosJavaScriptInterface"
    }
}
