/*
 * Holds the logging endpoint and its connect and read timeouts, in milliseconds.
 */
package com.pridalin.poswebprint

object ApiConfig {
    const val LOG_API_URL = "https://api.example/savePrinterData.php"
    const val LOG_API_CONNECT_TIMEOUT_MS = 10_000
    const val LOG_API_READ_TIMEOUT_MS = 10_000
}
