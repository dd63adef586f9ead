/*
 * Shows a home screen of four cards. Three open WebViewActivity on an address read from
 * preferences, falling back to a built-in default, and the fourth starts PrinterSettingsActivity.
 * onCreate styles the system bars, inflates the layout and loads the preferences, then wires each
 * card through setupHomeCard, whose click lambda calls openWebView. Only the POS card turns on the
 * print bridge, and openWebView passes that same flag as the background sync extra.
 */
package com.pridalin.poswebprint

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class MainMenuActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        supportActionBar?.hide()
        
        // Status and navigation bars take the home background color; with decor fitting on,
        // content is laid out inside the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = getColor(R.color.home_background)
        window.navigationBarColor = getColor(R.color.home_background)
        
        // Turning this off keeps status bar icons light against the home background.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
        }
        
        setContentView(R.layout.activity_main_menu)
        
        // Must be set before any card is tapped, because the click lambdas read it when they run.
        sharedPreferences = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE)

        setupHomeCard(R.id.btnPosSystem, R.drawable.ic_home_pos, R.string.pos_system) {
            openWebView(
                title = getString(R.string.pos_system),
                url = sharedPreferences.getString(AppConfig.KEY_POS_URL, AppConfig.DEFAULT_POS_URL)
                    ?: AppConfig.DEFAULT_POS_URL,
                enablePrintBridge = true
            )
        }
        setupHomeCard(R.id.btnFinanceReports, R.drawable.ic_home_finance, R.string.finance_reports) {
            openWebView(
                title = getString(R.string.finance_reports),
                url = sharedPreferences.getString(AppConfig.KEY_FINANCE_URL, AppConfig.DEFAULT_FINANCE_URL)
                    ?: AppConfig.DEFAULT_FINANCE_URL,
                enablePrintBridge = false
            )
        }
        setupHomeCard(R.id.btnMenuSettings, R.drawable.ic_home_menu, R.string.menu_settings) {
            openWebView(
                title = getString(R.string.menu_settings),
                url = sharedPreferences.getString(
                    AppConfig.KEY_MENU_SETTINGS_URL,
                    AppConfig.DEFAULT_MENU_SETTINGS_URL
                ) ?: AppConfig.DEFAULT_MENU_SETTINGS_URL,
                enablePrintBridge = false
            )
        }
        setupHomeCard(R.id.btnPrinterSettings, R.drawable.ic_home_printer, R.string.printer_settings) {
            startActivity(Intent(this, PrinterSettingsActivity::class.java))
        }
    }
    
    /**
     * Expects the card with cardId to contain imgCardIcon and tvCardTitle; the SRC_IN filter
     * replaces the drawable's own colors with home_card_text.
     */
    private fun setupHomeCard(cardId: Int, iconRes: Int, titleRes: Int, onClick: () -> Unit) {
        val card = findViewById<FrameLayout>(cardId)
        card.findViewById<ImageView>(R.id.imgCardIcon).apply {
            setImageResource(iconRes)
            setColorFilter(getColor(R.color.home_card_text), PorterDuff.Mode.SRC_IN)
        }
        card.findViewById<TextView>(R.id.tvCardTitle).setText(titleRes)
        card.setOnClickListener { onClick() }
    }

    private fun openWebView(title: String, url: String, enablePrintBridge: Boolean) {
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra(AppConfig.EXTRA_WEB_TITLE, title)
            putExtra(AppConfig.EXTRA_WEB_URL, url)
            putExtra(AppConfig.EXTRA_ENABLE_PRINT_BRIDGE, enablePrintBridge)
            // The background sync extra mirrors the print bridge flag, so only the POS screen gets
            // both.
            putExtra(AppConfig.EXTRA_ENABLE_BACKGROUND_SYNC, enablePrintBridge)
        }
        startActivity(intent)
    }
}
