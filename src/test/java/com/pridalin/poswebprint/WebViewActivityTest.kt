/*
 * Opens WebViewActivity as the home screen does, with a title, a URL and two flags, and checks
 * what each flag turns on. With the flags on, one PosJavaScriptInterface is registered under three
 * names and a print helper script is injected after page load. WebBackgroundSyncService also
 * starts then, and it stops on destroy; with the flags off, none of this happens. Other tests feed
 * fake callbacks to the activity's WebViewClient, download listener and WebChromeClient through
 * the shadow WebView. They then check progress, error toasts, back navigation, downloads and the
 * file picker.
 */
package com.pridalin.poswebprint

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * Started and stopped services are recorded on this application's shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The screen as the home cards open it. */
    private fun open(title: String, url: String, posPage: Boolean): ActivityController<WebViewActivity> {
        // Both flags follow posPage, so the bridge and the sync are tested on or off together.
        val intent = Intent(app, WebViewActivity::class.java)
            .putExtra(AppConfig.EXTRA_WEB_TITLE, title)
            .putExtra(AppConfig.EXTRA_WEB_URL, url)
            .putExtra(AppConfig.EXTRA_ENABLE_PRINT_BRIDGE, posPage)
            .putExtra(AppConfig.EXTRA_ENABLE_BACKGROUND_SYNC, posPage)
        // Returns the controller, not the activity, so a test can drive pause, stop and destroy.
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
    }

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    @Test
    fun posPageLoadsWithTheBridgeAndRunsTheSyncServiceUntilClosed() {
        val controller = open("POS System", "https://pos.example", posPage = true)
        val activity = controller.get()
        val web = shadowOf(webView(activity))

        assertEquals("https://pos.example", web.lastLoadedUrl)
        assertEquals("POS System", activity.supportActionBar!!.title)
        val bridge = web.getJavascriptInterface(AppConfig.JS_BRIDGE_NAME)
        assertTrue(bridge is PosJavaScriptInterface)
        // The same object sits under each name, so scripts using any of them reach one instance.
        assertSame(bridge, web.getJavascriptInterface(AppConfig.JS_PRINT_API_NAME))
        assertSame(bridge, web.getJavascriptInterface("Android"))
        // The service start happens during setup, so it is already recorded when the test reads
        // it.
        assertEquals(WebBackgroundSyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // The shadow WebView loads no page and fires no callbacks, so the test calls
        // onPageFinished to trigger the script injection.
        web.webViewClient.onPageFinished(webView(activity), "https://pos.example")
        // The whole script is the failure message, so a mismatch shows what was injected.
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.startsWith("window.printPridalinPosOrder = function"))
        assertTrue(web.lastEvaluatedJavascript.contains("PridalinPrint.printPosOrder("))

        // The service is stopped on destroy; pause and stop come first to keep the lifecycle
        // order.
        controller.pause().stop().destroy()
        assertEquals(WebBackgroundSyncService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun financePageHasNoBridgeAndNoSync() {
        val activity = open("Finance Reports", AppConfig.DEFAULT_FINANCE_URL, posPage = false).get()
        val web = shadowOf(webView(activity))

        assertEquals(AppConfig.DEFAULT_FINANCE_URL, web.lastLoadedUrl)
        assertNull(web.getJavascriptInterface(AppConfig.JS_BRIDGE_NAME))
        assertNull(web.getJavascriptInterface("Android"))
        // Null means no service was started at all during setup.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun syncServiceRunsInTheForegroundWithItsNotification() {
        // Only create runs, so the foreground notification is posted from onCreate without any
        // start command.
        val service = Robolectric.buildService(WebBackgroundSyncService::class.java).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("POS sync running", notification.extras.getString("android.title"))
        // The ongoing flag is what a foreground notification carries while its service runs.
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun progressErrorsBackAndDownloadsAreHandled() {
        val activity = open("Menu Settings", AppConfig.DEFAULT_MENU_SETTINGS_URL, posPage = false).get()
        val webView = webView(activity)
        val web = shadowOf(webView)
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)

        // The progress bar follows the load, shown on start and hidden on finish.
        web.webViewClient.onPageStarted(webView, "https://pos.example/menu", null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        web.webViewClient.onPageFinished(webView, "https://pos.example/menu")
        assertEquals(View.GONE, progressBar.visibility)

        // A main-frame GET for the page itself, with no redirect, gesture or headers.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://pos.example/menu")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A DNS failure: the host lookup code with the matching net error text.
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        web.webViewClient.onReceivedError(webView, request, error)
        assertEquals("The page could not be loaded", ShadowToast.getTextOfLatestToast())

        // The arguments are the URL, user agent, content disposition, MIME type and length; one
        // request must reach the download manager.
        web.downloadListener.onDownloadStart("https://pos.example/menu.pdf", "UA", "attachment; filename=menu.pdf", "application/pdf", 10L)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)

        // With history, back goes back in the WebView and the activity stays open; without
        // history, back finishes it.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(!activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputOpensAPickerAndGetsThePickedFile() {
        // posPage is false, so the file chooser works without the bridge.
        val activity = open("POS System", "https://pos.example", posPage = false).get()
        var picked: Array<Uri>? = null
        // Mode, accept types and the intent describe a single image pick; the activity wraps this
        // in a chooser titled "Choose file".
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }

        // The callback keeps whatever URIs the activity hands back, so picked stays null until the
        // result is delivered.
        shadowOf(webView(activity)).webChromeClient.onShowFileChooser(webView(activity), ValueCallback { picked = it }, params)

        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals("Choose file", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val file = Uri.parse("content://media/receipt.jpg")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(picked)
        // A single picked file comes back as a one-element array.
        assertEquals(listOf(file), picked!!.toList())
    }
}
