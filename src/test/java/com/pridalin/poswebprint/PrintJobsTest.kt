/*
 * Robolectric tests of the printing paths from the web page's side: each takes the bridge from a
 * WebViewActivity opened as the POS System card opens it and prints to the printer PrinterFixture
 * provides, while TextRecordingCanvas collects every string drawn on a receipt. A test waits for
 * the toast that ends a print, then reads the jobs the printer received, the text drawn and the
 * requests the mock backend recorded. Where one test prints several times, it resets the toast and
 * makes a new socket before each print, so every print is checked on its own.
 */
package com.pridalin.poswebprint

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TextRecordingCanvas::class])
class PrintJobsTest {
    private lateinit var printer: PrinterFixture
    private lateinit var bridge: PosJavaScriptInterface

    /**
     * A shared order: tax_value1 is JSON null, the date is year-first and the tip is a number
     * while prices are strings.
     */
    private val order = JSONObject()
        .put("orderid", "1001")
        .put("printer_status_id", "77")
        .put("customername", "Anna")
        .put("orderdate", "2026-12-17 18:45:00")
        .put("cart", org.json.JSONArray().put(JSONObject().put("quantity", 2).put("menuname", "Margherita").put("total_price", "17.00")))
        .put("ordertotalprice", "17.00")
        .put("order_tip", 2.5)
        .put("tax_value1", JSONObject.NULL)
        .put("percent_tax_7", "1.12")

    @Before
    fun setUp() {
        // Emptied so text drawn in an earlier test cannot satisfy these assertions.
        TextRecordingCanvas.drawn.clear()
        printer = PrinterFixture()
        printer.savePrinter()
        // The bridge as the POS page gets it: from the WebView screen opened by the POS System card.
        val intent = Intent(printer.app, WebViewActivity::class.java)
            .putExtra(AppConfig.EXTRA_WEB_URL, "https://pos.example")
            .putExtra(AppConfig.EXTRA_ENABLE_PRINT_BRIDGE, true)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // Fetched under the name Android; the other two bridge names point to the same object.
        bridge = shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android") as PosJavaScriptInterface
    }

    @After
    fun tearDown() = printer.close()

    /**
     * Runs what is queued on the main looper, so toasts posted there are shown before they are
     * read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun printOrderPrintsEachCopyThenDeletesItsPrintStatus() {
        // no_of_print sets how many copies of each order are printed; here 2.
        printer.prefs().edit().putInt("no_of_print", 2).commit()

        bridge.printOrder(order.toString())

        assertEquals("Bestellung erfolgreich gedruckt", printer.awaitToast())
        val jobs = printer.jobs()
        assertEquals(2, jobs.size)
        // A job is a pair: first is the raster width in bytes, second its height in rows, as the
        // logo test's 2210 extra rows show.
        assertEquals(PrinterFixture.WIDTH_BYTES, jobs[0].first)
        assertEquals(jobs[0], jobs[1])
        val text = TextRecordingCanvas.drawn
        assertTrue(text.toString(), text.contains("2 x Margherita"))
        // The year-first order date is printed as time, then day-month-year.
        assertTrue(text.toString(), text.contains("Bestellt am 18:45 | 17-12-2026"))
        // A null under the first tax key falls back to the next key.
        assertTrue(text.toString(), text.contains("€ 1,12"))
        // The printer_status_id 77 of the order is then deleted on the status API.
        val request = printer.backend.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("DELETE", request.method)
        assertTrue(request.requestLine, request.requestLine.contains("http://api1.example/posadmin/print_status/77"))
    }

    @Test
    fun anOrderLogoIsPrintedWholeAboveTheReceipt() {
        bridge.printOrder(order.toString())
        printer.awaitToast()
        // Height of the receipt alone, the baseline for the logo run.
        val withoutLogo = printer.jobs().single().second

        // A blank 40 x 160 PNG is served for every request, so the logo URL gets this image.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 160, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        printer.backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(png))
        }
        ShadowToast.reset()
        printer.newSocket()
        bridge.printOrder(JSONObject(order.toString()).put("printer_logo", "http://pos.example/logo.png").toString())

        printer.awaitToast()
        // A 40x160 logo is stretched to the paper: 2200 px tall, plus a 10 px gap.
        assertEquals(withoutLogo + 2210, printer.jobs().single().second)
    }

    @Test
    fun aFailedWriteClosesThePrinterSocket() {
        // Every entry point, down to the printer test message, must handle the same failing write.
        val prints = listOf<() -> Unit>(
            { bridge.printOrder(order.toString()) },
            { bridge.printInvoice(JSONObject().put("invoice_no", "1").toString()) },
            { bridge.printTableBooking(JSONObject().put("orderid", "B-5").toString()) },
            { bridge.printSalesReport(JSONObject().put("start_date", "2026-12-01").toString()) },
            { PrinterHelper.printTestMessage(printer.app) }
        )
        for (print in prints) {
            ShadowToast.reset()
            printer.newSocket()
            shadowOf(printer.socket()).setOutputStream(object : PipedOutputStream() {
                // Every write fails with paper out, as if the printer stopped mid-job.
                override fun write(b: ByteArray, off: Int, len: Int) = throw IOException("paper out")
            })
            print()
            // The toast ends with the exception's message, and the socket is closed again.
            assertTrue(printer.awaitToast().endsWith("paper out"))
            assertFalse(printer.socket().isConnected)
        }
    }

    @Test
    fun kitchenReceiptReplacesTheOrderReceiptWhenEnabled() {
        printer.prefs().edit().putBoolean(PrinterSettingsStore.KEY_KITCHEN, true).commit()

        bridge.printPosOrder(order.toString())

        assertEquals("Bestellung erfolgreich gedruckt", printer.awaitToast())
        assertEquals(PrinterFixture.WIDTH_BYTES, printer.jobs().single().first)
        val text = TextRecordingCanvas.drawn
        assertTrue(text.toString(), text.contains("Küchenbon") && text.contains("2 x Margherita"))
        // No line starts with the receipt's order-number label, so the kitchen ticket replaced the
        // receipt rather than printing beside it.
        assertTrue(text.none { it.startsWith("Bestell-Nr.") })
    }

    @Test
    fun invoicePrints() {
        val invoice = JSONObject().put("invoice_no", "INV-9").put("amount", "42.5").put("text", "Catering, Drinks")
        // The generic print method takes the document under data and the type as its second
        // argument.
        bridge.print(JSONObject().put("data", invoice).toString(), "invoice")

        assertEquals("Rechnung erfolgreich gedruckt", printer.awaitToast())
        assertEquals(PrinterFixture.WIDTH_BYTES, printer.jobs().single().first)
    }

    @Test
    fun tableBookingPrints() {
        val booking = JSONObject().put("orderid", "B-5").put("guest_book_name", "Meyer").put("guest_count", 4)
            .put("guest_booking_date", "2026-12-24").put("guest_booking_time", "19:30:00")
        // The booking arrives under the order key.
        bridge.printTableBooking(JSONObject().put("order", booking).toString())

        assertEquals("Tischreservierung erfolgreich gedruckt", printer.awaitToast())
        assertEquals(PrinterFixture.WIDTH_BYTES, printer.jobs().single().first)
    }

    @Test
    fun salesReportPrints() {
        val report = JSONObject().put("start_date", "2026-12-01").put("end_date", "2026-12-17")
            .put("summary", JSONObject().put("total_orders", "12").put("total_tax_7", "3.10").put("total_tax_19", "5.20").put("grand_total", "310.00"))
        bridge.printSalesReport(report.toString())

        assertEquals("Umsatzbericht erfolgreich gedruckt", printer.awaitToast())
        assertEquals(PrinterFixture.WIDTH_BYTES, printer.jobs().single().first)
        val text = TextRecordingCanvas.drawn
        // Year-first dates print day-first, and each tax rate gets its own line.
        assertTrue(text.toString(), text.containsAll(listOf("01-12-2026 - 17-12-2026", "Inkl. MwSt. (7%)", "Inkl. MwSt. (19%)")))
    }

    @Test
    fun everyOrderPayloadShapePrints() {
        // The order under order, as the first item of a data array, under data beside status 1,
        // and bare; each must print exactly one job.
        val shapes = listOf(
            JSONObject().put("order", order),
            JSONObject().put("data", org.json.JSONArray().put(order)),
            JSONObject().put("status", 1).put("data", order),
            order
        )
        for (payload in shapes) {
            ShadowToast.reset()
            printer.newSocket()
            bridge.print(payload.toString(), "order")
            assertEquals(payload.toString(), "Bestellung erfolgreich gedruckt", printer.awaitToast())
            assertEquals(1, printer.jobs().size)
        }
    }

    @Test
    fun refusedOrderPayloadsToastAndPrintNothing() {
        val refusals = mapOf(
            JSONObject().put("status", 2).put("message", "Restaurant closed").toString() to "Restaurant closed",
            JSONObject().put("data", JSONObject().put("cart", "[]")).toString() to "Order ID missing in data",
            " " to "Empty order data"
        )
        for ((payload, message) in refusals) {
            bridge.printOrder(payload)
            idle()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // Unparseable JSON is worded differently by each entry point: printOrder says Invalid
        // JSON, print says Print failed.
        bridge.printOrder("{broken")
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid JSON"))
        bridge.print("{broken", "invoice")
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Print failed"))
        // Gives any print started in the background time to send bytes before checking that none
        // arrived.
        Thread.sleep(300)
        assertEquals(0, printer.bytes().size)
    }

    @Test
    fun noSavedPrinterOrBluetoothOffIsToldAndNothingPrints() {
        // Without a saved printer address nothing is printed and the toast says so.
        printer.prefs().edit().remove("selected_printer_address").commit()
        bridge.printOrder(order.toString())
        assertEquals("Kein Drucker ausgewählt", printer.awaitToast())

        ShadowToast.reset()
        printer.savePrinter()
        // The printer is saved again, but with the adapter off the print stops at the Bluetooth
        // check.
        shadowOf(printer.adapter).setEnabled(false)
        bridge.printInvoice(JSONObject().put("invoice_no", "1").toString())
        assertEquals("Bluetooth ist nicht aktiviert", printer.awaitToast())
        assertEquals(0, printer.bytes().size)
    }

    @Test
    fun aSocketThatCannotConnectIsReportedToTheLogApi() {
        // The shadow throws the set exception from connect() on a closed socket.
        val socket = printer.socket()
        socket.close()
        shadowOf(socket).setConnectException(IOException("printer unreachable"))

        bridge.printOrder(order.toString())

        // The toast is Print error: plus the exception message.
        assertEquals("Print error: printer unreachable", printer.awaitToast())
        val request = printer.backend.takeRequest(5, TimeUnit.SECONDS)!!
        // The https log API is reached through the proxy's tunnel to its host.
        assertEquals("CONNECT api.example:443 HTTP/1.1", request.requestLine)
        // No DELETE follows, so a failed print keeps its print status on the server.
        assertNull(printer.backend.takeRequest(500, TimeUnit.MILLISECONDS)?.takeIf { it.method == "DELETE" })
    }

    @Test
    fun languageAndCurrencySettingsChangeTheReceiptText() {
        bridge.printOrder(order.toString())
        printer.awaitToast()
        assertTrue(TextRecordingCanvas.drawn.toString(), TextRecordingCanvas.drawn.containsAll(listOf("Trinkgeld:", "€ 17,00")))

        ShadowToast.reset()
        TextRecordingCanvas.drawn.clear()
        printer.newSocket()
        // Language en with currency DOL switches the labels to English and the amounts to the
        // dollar sign with a decimal point.
        printer.prefs().edit().putString(PrinterSettingsStore.KEY_LANGUAGE, "en").putString("currency", "DOL").commit()
        bridge.printOrder(order.toString())

        assertEquals("Order printed successfully", printer.awaitToast())
        assertTrue(TextRecordingCanvas.drawn.toString(), TextRecordingCanvas.drawn.containsAll(listOf("Tip:", "$ 17.00", "Total Price:")))
        printer.prefs().edit().putString("currency", "CHF").commit()
        // The decimal mark follows the currency, not the language: with en still set, DOL gave
        // 17.00 but CHF gives 13,60, and 13.6 is padded to two places.
        assertEquals("CHF 13,60", CurrencyHelper.formatCurrency(printer.app, "13.6"))
    }
}
