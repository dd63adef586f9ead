/*
 * Stores web-page downloads in the public Downloads folder in two ways: handleDownload queues a
 * URL with the system DownloadManager, which fetches it with the page's cookie and user agent, and
 * saveBase64File decodes data the page already holds and writes it at once. Both catch every
 * exception and answer with a toast, so a failed download never reaches the WebView.
 */
package com.pridalin.poswebprint

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import java.io.File

/**
 * Puts the files that the web pages download into the device's downloads folder.
 */
object WebDownloadHelper {
    private const val TAG = "WebDownloadHelper"

    /**
     * Hands the URL to the system DownloadManager with the page's cookies and user agent.
     */
    fun handleDownload(
        activity: Activity,
        webView: WebView?,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        try {
            // The name is taken from Content-Disposition or the URL, with the MIME type picking
            // the extension.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // DownloadManager keeps no WebView session, so the cookie for this URL is copied
                // into the request; without one no header is added.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                (userAgent ?: webView?.settings?.userAgentString)?.let { addRequestHeader("User-Agent", it) }
                setTitle(fileName)
                setDescription(activity.getString(R.string.downloading_file))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Log.i(TAG, "Download of $fileName ($contentLength bytes) enqueued")
            // The toast means queued, not finished; the outcome shows in the system notification.
            Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Download failed for $url", e)
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Writes base64 data (a blob the page converted) as fileName into the downloads folder.
     */
    fun saveBase64File(activity: Activity, base64Data: String, fileName: String, mimeType: String) {
        try {
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            downloads.mkdirs()
            val file = File(downloads, fileName)
            // An existing file of the same name is overwritten.
            file.writeBytes(bytes)
            // The scan makes the new file visible through the media store.
            MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), arrayOf(mimeType), null)
            Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Saving $fileName failed", e)
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show()
        }
    }
}
