/*
 * Calls the PosJavaScriptInterface methods directly on the object the activity registered under
 * "Android". After each call the tests idle the main looper, so posted work has run before they
 * check dialogs, toasts, notifications, downloads or files. Password tests answer the save dialog
 * by button, then read the credentials back through getSavedPassword, which returns a JSON object
 * string.
 */
package com.pridalin.poswebprint

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The bridge's calls that are not printing, made as the POS page makes them. */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private lateinit var activity: WebViewActivity
    private lateinit var bridge: PosJavaScriptInterface

    @Before
    fun setUp() {
        // The print bridge flag must be true, since without it no interface is registered and the
        // cast below fails.
        val intent = Intent(Intent.ACTION_VIEW)
            .setClassName("com.pridalin.poswebprint", WebViewActivity::class.java.name)
            .putExtra(AppConfig.EXTRA_WEB_URL, "https://pos.example")
            .putExtra(AppConfig.EXTRA_ENABLE_PRINT_BRIDGE, true)
        activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The same instance is registered under several names; "Android" is one of them.
        bridge = shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android") as PosJavaScriptInterface
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the title first, so an unexpected latest dialog fails the test instead of being
     * clicked; then idles so the click handler has run.
     */
    private fun answerPasswordDialog(button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Save password?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun savedPasswordIsReturnedForItsOriginOnly() {
        // The first argument is the origin; credentials are kept per origin.
        bridge.promptSavePassword("https://pos.example", "waiter1", "s3cret")
        idle()
        answerPasswordDialog(DialogInterface.BUTTON_POSITIVE)

        assertEquals("Password saved", ShadowToast.getTextOfLatestToast())
        val saved = JSONObject(bridge.getSavedPassword("https://pos.example"))
        assertEquals("waiter1", saved.getString("username"))
        assertEquals("s3cret", saved.getString("password"))
        // Another origin gets an empty JSON object instead of null.
        assertEquals("{}", bridge.getSavedPassword("https://other.example"))
    }

    @Test
    fun notNowAndBlankCredentialsStoreNothing() {
        bridge.promptSavePassword("https://pos.example", "waiter1", "s3cret")
        idle()
        // The negative button stores nothing for this origin.
        answerPasswordDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("{}", bridge.getSavedPassword("https://pos.example"))

        // A whitespace-only password opens no dialog, so the latest dialog stays the same object.
        val dialogBefore = ShadowDialog.getLatestDialog()
        bridge.promptSavePassword("https://pos.example", "waiter1", " ")
        idle()
        assertTrue(dialogBefore === ShadowDialog.getLatestDialog())
    }

    @Test
    fun showNotificationPostsALocalNotification() {
        bridge.showNotification("Order #123", "Your order has been placed.")
        idle()

        // Exactly one notification is expected, with the bridge's title and text in the standard
        // extras.
        val posted = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, posted.size)
        assertEquals("Order #123", posted[0].extras.getString("android.title"))
        assertEquals("Your order has been placed.", posted[0].extras.getString("android.text"))
    }

    @Test
    fun downloadFileEnqueuesTheUrlAndIgnoresABlankOne() {
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // A blank URL is dropped before it reaches the download manager.
        bridge.downloadFile(" ")
        idle()
        assertEquals(0, downloads.requestCount)

        bridge.downloadFile("https://pos.example/reports/day.pdf")
        idle()

        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://pos.example/reports/day.pdf", request.uri.toString())
        // The destination ends in the URL's file name under the public Download directory.
        assertTrue(request.destination.toString().endsWith("/Download/day.pdf"))
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveBlobFileWritesTheDecodedBytesToDownloads() {
        val content = "%PDF-1.4 invoice".toByteArray()
        // The content is passed as Base64 without line breaks; the bridge decodes it and writes a
        // file with the given name to Downloads.
        bridge.saveBlobFile(Base64.encodeToString(content, Base64.NO_WRAP), "invoice.pdf", "application/pdf")
        idle()

        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "invoice.pdf")
        assertTrue(content.contentEquals(file.readBytes()))

        // Characters outside Base64 make decoding fail, which the bridge reports with a toast and
        // does not throw.
        bridge.saveBlobFile("not base64 !", "broken.pdf", "application/pdf")
        idle()
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }
}
