/*
 * Collects shared constants: the default addresses for the three web sections, the preference file
 * and keys that can override them, intent extra keys for the web view screen, print type names,
 * and names for JavaScript interfaces and functions.
 */
package com.pridalin.poswebprint

object AppConfig {
    const val DEFAULT_POS_URL = "https://pos.example"
    const val DEFAULT_FINANCE_URL = "https://pos.example/finance"
    const val DEFAULT_MENU_SETTINGS_URL = "https://pos.example/menu"
    const val PRINT_STATUS_DELETE_BASE_URL = "http://api1.example/posadmin/print_status"

    // Preferences keys
    const val PREFS_NAME = "AppSettings"
    /**
     * Keys under PREFS_NAME whose stored values MainMenuActivity reads in place of the DEFAULT_*
     * addresses.
     */
    const val KEY_POS_URL = "pos_url"
    const val KEY_FINANCE_URL = "finance_reports_url"
    const val KEY_MENU_SETTINGS_URL = "menu_settings_url"

    // Activity extras
    const val EXTRA_WEB_TITLE = "extra_web_title"
    const val EXTRA_WEB_URL = "extra_web_url"
    const val EXTRA_ENABLE_PRINT_BRIDGE = "extra_enable_print_bridge"
    const val EXTRA_ENABLE_BACKGROUND_SYNC = "extra_enable_background_sync"

    // Print types
    const val PRINT_TYPE_ORDER = "order"
    const val PRINT_TYPE_TABLE_BOOKING = "table_booking"
    const val PRINT_TYPE_INVOICE = "invoice"
    const val PRINT_TYPE_SALES_REPORT = "sales_report"

    // JS interface names
    const val JS_BRIDGE_NAME = "AndroidBridge"
    const val JS_PRINT_API_NAME = "PridalinPrint"

    // JS function names
    const val JS_PRINT_POS_ORDER_FN = "printPosOrder"
    const val JS_GLOBAL_POS_ORDER_FN = "printPridalinPosOrder"
}
