/*
 * Robolectric tests of the main menu: each builds MainMenuActivity, clicks one of its four cards
 * and inspects the intent the click started instead of opening it. They check the target screen
 * and the WebViewActivity extras; only the POS System card enables the print bridge and background
 * sync and takes its URL from preferences, while the finance and menu cards use the default URLs.
 */
package com.pridalin.poswebprint

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainMenuActivityTest {

    /**
     * setup() runs create, start and resume, so views and click listeners exist before a card is
     * clicked.
     */
    private fun launch(): MainMenuActivity =
        Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()

    private fun clickCard(activity: MainMenuActivity, cardId: Int): Intent {
        activity.findViewById<FrameLayout>(cardId).performClick()
        // Robolectric records the started activity instead of launching it; this takes the next
        // recorded intent, or null if the click started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun launcherShowsTheFourCardsWithIconAndTitle() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Built with the intent the home screen sends, so the screen is checked as it opens from
        // the launcher.
        val activity = Robolectric.buildActivity(MainMenuActivity::class.java, launcher).setup().get()
        val cards = mapOf(
            R.id.btnPosSystem to "POS System",
            R.id.btnFinanceReports to "Finance Reports",
            R.id.btnMenuSettings to "Menu Settings",
            R.id.btnPrinterSettings to "Printer Settings"
        )
        for ((id, title) in cards) {
            val card = activity.findViewById<FrameLayout>(id)
            assertEquals(title, card.findViewById<TextView>(R.id.tvCardTitle).text.toString())
            assertNotNull(card.findViewById<ImageView>(R.id.imgCardIcon).drawable)
        }
    }

    @Test
    fun posSystemCardOpensTheStoredPosUrlWithBridgeAndSync() {
        // commit() writes synchronously, so the URL is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(AppConfig.KEY_POS_URL, "https://pos.example/branch-2").commit()

        val intent = clickCard(launch(), R.id.btnPosSystem)

        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        assertEquals("POS System", intent.getStringExtra(AppConfig.EXTRA_WEB_TITLE))
        assertEquals("https://pos.example/branch-2", intent.getStringExtra(AppConfig.EXTRA_WEB_URL))
        assertTrue(intent.getBooleanExtra(AppConfig.EXTRA_ENABLE_PRINT_BRIDGE, false))
        assertTrue(intent.getBooleanExtra(AppConfig.EXTRA_ENABLE_BACKGROUND_SYNC, false))
    }

    @Test
    fun financeAndMenuCardsOpenTheirUrlsWithoutBridgeOrSync() {
        val activity = launch()
        val cards = mapOf(R.id.btnFinanceReports to AppConfig.DEFAULT_FINANCE_URL, R.id.btnMenuSettings to AppConfig.DEFAULT_MENU_SETTINGS_URL)
        for ((id, url) in cards) {
            val intent = clickCard(activity, id)
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            assertEquals(url, intent.getStringExtra(AppConfig.EXTRA_WEB_URL))
            // With true as the default, a missing extra would also fail, so each flag must be
            // present and false.
            assertFalse(intent.getBooleanExtra(AppConfig.EXTRA_ENABLE_PRINT_BRIDGE, true))
            assertFalse(intent.getBooleanExtra(AppConfig.EXTRA_ENABLE_BACKGROUND_SYNC, true))
        }
    }

    @Test
    fun printerSettingsCardOpensPrinterSettings() {
        val intent = clickCard(launch(), R.id.btnPrinterSettings)
        assertEquals(PrinterSettingsActivity::class.java.name, intent.component?.className)
    }
}
