/*
 * Shows the web page named by the intent's URL and title in a WebView and supplies the native
 * parts a browser would: a progress bar, the file picker, downloads through WebDownloadHelper and
 * back navigation within the page history. When the intent asks, it also exposes the POS print
 * bridge, redefining a global order function after each page load, and keeps
 * WebBackgroundSyncService running from onCreate until onDestroy.
 */
package com.pridalin.poswebprint

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * Read from the intent once, so onDestroy stops the service only when onCreate started it.
     */
    private var backgroundSyncEnabled = false

    /**
     * The page's pending file input; it gets the picked file, or null on cancel.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered while the activity is constructed, as the Activity Result API requires before the
     * activity starts.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val picked = result.data?.data?.takeIf { result.resultCode == RESULT_OK }
        filePathCallback?.onReceiveValue(picked?.let { arrayOf(it) })
        filePathCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        supportActionBar?.apply {
            title = intent.getStringExtra(AppConfig.EXTRA_WEB_TITLE)
            setDisplayHomeAsUpEnabled(true)
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        val printBridgeEnabled = intent.getBooleanExtra(AppConfig.EXTRA_ENABLE_PRINT_BRIDGE, false)
        // The bridge is added before loadUrl, so it exists for the first page; without the extra,
        // pages get no native print access.
        if (printBridgeEnabled) {
            // One bridge under every name the POS page calls it by.
            val bridge = PosJavaScriptInterface(this)
            webView.addJavascriptInterface(bridge, AppConfig.JS_BRIDGE_NAME)
            webView.addJavascriptInterface(bridge, AppConfig.JS_PRINT_API_NAME)
            webView.addJavascriptInterface(bridge, "Android")
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                if (printBridgeEnabled) {
                    // Run on every finished page, because a new page starts with a fresh window
                    // and loses the function.
                    view.evaluateJavascript(POS_ORDER_FUNCTION_SCRIPT, null)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failing images or scripts are ignored; only a failing main page hides the bar
                // and shows the toast.
                if (request.isForMainFrame) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@WebViewActivity, R.string.web_load_error, Toast.LENGTH_LONG).show()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // An earlier picker still open is answered with null first, so no callback is left
                // pending.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                fileChooserLauncher.launch(Intent.createChooser(params.createIntent(), getString(R.string.choose_file)))
                // true tells WebView that the app shows the chooser and will answer the callback.
                return true
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            WebDownloadHelper.handleDownload(this, webView, url, userAgent, contentDisposition, mimeType, contentLength)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the page history before it leaves the screen.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        backgroundSyncEnabled = intent.getBooleanExtra(AppConfig.EXTRA_ENABLE_BACKGROUND_SYNC, false)
        if (backgroundSyncEnabled) {
            WebBackgroundSyncService.start(this)
        }

        // Without a URL extra the empty string is loaded.
        webView.loadUrl(intent.getStringExtra(AppConfig.EXTRA_WEB_URL).orEmpty())
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        if (backgroundSyncEnabled) {
            WebBackgroundSyncService.stop(this)
        }
        // The WebView is destroyed with the screen, so no page keeps running behind it.
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Gives the page a global function that passes an order, as a JSON string, to the print
         * bridge's printPosOrder.
         */
        private const val POS_ORDER_FUNCTION_SCRIPT =
            "window.${AppConfig.JS_GLOBAL_POS_ORDER_FN} = function(order) {" +
                " ${AppConfig.JS_PRINT_API_NAME}.${AppConfig.JS_PRINT_POS_ORDER_FN}(" +
                "typeof order === 'string' ? order : JSON.stringify(order)); };"
    }
}
