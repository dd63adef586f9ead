/*
 * Renders order receipts, sales reports, table bookings, invoices and a test page as bitmaps and
 * prints them on a Bluetooth thermal printer as raster bit images. Each public print method starts
 * its own thread, reads the chosen printer address from shared preferences and opens an RFCOMM
 * socket to it. It then draws the page with the matching create…Bitmap method, darkens it with
 * convertToGrayscale, streams it through sendBitmapToPrinter in 1-bit chunks, and ends with a
 * paper feed and a cut. Drawing keeps a running baseline y on a canvas sized by a height worked
 * out beforehand, and the bitmap is then cut down to the height actually used. Results and errors
 * reach the user as toasts posted to the main looper, and a finally block closes the socket on
 * every path once it exists.
 */
package com.pridalin.poswebprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import org.json.JSONObject

object PrinterHelper {
    /**
     * Control bytes used to build printer commands: ESC starts the reset command in
     * sendBitmapToPrinter, GS starts the raster image and cut commands, and LF is a plain line
     * feed.
     */
    private const val ESC: Byte = 0x1B
    private const val GS: Byte = 0x1D
    private const val LF: Byte = 0x0A
    // Standard Serial Port Profile service of the Bluetooth thermal printer
    private const val SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB"
    /**
     * Written by every print method after the image and before CUT_PAPER, so the paper advances
     * four lines past the last raster row before the cut.
     */
    private val FEED_PAPER = byteArrayOf(LF, LF, LF, LF)
    private val CUT_PAPER = byteArrayOf(GS, 0x56, 0x01) // GS V 1: partial cut
    
    /**
     * Returns null both when the device has no adapter and when the lookup throws. Callers treat
     * null exactly like an adapter that is switched off. From Android S on, the adapter comes from
     * the BluetoothManager system service; older versions use the deprecated static default
     * adapter.
     */
    private fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                bluetoothManager?.adapter
            } else {
                @Suppress("DEPRECATION")
                BluetoothAdapter.getDefaultAdapter()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    /**
     * These two values together decide which pixels become dots. convertToGrayscale maps any gray
     * level below 248 to 45% of itself, which is at most 111, and bitmapTo1BitData prints any
     * level below 210. As a result, every pixel darker than 248 prints black and only near-white
     * pixels stay blank. For example, a light grey of 240 becomes 108 and prints, while 250
     * becomes 255 and does not.
     */
    private const val THERMAL_WHITE_CUTOFF = 248
    private const val THERMAL_PRINT_THRESHOLD = 210
    private const val PADDING = 0
    /**
     * Fixed row pitch used by the sales report, table booking and invoice layouts. The order
     * receipt reads its pitch from PrinterSettingsStore.getLineHeight instead, so changing this
     * value does not affect order receipts.
     */
    private const val LINE_HEIGHT = 40
    
    /**
     * The settings are read again on every call, so a change in the settings store takes effect
     * the next time a bitmap is built, with no restart needed.
     */
    private fun getPrinterWidth(context: Context): Int = PrinterSettingsStore.getPrinterWidth(context)
    private fun getTextSize(context: Context): Float = PrinterSettingsStore.getTextSizePx(context)
    private fun getHeaderTextSize(context: Context): Float = PrinterSettingsStore.getHeaderTextSizePx(context)
    /**
     * Off unless the qr_code_enabled preference is stored as true. It gates both the QR code space
     * and the QR drawing on order receipts and invoices.
     */
    private fun isQRCodeEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean("qr_code_enabled", false)
    }
    
    /**
     * Caps the rows sent in one raster command so the high byte of the height field stays 0. For
     * example, a 600-row image goes out as chunks of 255, 255 and 90 rows.
     */
    private const val MAX_CHUNK_HEIGHT = 255 // Maximum height per chunk in pixels

    // Get typeface based on saved setting (1 = Bold)
    private fun getBoldSetting(context: Context): Int {
        val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt("bold", 1) // Default: Bold
    }

    /**
     * Passing isBold = true always gives bold. Otherwise the stored setting decides: exactly 1
     * gives bold, and any other stored integer gives normal weight. The preference is read again
     * on every call, so each Paint built below picks up the current value.
     */
    private fun getTypeface(context: Context, isBold: Boolean = false): Typeface {
        val boldSetting = getBoldSetting(context)
        // If explicitly bold is requested or setting is bold (1), use bold
        return if (isBold || boldSetting == 1) {
            Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        } else {
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    }
    
    /**
     * Print an order receipt (kitchen or regular) via Bluetooth thermal printer
     */
    fun printOrder(context: Context, orderData: JSONObject, singleCopy: Boolean = false) {
        // Everything below runs on a new thread per call, so the Bluetooth connect, the logo
        // download inside createOrderBitmap and the sleeps never block the caller. Two calls made
        // close together run in parallel, each with its own socket to the same printer. Each early
        // exit shows a toast and returns from the thread lambda. Anything thrown later lands in
        // the outer catch, which logs it with the order id and toasts the message.
        Thread {
            try {
                val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
                // A missing or empty saved address stops the print here, before Bluetooth is
                // touched. A non-empty address is passed to getRemoteDevice unchanged.
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    // Toasts must be shown from the main thread, so every message from this worker
                    // thread is posted to the main looper. A new Handler is created for each
                    // message, and none needs cleanup.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val adapter = getBluetoothAdapter(context)
                // This one message covers three cases: a device without Bluetooth, an exception
                // inside getBluetoothAdapter, and an adapter that is switched off.
                if (adapter == null || !adapter.isEnabled) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                // Looking up the device separately from creating the socket lets a permission
                // error and a malformed address show different messages. A badly formatted address
                // string makes getRemoteDevice throw IllegalArgumentException, which reaches the
                // generic branch.
                val device: BluetoothDevice = try {
                    adapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    val uuid = UUID.fromString(SPP_UUID)
                    // Creates an RFCOMM socket for the serial-port service record but does not
                    // open it. No connection is attempted until connect() below.
                    device.createRfcommSocketToServiceRecord(uuid)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                // From here on, the outer try/finally owns the socket. It closes the socket after
                // printing, after a permission return, and after any exception from connecting,
                // drawing or writing.
                try {
                    try {
                        // connect() blocks this thread until the link is up or fails. An
                        // IOException here is not caught locally: the finally closes the socket,
                        // then the outer catch logs the error and shows the print error toast.
                        socket.connect()
                    } catch (e: SecurityException) {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                                Toast.LENGTH_LONG).show()
                        }
                        // Returning from inside the try still runs the finally, so the socket is
                        // also closed on this path.
                        return@Thread
                    }
                
                    val outputStream = socket.outputStream
                
                    // Get number of copies from settings (unless caller requested a single copy).
                    val numberOfPrint = if (singleCopy) 1 else prefs.getInt("no_of_print", 1).coerceIn(1, 10)
                
                    // Print one or more copies based on setting
                    for (copyIndex in 1..numberOfPrint) {
                        // Create kitchen receipt or regular order bitmap
                        val bitmap = if (PrinterSettingsStore.isKitchenReceiptEnabled(context)) {
                            // The kitchen flag is read again and the whole bitmap rebuilt for
                            // every copy, so each extra copy repeats the layout work, including
                            // the logo download. coerceIn(1, 10) limits the copy count: a stored 0
                            // gives one copy and 15 gives ten. Passing singleCopy always gives
                            // exactly one.
                            ReceiptLayoutHelper.createKitchenOrderBitmap(context, orderData)
                        } else {
                            createOrderBitmap(context, orderData)
                        }
                        // Order matters here. The grayscale copy is built before the source bitmap
                        // is recycled, and the grayscale bitmap is recycled only after
                        // sendBitmapToPrinter has cut and converted every chunk from it.
                        val grayscale = convertToGrayscale(bitmap)
                        bitmap.recycle()
                        sendBitmapToPrinter(outputStream, grayscale)
                        grayscale.recycle()
                        // Each copy gets its own feed and cut, so several copies come out as
                        // separate slips. flush pushes the buffered bytes onto the socket before
                        // the pause.
                        outputStream.write(FEED_PAPER)
                        outputStream.write(CUT_PAPER)
                        outputStream.flush()
                        // Every copy is followed by a 500 ms pause, and the 2 s pause below comes
                        // only between copies. Three copies therefore sleep at least 3 × 0.5 + 2 ×
                        // 2 = 5.5 s before the finally closes the socket.
                        Thread.sleep(500)
                    
                        // Small delay between copies if printing multiple copies
                        if (copyIndex < numberOfPrint) {
                            Thread.sleep(2000) // 2 second delay between copies
                        }
                    }
                } finally {
                    socket.close()
                }
                
                // Clean up: delete print status after successful printing
                val printerStatusId = orderData.optString("printer_status_id", "")
                if (printerStatusId.trim().isNotEmpty()) {
                    PrintStatusApiHelper.deletePrintStatus(printerStatusId.trim())
                }

                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "order_printed_successfully", "Order printed successfully"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The failure is recorded with the orderid value from the order data, which is
                // empty when the key is missing, so failed prints can be matched to an order.
                PrinterLogHelper.logError(
                    context,
                    "PrinterHelper",
                    "printOrder",
                    e,
                    null,
                    mapOf("order_id" to orderData.optString("orderid", ""))
                )
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
    
    /**
     * Draws a regular order receipt in two passes over orderData. First it sums a height from the
     * fields that are present; then it draws a white canvas of that height from top to bottom with
     * a running baseline y. Finally the bitmap is cut down to y plus 105 px. The canvas is never
     * enlarged after creation, so any row added to the drawing code needs a matching term in the
     * height sum. Missing scalar fields fall back to empty strings or defaults through opt* calls.
     * The cart, addons and topping arrays are read with the get* methods and must hold JSON
     * objects.
     */
    private fun createOrderBitmap(context: Context, orderData: JSONObject): Bitmap {
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val qrCodeEnabled = isQRCodeEnabled(context)
        val printerWidth = getPrinterWidth(context)
        // Every drawn text row moves y by lineHeight plus gapBetweenText, and the height sum below
        // uses these same two values, so both passes scale together when the settings change.
        val gapBetweenText = ReceiptLayoutHelper.getReceiptLineSpacing(context)
        val lineHeight = PrinterSettingsStore.getLineHeight(context)
        
        // Calculate height needed
        var height = 0
        val printerLogo = orderData.optString("printer_logo", "")
        // The logo is downloaded once, before the height pass, so its real scaled height can be
        // counted. An empty printer_logo or a failed download leaves logoBitmap null, and no logo
        // space is added. The download runs on the calling print thread, limited by the timeouts
        // in loadImageFromUrl.
        val logoBitmap = if (printerLogo.length > 0) loadImageFromUrl(printerLogo) else null
        if (logoBitmap != null) {
            // The logo is scaled to the full printer width and keeps its aspect ratio. For
            // example, a 200×100 logo on a 576 px printer scales by 2.88 to 288 px, plus 10 px
            // spacing, for 298 px.
            height += (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt() + 10 // Logo scaled to the printer width
        }
        height += headerTextSize.toInt() + gapBetweenText * 2 // H1 with gap
        // The customer and delivery block reserves 13 rows of lineHeight and 13 gaps, whichever
        // fields are actually present. With lineHeight 40 and gap 5 that is 13 × 45 = 585 px.
        // Wrapped lines are not counted one by one here.
        height += lineHeight + gapBetweenText + lineHeight * 4 + gapBetweenText * 4 + lineHeight + gapBetweenText + lineHeight * 4 + gapBetweenText * 4 + (lineHeight + gapBetweenText) * 2 + lineHeight + gapBetweenText // Customer/Delivery info with gaps
        
        // Add height for order instructions if present (check instructions, orderinstruction and order_instruction)
        val orderInstructions = orderData.optString("instructions", orderData.optString("orderinstruction", orderData.optString("order_instruction", "")))
        val tseContent = orderData.optString("footer_tse_content", "").trim()
        // The order instructions reserve a flat three rows and three gaps, whatever the length of
        // the text.
        if (orderInstructions.length > 0) {
            height += lineHeight * 2 + gapBetweenText * 2
            height += lineHeight + gapBetweenText
        }
        
        if (orderData.has("cart")) {
            // Room for the divider drawn by drawSectionDivider before the first cart item.
            height += lineHeight + gapBetweenText // Section divider
            val cartArray = orderData.getJSONArray("cart")
            // Each cart item reserves: two rows and a gap for its name line; one row and gap per
            // non-empty combo_menu_name and per topping; one for a special instruction; and a
            // trailing row plus two gaps. With lineHeight 40 and gap 5, an item with two toppings
            // and nothing else needs 85 + 90 + 50 = 225 px.
            for (i in 0 until cartArray.length()) {
                val item = cartArray.getJSONObject(i)
                height += lineHeight * 2 + gapBetweenText // Item name and price
                
                // Addon heights: combo menu name
                if (item.has("addons")) {
                    val addons = item.getJSONArray("addons")
                    for (j in 0 until addons.length()) {
                        val addon = addons.getJSONObject(j)
                        val comboMenuName = addon.optString("combo_menu_name", "")
                        if (comboMenuName.length > 0) {
                            height += lineHeight + gapBetweenText // Combo menu height with gap
                        }
                        // Topping heights: one line each
                        if (addon.has("topping")) {
                            val toppings = addon.getJSONArray("topping")
                            height += toppings.length() * (lineHeight + gapBetweenText)
                        }
                    }
                }
                
                // Special instruction height
                val specialInstruction = item.optString("specialinstruction", "")
                if (specialInstruction.length > 0) {
                    height += lineHeight + gapBetweenText // Instruction text with gap
                }
                
                height += lineHeight + gapBetweenText * 2 // Extra spacing between items
            }
        }
        
        // Pricing section: 13 rows with gaps + spacing after totals + free text sections + TSE footer
        height += lineHeight * 13 + gapBetweenText * 13 + lineHeight
        height += lineHeight + gapBetweenText
        height += gapBetweenText * 4
        height += (lineHeight * 0.85f).toInt() * 3
        if (tseContent.isNotEmpty()) {
            // Counts the non-blank TSE lines but never fewer than 4. Two lines therefore still
            // reserve 4 × 38 px at lineHeight 40, since 0.95 × 40 is 38.
            val tseLines = tseContent.split("\n").count { it.trim().isNotEmpty() }.coerceAtLeast(4)
            height += gapBetweenText * 4
            height += tseLines * (lineHeight * 0.95f).toInt()
        }
        
        val qrCodeUrl = orderData.optString("qr_code_url", "")
        // The same two conditions guard the QR drawing further down. The 20 + 300 + 10 + 10 + 2 =
        // 342 px reserved here match the steps that drawing adds to y for a 300 px code.
        if (qrCodeUrl.length > 0 && qrCodeEnabled) {
            height += 20
            height += 300 + 10 + 10 + 2
        }
        
        // A flat margin added after all the content terms. The final crop measures from the real
        // y, so this margin only enlarges the canvas used while drawing.
        height += 50 // Bottom padding (extra space to ensure complete printing)
        
        
        // Create bitmap
        val bitmap = Bitmap.createBitmap(printerWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        
        // Paint for header text (bold)
        val paintHeader = Paint().apply {
            // Anti-aliasing is off for every paint on this receipt, so text and lines are drawn in
            // solid black without grey edge pixels. paintSmall and paintLineItem are configured
            // identically: the instructions block and the total row use paintLineItem, and all
            // other small text uses paintSmall.
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = false
        }
        
        
        // Paint for small text (bold setting respected)
        val paintSmall = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context, false) // Respect bold setting (default: Bold)
            isAntiAlias = false
        }
        
        // Paint for line items - bold configurable from settings (default: bold)
        val paintLineItem = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context, false) // Respect bold setting (default: Bold)
            isAntiAlias = false
        }

        val paintLine = Paint().apply {
            color = Color.BLACK
            // A 3 px stroke is used for every full-width rule on this receipt and is passed to the
            // layout helper for its dividers and dotted lines.
            strokeWidth = 3f
            isAntiAlias = false
        }
        
        // The alignment setting is applied only to the order id line. Every other line on this
        // receipt is either centred explicitly or drawn at a fixed left offset.
        val alignment = PrinterSettingsStore.getAlignment(context)
        
        // Header
        var y = ReceiptLayoutHelper.drawReceiptHeader(context, canvas, 0f, printerWidth, paintSmall, paintHeader, lineHeight)
        
        // Print printer_logo if available, scaled to the printer width
        var logoHeight = 0
        // The logo is drawn below the header block that drawReceiptHeader returned. The height
        // pass counted it at the same scale, so the space matches as long as the download here
        // succeeded earlier.
        if (printerLogo.length > 0) {
            try {
                if (logoBitmap != null) {
                    // Draw logo below the header
                    val maxLogoWidth = printerWidth
                    val scale = maxLogoWidth.toFloat() / logoBitmap.width
                    val scaledHeight = (logoBitmap.height * scale).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, maxLogoWidth, scaledHeight, true)
                    logoHeight = scaledHeight + 10
                    canvas.drawBitmap(scaledLogo, 0f, y, null)
                    y += logoHeight
                    // createScaledBitmap can return the source bitmap itself when no scaling is
                    // needed. This identity check avoids recycling that object twice before the
                    // logoBitmap.recycle call below.
                    if (scaledLogo != logoBitmap) {
                        scaledLogo.recycle()
                    }
                    // The downloaded logo is released here once it has been drawn; the height pass
                    // above only read its dimensions.
                    logoBitmap.recycle()
                }
            } catch (e: Exception) {
                // If drawing fails, y stays where it was, so the rest of the receipt moves up into
                // the space reserved for the logo.
                e.printStackTrace()
                // Continue without logo if there's an error
            }
        }
        
        // drawSectionDivider returns the y just after its divider. Adding headerTextSize turns
        // that into the baseline for the order id, which is drawn with the header paint and
        // followed by another headerTextSize step.
        y = ReceiptLayoutHelper.drawSectionDivider(canvas, y, printerWidth, paintLine, gapBetweenText) + headerTextSize
        
        // Order ID
        val orderId = orderData.optString("orderid", "")
        val orderIdLabel = LanguageHelper.getString(context, "order_id", "Order ID")
        val orderIdText = "$orderIdLabel: $orderId"
        // The order id is placed through the alignment setting. A very long id is not wrapped, so
        // it can run past the canvas edge.
        canvas.drawText(orderIdText, alignX(printerWidth, alignment, orderIdText, paintHeader), y, paintHeader)
        y += headerTextSize
        
        // Horizontal line
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        
        // Center aligned text - Customer Info (small)
        val customerName = orderData.optString("customername", "")
        val customerPhone = orderData.optString("customercellphone", "")
        val customerEmail = orderData.optString("customeremail", "")
        
        // Each wrapped line puts its baseline textSize below the current y, then moves y so the
        // next line starts lineHeight + gapBetweenText lower. With textSize 24, lineHeight 40 and
        // gap 5, the baseline sits 24 px down and the next line starts 45 px down. Name, phone,
        // email and address all follow this pattern.
        if (customerName.length > 0) {
            val lines = breakTextIntoLines(customerName, paintSmall, printerWidth)
            for (line in lines) {
                y += paintSmall.textSize
                val textWidth = paintSmall.measureText(line)
                // Always center-aligned
                val x = (printerWidth - textWidth) / 2
                canvas.drawText(line, x, y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }

        if (customerPhone.length > 0) {
            val lines = breakTextIntoLines(customerPhone, paintSmall, printerWidth)
            for (line in lines) {
                y += paintSmall.textSize
                val textWidth = paintSmall.measureText(line)
                val x = (printerWidth - textWidth) / 2
                canvas.drawText(line, x, y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }

        if (customerEmail.length > 0) {
            val lines = breakTextIntoLines(customerEmail, paintSmall, printerWidth)
            for (line in lines) {
                y += paintSmall.textSize
                val textWidth = paintSmall.measureText(line)
                val x = (printerWidth - textWidth) / 2
                canvas.drawText(line, x, y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }

        // Delivery area, city, and zip - gathered before printing
        val addresses = mutableListOf<String>()
        
        // Only non-empty parts are collected, so a missing city gives "area, zip" without an empty
        // slot between the commas. Wrapping happens after joining, so a line break can fall inside
        // any of the parts.
        val deliveryArea = orderData.optString("deliveryarea", "")
        if (deliveryArea.length > 0) {
            addresses.add(deliveryArea)
        }
        
        val deliveryCity = orderData.optString("deliverycity", "")
        if (deliveryCity.length > 0) {
            addresses.add(deliveryCity)
        }
        
        val deliveryZip = orderData.optString("deliveryzip", "")
        if (deliveryZip.length > 0) {
            addresses.add(deliveryZip)
        }
        
        // Print all addresses joined by commas
        if (addresses.isNotEmpty()) {
            val addressText = addresses.joinToString(", ")
            val lines = breakTextIntoLines(addressText, paintSmall, printerWidth)
            for (line in lines) {
                y += paintSmall.textSize
                val textWidth = paintSmall.measureText(line)
                val x = (printerWidth - textWidth) / 2
                canvas.drawText(line, x, y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }
        // One gap of space, then a full-width rule closing the customer block. The rule is drawn
        // even when no customer or address lines were printed.
        y += gapBetweenText
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        
        // Center aligned H1 text (bigger)
        val paintH1 = Paint().apply {
            color = Color.BLACK
            // The H1 size follows the body text size setting, not the header size: a text size of
            // 24 gives 28. Both the delivery/payment line and the status/time line use it.
            this.textSize = textSize + 4f // Even bigger for H1
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = false
        }
        
        val deliveryType = orderData.optString("deliverytype", "")
        val paymentType = orderData.optString("payment_type", "")
        
        // Both raw values go through the translation helpers before being joined with " - ". The
        // combined line is wrapped with the larger H1 paint, so fewer characters fit per line than
        // with small text.
        val deliveryTypeText = ReceiptTextHelper.translateDeliveryType(context, deliveryType)
        val paymentTypeText = ReceiptTextHelper.translatePaymentType(context, paymentType)
        val deliveryInfo = "$deliveryTypeText - $paymentTypeText"
        
        val deliveryLines = breakTextIntoLines(deliveryInfo, paintH1, printerWidth)
        for (line in deliveryLines) {
            y += paintH1.textSize
            val textWidth = paintH1.measureText(line)
            val x = (printerWidth - textWidth) / 2
            canvas.drawText(line, x, y, paintH1)
            y += (lineHeight - paintH1.textSize + gapBetweenText)
        }
        
        // A missing delivery_note_status is passed to formatStatusLabel as 0. The status and time
        // line is drawn even when deliverytime is empty.
        val deliveryNoteStatus = orderData.optInt("delivery_note_status", 0)
        val statusText = ReceiptTextHelper.formatStatusLabel(context, deliveryNoteStatus)
        
        val deliveryTime = orderData.optString("deliverytime", "")
        
        val deliveryTimeInfo = "$statusText - $deliveryTime"
        val deliveryTimeLines = breakTextIntoLines(deliveryTimeInfo, paintH1, printerWidth)
        for (line in deliveryTimeLines) {
            y += paintH1.textSize
            val textWidth = paintH1.measureText(line)
            val x = (printerWidth - textWidth) / 2
            canvas.drawText(line, x, y, paintH1)
            y += (lineHeight - paintH1.textSize + gapBetweenText)
        }
        
        val deliveryDate = orderData.optString("deliverydate", "")
        if (deliveryDate.length > 0) {
            // The date is reordered from yyyy-MM-dd to dd-MM-yyyy. Text that does not parse is
            // printed exactly as received.
            val dateFormatted = formatDate(deliveryDate, "yyyy-MM-dd", "dd-MM-yyyy")
            val lines = breakTextIntoLines(dateFormatted, paintSmall, printerWidth)
            for (line in lines) {
                y += paintSmall.textSize
                val textWidth = paintSmall.measureText(line)
                val x = (printerWidth - textWidth) / 2
                canvas.drawText(line, x, y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }
        
        val orderDate = orderData.optString("orderdate", "")

        if (orderDate.length > 0) {
            // This divider is drawn only when orderdate is present, so without an order date the
            // delivery block runs straight into the rule below.
            y = ReceiptLayoutHelper.drawSectionDivider(canvas, y, printerWidth, paintLine, gapBetweenText)
            // Produces "HH:mm | dd-MM-yyyy" from a yyyy-MM-dd HH:mm:ss value, or the raw text if
            // it does not parse. The localized "Order Place" label is put in front of it.
            val formattedOrderDate = formatOrderDateTime(orderDate)
            val orderPlaceLabel = LanguageHelper.getString(context, "order_place", "Order Place")
            val orderDateText = "$orderPlaceLabel $formattedOrderDate"
            val lines = breakTextIntoLines(orderDateText, paintSmall, printerWidth)
            for (line in lines) {
                y += paintSmall.textSize
                val textWidth = paintSmall.measureText(line)
                val x = (printerWidth - textWidth) / 2
                canvas.drawText(line, x, y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }

        y += gapBetweenText
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        
        // Order instructions - "instructions" field first, then "orderinstruction", then "order_instruction"
        if (orderInstructions.length > 0) {
            // The instructions are left-aligned at x = 0 and wrapped to the full width with
            // paintLineItem, unlike the centred customer lines above. A closing rule follows them.
            y = ReceiptLayoutHelper.drawSectionDivider(canvas, y, printerWidth, paintLine, gapBetweenText)
            val instructionsLabel = LanguageHelper.getString(context, "instructions", "Instructions")
            val instructionText = "$instructionsLabel: $orderInstructions"
            
            val lines = breakTextIntoLines(instructionText, paintLineItem, printerWidth)
            for (line in lines) {
                y += paintLineItem.textSize
                canvas.drawText(line, 0f, y, paintLineItem)
                y += (lineHeight - paintLineItem.textSize + gapBetweenText)
            }
            
            // Draw line after instructions
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        }
        
        // Order items (Small font)
        if (orderData.has("cart")) {
            // The cart is read with getJSONArray, so a cart key holding something other than an
            // array throws. That aborts the bitmap and ends in the print error toast of
            // printOrder.
            y = ReceiptLayoutHelper.drawSectionDivider(canvas, y, printerWidth, paintLine, gapBetweenText)
            val cartArray = orderData.getJSONArray("cart")
            for (i in 0 until cartArray.length()) {
                val item = cartArray.getJSONObject(i)
                // Each item field has a default: a missing quantity prints as 1 and a missing
                // total_price is formatted from "0.00".
                val quantity = item.optInt("quantity", 1)
                val menuCode = item.optString("menucode", "")
                val menuName = item.optString("menuname", "")
                val totalPrice = item.optString("total_price", "0.00")
                
                // Get combo name to determine if this is a combo meal
                val hasCombo = item.has("addons") && run {
                    // hasCombo is true when any addon has a non-blank combo_name; combo_menu_name
                    // is used only when combo_name is missing entirely. The run block stops at the
                    // first such addon. An item without an addons key is never a combo.
                    val addons = item.getJSONArray("addons")
                    var hasComboName = false
                    for (j in 0 until addons.length()) {
                        val addon = addons.getJSONObject(j)
                        val comboName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                        if (comboName.trim().isNotEmpty()) {
                            hasComboName = true
                            break
                        }
                    }
                    hasComboName
                }
                
                // Check for size information from main item
                // Try multiple possible field names: size_name/sizename, size_value/sizevalue/spicy
                var sizeName = item.optString("size_name", item.optString("sizename", ""))
                // Each lookup falls to the next key only when the earlier key is missing, not when
                // it is present but empty. spicy is the last fallback for the size value.
                var sizeValue = item.optString("size_value", item.optString("sizevalue", item.optString("spicy", "")))
                
                // If main item doesn't have size info and it's not a combo meal, 
                // check the addons for size information (size might be in addon)
                if (sizeName.isEmpty() && sizeValue.isEmpty() && !hasCombo && item.has("addons")) {
                    // Only non-combo items with no size of their own search the addons here. The
                    // first addon without a combo name that yields a size_name or size_value ends
                    // the search, and a value already found is never overwritten.
                    val addons = item.getJSONArray("addons")
                    for (j in 0 until addons.length()) {
                        val addon = addons.getJSONObject(j)
                        val comboName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                        // If this addon doesn't have a combo_name, it might be the size indicator
                        if (comboName.trim().isEmpty()) {
                            // Check if this addon has size information
                            if (addon.has("size_name") && sizeName.isEmpty()) {
                                sizeName = addon.optString("size_name", "")
                            }
                            if (addon.has("size_value") && sizeValue.isEmpty()) {
                                sizeValue = addon.optString("size_value", "")
                            }
                            // If we found size info, we can break
                            if (sizeName.isNotEmpty() || sizeValue.isNotEmpty()) {
                                break
                            }
                        }
                    }
                }

                // For example, quantity 2, menucode 12, name Pizza and size Large give "2 x (#12)
                // Pizza (Large)". Combo items skip the size suffix on this line because each combo
                // addon prints its own size.
                var itemText = "$quantity x "
                if (menuCode.length > 0) {
                    itemText += "(#$menuCode) "
                }
                itemText += menuName
                // Only append size for non-combo items
                if (!hasCombo) {
                    itemText += formatSizeSuffix(sizeName, sizeValue)
                }
                val priceText = CurrencyHelper.formatCurrency(context, totalPrice)
                
                // Calculate price width to ensure it's always visible
                val priceWidth = paintSmall.measureText(priceText)
                val minGap = 10f // Minimum gap between item text and price
                // This reserves the right edge for the price. On a 576 px printer with an 80 px
                // price, item text wraps within 486 px and the price starts at 496, so it ends
                // flush with the right edge.
                val maxItemWidth = printerWidth - priceWidth - minGap
                
                // Item name and price on same line with word wrapping
                val lines = breakTextIntoLines(itemText, paintSmall, maxItemWidth.toInt())
                // Only the first wrapped line carries the price. Continuation lines are wrapped to
                // the same narrowed width, so they never run under the price column.
                for (idx in lines.indices) {
                    val line = lines[idx]
                    y += paintSmall.textSize
                    canvas.drawText(line, 0f, y, paintSmall)
                    // Draw price at right side on the first line
                    if (idx == 0) {
                        canvas.drawText(priceText, maxItemWidth + minGap, y, paintSmall)
                    }
                    y += (lineHeight - paintSmall.textSize + gapBetweenText)
                }

                // Combo lines are indented 30 px and wrapped to the width minus 30; toppings are
                // indented 50 px and wrapped to the width minus 50. Combo names take the same
                // combo_name and combo_menu_name fallback as hasCombo and are printed trimmed.
                if (item.has("addons")) {
                    val addonsArray = item.getJSONArray("addons")
                    for (j in 0 until addonsArray.length()) {
                        val addon = addonsArray.getJSONObject(j)
                        val comboName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                        val comboNameTrimmed = comboName.trim()
                        val comboMenuCode = addon.optString("combo_menu_code", "")
                        if (comboNameTrimmed.length > 0) {
                            var comboMenuText = ""
                            if (comboMenuCode.length > 0) {
                                comboMenuText += "(#$comboMenuCode) "
                            }
                            val addonSizeName = addon.optString("size_name", addon.optString("sizename", ""))
                            val addonSizeValue = addon.optString("size_value", addon.optString("sizevalue", ""))
                            comboMenuText += comboNameTrimmed
                            comboMenuText += formatSizeSuffix(addonSizeName, addonSizeValue)
                            val lines = breakTextIntoLines(comboMenuText, paintSmall, printerWidth - 30)
                            for (line in lines) {
                                y += paintSmall.textSize
                                canvas.drawText(line, 30f, y, paintSmall)
                                y += (lineHeight - paintSmall.textSize + gapBetweenText)
                            }
                        }
                        if (addon.has("topping")) {
                            val toppingArray = addon.getJSONArray("topping")
                            for (k in 0 until toppingArray.length()) {
                                val topping = toppingArray.getJSONObject(k)
                                val toppingName = topping.optString("toppingname", "")
                                val toppingPrice = topping.optString("toppingprice", "0.00")
                                
                                // A topping without a name is skipped entirely, even if it has a
                                // price. Named toppings print as "+Name (amount)", with the amount
                                // formatted by formatAmountOnly.
                                if (toppingName.length > 0) {
                                    val toppingText = "+$toppingName (${CurrencyHelper.formatAmountOnly(context, toppingPrice)})"
                                    val lines = breakTextIntoLines(toppingText, paintSmall, printerWidth - 50)
                                    for (line in lines) {
                                        y += paintSmall.textSize
                                        canvas.drawText(line, 50f, y, paintSmall)
                                        y += (lineHeight - paintSmall.textSize + gapBetweenText)
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Special instruction
                val specialInstruction = item.optString("specialinstruction", "")
                // The special instruction is left-aligned with a two-space prefix before the
                // translated label, and wraps to the full printer width, so continuation lines
                // start at x = 0 without the indent.
                if (specialInstruction.length > 0) {
                    val instructionsLabel = LanguageHelper.getString(context, "instructions", "Instructions")
                    val instructionPrefix = "  $instructionsLabel: "
                    val instructionText = "$instructionPrefix$specialInstruction"
                    val lines = breakTextIntoLines(instructionText, paintSmall, printerWidth)
                    for (line in lines) {
                        y += paintSmall.textSize
                        canvas.drawText(line, 0f, y, paintSmall)
                        y += (lineHeight - paintSmall.textSize + gapBetweenText)
                    }
                }
                
                // A dotted separator is drawn after every item, the last one included, before the
                // payment summary starts.
                y += gapBetweenText
                ReceiptLayoutHelper.drawDottedLine(canvas, y, printerWidth, paintLine)
            }
        }

        // This step puts the subtotal baseline one gap plus one text height below the last dotted
        // line. The subtotal row is always printed, using "0.00" when ordersubtotal is missing.
        y += gapBetweenText + paintSmall.textSize
        // Payment summary (Small font)
        val subtotal = orderData.optString("ordersubtotal", "0.00")
        canvas.drawText("${LanguageHelper.getString(context, "order_subtotal", "Order Subtotal")}:", 0f, y, paintSmall)
        val subtotalText = CurrencyHelper.formatCurrency(context, subtotal)
        canvas.drawText(subtotalText, printerWidth - paintSmall.measureText(subtotalText), y, paintSmall)
        y += (lineHeight - paintSmall.textSize + gapBetweenText)
        val totalDiscount = orderData.optString("total_discount", "0.00")
        // The row is hidden for the literal "0.00", for an empty string, and for anything that
        // parses to zero such as "0". Text that is not a number passes both checks and is printed
        // as given to formatCurrency.
        if (totalDiscount != "0.00") {
            if (totalDiscount.length > 0 && totalDiscount.toDoubleOrNull() != 0.0) {
                y += paintSmall.textSize
                canvas.drawText("${LanguageHelper.getString(context, "discount", "Discount")}:", 0f, y, paintSmall)
                val discountText = CurrencyHelper.formatCurrency(context, totalDiscount)
                canvas.drawText(discountText, printerWidth - paintSmall.measureText(discountText), y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }
        // The coupon amount row is nested under the coupon code, so an amount without a code is
        // never printed.
        val couponCode = orderData.optString("coupon_code", "")
        if (couponCode.length > 0) {
            y += paintSmall.textSize
            canvas.drawText("${LanguageHelper.getString(context, "coupon_code", "Coupon Code")}:", 0f, y, paintSmall)
            canvas.drawText(couponCode, printerWidth - paintSmall.measureText(couponCode), y, paintSmall)
            y += (lineHeight - paintSmall.textSize + gapBetweenText)

            val couponAmount = orderData.optString("coupon_amt", "0.00")
            if (couponAmount != "0.00") {
                if (couponAmount.length > 0 && couponAmount.toDoubleOrNull() != 0.0) {
                    y += paintSmall.textSize
                    canvas.drawText("${LanguageHelper.getString(context, "coupon_amount", "Coupon Amount")}:", 0f, y, paintSmall)
                    val couponAmountText = CurrencyHelper.formatCurrency(context, couponAmount)
                    canvas.drawText(couponAmountText, printerWidth - paintSmall.measureText(couponAmountText), y, paintSmall)
                    y += (lineHeight - paintSmall.textSize + gapBetweenText)
                }
            }
        }
        val deliveryCharged = orderData.optString("delivery_charged", "0.00")
        if (deliveryCharged != "0.00") {
            if (deliveryCharged.length > 0 && deliveryCharged.toDoubleOrNull() != 0.0) {
                y += paintSmall.textSize
                canvas.drawText("${LanguageHelper.getString(context, "delivery_charge", "Delivery Charge")}:", 0f, y, paintSmall)
                val deliveryText = CurrencyHelper.formatCurrency(context, deliveryCharged)
                canvas.drawText(deliveryText, printerWidth - paintSmall.measureText(deliveryText), y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }
        val extraCost = orderData.optString("extra_cost", "0.00")
        if (extraCost != "0.00") {
            if (extraCost.length > 0 && extraCost.toDoubleOrNull() != 0.0) {
                y += paintSmall.textSize
                canvas.drawText("${LanguageHelper.getString(context, "extra_cost", "Extra Cost")}:", 0f, y, paintSmall)
                val extraText = CurrencyHelper.formatCurrency(context, extraCost)
                canvas.drawText(extraText, printerWidth - paintSmall.measureText(extraText), y, paintSmall)
                y += (lineHeight - paintSmall.textSize + gapBetweenText)
            }
        }
        
        // Order Tip (if present)
        val orderTipRaw = orderData.optDouble("order_tip", 0.0)
        // The tip is read as a number rather than a string, so only values above zero print. Its
        // Double is converted back to text for formatCurrency: 2.5 becomes "2.5".
        if (orderTipRaw > 0.0) {
            y += paintSmall.textSize
            val tipLabel = LanguageHelper.getString(context, "order_tip", "")
            canvas.drawText("$tipLabel:", 0f, y, paintSmall)
            val tipText = CurrencyHelper.formatCurrency(context, orderTipRaw.toString())
            canvas.drawText(tipText, printerWidth - paintSmall.measureText(tipText), y, paintSmall)
            y += (lineHeight - paintSmall.textSize + gapBetweenText)
        }
        
        // One gap, then a full rule separating the adjustments from the total line.
        y += gapBetweenText
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        // Totals
        
        y += paintLineItem.textSize
        // The total row is always printed, using "0.00" when ordertotalprice is missing.
        val total = orderData.optString("ordertotalprice", "0.00")
        canvas.drawText("${LanguageHelper.getString(context, "total_price", "Total Price")}:", 0f, y, paintLineItem)
        val totalText = CurrencyHelper.formatCurrency(context, total)
        canvas.drawText(totalText, printerWidth - paintLineItem.measureText(totalText), y, paintLineItem)
        y += (lineHeight - paintLineItem.textSize + gapBetweenText)

        
        // QR Code
        if (qrCodeUrl.length > 0 && qrCodeEnabled) {
            // The QR code is centred and drawn at the size requested from generateQRCode. If
            // generation fails, only the QR image is skipped; the spacing and closing rule are
            // still drawn.
            y += 20
            try {
                val qrBitmap = generateQRCode(qrCodeUrl, 300)
                if (qrBitmap != null) {
                    val qrX = (printerWidth - qrBitmap.width) / 2f
                    canvas.drawBitmap(qrBitmap, qrX, y, null)
                    y += qrBitmap.height + 10
                    qrBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 2
        }

        // The tax breakdown, the optional TSE footer and the shop footer are drawn by the layout
        // helpers, and each returns the y where the next block starts.
        y = ReceiptTaxHelper.drawTaxBreakdown(context, canvas, y, orderData, printerWidth, paintSmall, lineHeight, gapBetweenText)
        if (tseContent.isNotEmpty()) {
            y = ReceiptLayoutHelper.drawTseFooter(canvas, y, tseContent, printerWidth, paintSmall, lineHeight, gapBetweenText)
        }

        // Receipt footer
        y = ReceiptLayoutHelper.drawReceiptFooter(context, canvas, y, printerWidth, paintSmall, lineHeight)
        // Add extra bottom padding to ensure the last line is fully printed
        val bottomPadding = 105.0f
        // The bitmap is cut to the real content height plus 105 px of trailing margin.
        // createBitmap with a sub-rectangle returns a new bitmap, so the oversized original is
        // recycled.
        val trimmedHeight = (y + bottomPadding).toInt()
        // When the drawn content reaches or passes the estimated height, the canvas is returned as
        // is rather than cropped.
        val finalBitmap = if (trimmedHeight < bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, trimmedHeight)
        } else {
            bitmap
        }
        if (finalBitmap != bitmap) {
            bitmap.recycle()
        }
        
        return finalBitmap
    }
    
    /**
     * This thin wrapper passes the parameters on to ReceiptLayoutHelper.getAlignedX in its
     * parameter order.
     */
    private fun alignX(printerWidth: Int, alignment: String, text: String, paint: Paint): Float {
        return ReceiptLayoutHelper.getAlignedX(text, paint, printerWidth, alignment)
    }

    /**
     * Treats a lone "." and the text "null" in any letter case as no size; anything else is
     * returned trimmed.
     */
    private fun normalizeSizeName(raw: String): String {
        val s = raw.trim()
        if (s == "." || s.equals("null", ignoreCase = true)) return ""
        return s
    }

    /**
     * For example, ("Large", " ") gives " (Large)", ("null", "2") gives " (2)", and two empty
     * inputs give "", so nothing is appended.
     */
    private fun formatSizeSuffix(rawName: String, rawValue: String): String {
        val name = normalizeSizeName(rawName)
        val value = rawValue.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } ?: ""
        val parts = listOf(name, value).filter { it.isNotEmpty() }
        return if (parts.isEmpty()) "" else " (" + parts.joinToString(" ") + ")"
    }
    
    /**
     * Builds a new bitmap and leaves the input untouched; the caller recycles each one separately.
     */
    private fun convertToGrayscale(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val gs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val c = pixels[i]
            // Standard luma weights: pure red (255, 0, 0) gives 76, which the step below boosts to
            // 34; pure blue gives 29, boosted to 13.
            val g = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)).toInt()
            // Levels below the cutoff are scaled to 45%, which pushes mid greys well under the
            // print threshold; levels at or above the cutoff become pure white. The alpha channel
            // is dropped because Color.rgb writes full opacity.
            val boosted = if (g < THERMAL_WHITE_CUTOFF) {
                (g * 0.45).toInt().coerceIn(0, 255)
            } else {
                255
            }
            pixels[i] = Color.rgb(boosted, boosted, boosted)
        }
        gs.setPixels(pixels, 0, width, 0, 0, width, height)
        return gs
    }

    /**
     * Sends one reset command, then the image as a series of raster commands, each covering at
     * most MAX_CHUNK_HEIGHT rows and carrying its own header. Each chunk is cut out, converted to
     * bits and recycled before the next, so only one chunk's pixel array is held at a time. The
     * stream is flushed after every chunk, and the feed and cut are left to the caller.
     */
    private fun sendBitmapToPrinter(outputStream: OutputStream, bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        outputStream.write(byteArrayOf(ESC, 0x40)) // ESC @: initialise the printer
        // Rows are packed eight pixels to a byte, rounding up. A 576 px wide image needs 72 bytes
        // per row; so does a 570 px image, whose last six bits per row stay zero and print blank.
        val widthBytes = (width + 7) / 8
        var y = 0
        while (y < height) {
            // The last chunk takes whatever rows remain, so a height of 600 is sent as chunks of
            // 255, 255 and 90 rows.
            val chunkHeight = min(MAX_CHUNK_HEIGHT, height - y)
            val chunk = Bitmap.createBitmap(bitmap, 0, y, width, chunkHeight)
            val data = bitmapTo1BitData(chunk)
            chunk.recycle()
            // GS v 0: raster bit image, normal density, then width in bytes and height in dots (xL xH yL yH)
            outputStream.write(
                byteArrayOf(
                    GS, 0x76, 0x30, 0x00,
                    (widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte(),
                    (chunkHeight and 0xFF).toByte(), (chunkHeight shr 8).toByte()
                )
            )
            // The data length always equals widthBytes × chunkHeight, matching the dimensions just
            // declared in the header.
            outputStream.write(data)
            outputStream.flush()
            y += chunkHeight
        }
    }

    /**
     * Converts a bitmap into packed raster rows with one bit per pixel, where a set bit prints a
     * dot. The array starts all zero, so only dark pixels need writing.
     */
    private fun bitmapTo1BitData(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val widthBytes = (width + 7) / 8
        val bytes = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                // Only the red channel is read. In this file, sendBitmapToPrinter is only given
                // output from convertToGrayscale, where red, green and blue are equal.
                val lum = Color.red(pixel)
                // Dark → black dot.
                if (lum < THERMAL_PRINT_THRESHOLD) {
                    // Bits run from the most significant bit at the left. For example, x = 10
                    // falls in byte 1 of its row, at bit 5 (mask 0x20), and rows are widthBytes
                    // apart.
                    val byteIndex = y * widthBytes + (x / 8)
                    val bitIndex = 7 - (x % 8)
                    bytes[byteIndex] = (bytes[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                }
            }
        }
        return bytes
    }
    
    /**
     * Returns the input unchanged when parsing fails or yields null, so callers can always print
     * the result. SimpleDateFormat.parse reads from the start and may ignore trailing text, so a
     * value with a time after the date still converts to its date part. Both formats use the
     * device default locale.
     */
    private fun formatDate(dateString: String, inputFormat: String, outputFormat: String): String {
        return try {
            val inputSdf = SimpleDateFormat(inputFormat, Locale.getDefault())
            val outputSdf = SimpleDateFormat(outputFormat, Locale.getDefault())
            val date = inputSdf.parse(dateString)
            outputSdf.format(date ?: return dateString)
        } catch (e: Exception) {
            dateString
        }
    }
    
    /**
     * Parses a full date-time and returns "HH:mm | dd-MM-yyyy", putting the time first. Any parse
     * failure returns the input unchanged.
     */
    private fun formatOrderDateTime(dateTimeString: String): String {
        return try {
            val inputSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = inputSdf.parse(dateTimeString)
            if (date != null) {
                val timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                val dateSdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                val timeStr = timeSdf.format(date)
                val dateStr = dateSdf.format(date)
                "$timeStr | $dateStr"
            } else {
                dateTimeString
            }
        } catch (e: Exception) {
            dateTimeString
        }
    }
    
    /**
     * Wraps greedily on single spaces: each word joins the current line while the measured width
     * fits maxWidth, and a word that does not fit starts a new line. A word wider than maxWidth by
     * itself is split by breakLongWord into full lines, and the following word always starts a
     * fresh line. Empty text gives an empty list, so callers draw nothing and do not move y.
     */
    private fun breakTextIntoLines(text: String, paint: Paint, maxWidth: Int): List<String> {
        val lines = mutableListOf<String>()
        // Consecutive spaces produce empty words. These are appended with their separator when
        // they fit, so runs of spaces inside a line are kept.
        val words = text.split(" ")
        var currentLine = StringBuilder()
        
        for (word in words) {
            val testLine = if (currentLine.isEmpty()) {
                word
            } else {
                currentLine.toString() + " " + word
            }
            
            val testWidth = paint.measureText(testLine)
            if (testWidth <= maxWidth) {
                if (currentLine.isNotEmpty()) {
                    currentLine.append(" ")
                }
                currentLine.append(word)
            } else {
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine.toString())
                    currentLine = StringBuilder()
                }
                
                // If single word is too long, break it
                if (paint.measureText(word) > maxWidth) {
                    // The pending line has already been flushed, so the chunks become lines of
                    // their own and currentLine stays empty afterwards.
                    val chunks = breakLongWord(word, paint, maxWidth)
                    lines.addAll(chunks)
                } else {
                    currentLine.append(word)
                }
            }
        }
        
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
        }
        
        return lines
    }
    
    /**
     * Takes the longest prefix of the rest of the word that fits, shortening one character at a
     * time from the full remainder. If not even one character fits, one is taken anyway, so every
     * loop pass consumes at least one character and the loop ends. With a negative maxWidth, as
     * when a very wide price leaves no room on an item line, every chunk is a single character.
     */
    private fun breakLongWord(word: String, paint: Paint, maxWidth: Int): List<String> {
        val chunks = mutableListOf<String>()
        var remaining = word
        
        while (remaining.isNotEmpty()) {
            var i = remaining.length
            while (i > 0 && paint.measureText(remaining.substring(0, i)) > maxWidth) {
                i--
            }
            
            if (i == 0) {
                i = 1
            }
            
            chunks.add(remaining.substring(0, i))
            remaining = remaining.substring(i)
        }
        
        return chunks
    }
    
    /**
     * Any malformed URL, HTTP error status (getInputStream throws for those), timeout of more than
     * 10 s on connect or read, or undecodable body gives null. The connection is disconnected in
     * every case. The call blocks the thread it runs on.
     */
    private fun loadImageFromUrl(imageUrl: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(imageUrl)
            connection = url.openConnection() as HttpURLConnection
            
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doInput = true
            connection.connect()
            
            // The use block closes the stream after decoding. decodeStream returns null for data
            // it cannot decode, and that null is returned unchanged.
            connection.inputStream.use { inputStream -> BitmapFactory.decodeStream(inputStream) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            connection?.disconnect()
        }
    }
    
    /**
     * Returns null for an empty URL or when encoding fails. The QR code is encoded as UTF-8 with a
     * one-module quiet zone, and the matrix is at least size × size. Pixels are set one by one
     * into an ARGB bitmap, black for set modules and white elsewhere.
     */
    private fun generateQRCode(url: String, size: Int): Bitmap? {
        return try {
            if (url.isEmpty()) return null
            val writer = MultiFormatWriter()
            val hints = hashMapOf<EncodeHintType, Any>()
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hints[EncodeHintType.MARGIN] = 1
            
            // MultiFormatWriter sizes the matrix to the requested size, so the bitmap comes out at
            // the requested size or larger, never at the raw module count.
            val bitMatrix: BitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Print a sales report via Bluetooth thermal printer
     * @param context Application context
     * @param reportData JSONObject containing the sales report data
     */
    fun printSalesReport(context: Context, reportData: JSONObject) {
        // Follows the same connection steps as printOrder, with these differences: one copy, no
        // pause after the cut, no print-status cleanup, and failures are only toasted with the
        // translated "Print failed" prefix and not passed to PrinterLogHelper.
        Thread {
            try {
                val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val adapter = getBluetoothAdapter(context)
                if (adapter == null || !adapter.isEnabled) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val device: BluetoothDevice = try {
                    adapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    val uuid = UUID.fromString(SPP_UUID)
                    device.createRfcommSocketToServiceRecord(uuid)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                try {
                    try {
                        socket.connect()
                    } catch (e: SecurityException) {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                                Toast.LENGTH_LONG).show()
                        }
                        return@Thread
                    }
                
                    val outputStream = socket.outputStream
                
                    // Create sales report bitmap
                    val bitmap = createSalesReportBitmap(context, reportData)
                    // The source bitmap is released as soon as the grayscale copy exists, and the
                    // copy is released once all its chunks have been sent.
                    val grayscale = convertToGrayscale(bitmap)
                    // Clean up resources to prevent memory leaks
                    bitmap.recycle()
                    sendBitmapToPrinter(outputStream, grayscale)
                    grayscale.recycle()
                
                    // The feed, cut and flush run inside the try, so the finally closes the socket
                    // only after they have been written.
                    outputStream.write(FEED_PAPER)
                    outputStream.write(CUT_PAPER)
                    outputStream.flush()
                } finally {
                    socket.close()
                }
                
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "sales_report_printed", "Sales report printed successfully"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The message shows e.message directly, so an exception without a message prints
                // the prefix followed by "null".
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "${LanguageHelper.getString(context, "print_failed_colon", "Print failed")}: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
    
    /**
     * Create a bitmap representation of the sales report
     */
    private fun createSalesReportBitmap(context: Context, reportData: JSONObject): Bitmap {
        // Draws the sales report on a canvas of fixed height that does not depend on how many
        // payment methods or rows are present, then cuts it to y + 150. Each optional section is
        // drawn only when its key exists in reportData, and each row inside appears only when its
        // count or amount is non-zero. Unlike the order receipt, all paints here are anti-aliased
        // and row spacing uses the fixed LINE_HEIGHT.
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val printerWidth = getPrinterWidth(context)
        
        // Check for logo
        val printerLogo = reportData.optString("printer_logo", "")
        // A flat 210 px is reserved for a logo, whatever its real scaled height turns out to be.
        val logoHeight = if (printerLogo.length > 0) 210 else 0
        
        // Calculate required height (generous estimate)
        var height = 2460 // Base height for report
        height += headerTextSize.toInt() * 3 // Header section
        height += logoHeight // Logo if present
        height += 150 // Extra padding
        
        // Create bitmap
        val bitmap = Bitmap.createBitmap(printerWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        // Paint for headers (large, bold)
        val paintHeader = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, true) // Bold
            // Anti-aliasing is on for the report paints, so edge pixels are grey.
            // convertToGrayscale later turns any of them darker than 248 into dots.
            isAntiAlias = true
        }
        
        // Paint for normal text
        val paintNormal = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context, false)
            isAntiAlias = true
        }
        
        // Paint for line items - bold configurable from settings (default: bold)
        val paintLineItem = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context, false) // Respect bold setting (default: Bold)
            isAntiAlias = true
        }

        val paintLine = Paint().apply {
            color = Color.BLACK
            // A 2 px stroke is used for the section rules of the report.
            strokeWidth = 2f
        }
        
        var y = 0f
        
        // Print logo if available
        if (printerLogo.length > 0) {
            try {
                val logoBitmap = loadImageFromUrl(printerLogo)
                if (logoBitmap != null) {
                    val maxLogoWidth = printerWidth
                    val scale = maxLogoWidth.toFloat() / logoBitmap.width
                    val scaledHeight = (logoBitmap.height * scale).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, maxLogoWidth, scaledHeight, true)
                    canvas.drawBitmap(scaledLogo, 0f, y, null)
                    y += scaledHeight + 10
                    if (scaledLogo != logoBitmap) {
                        scaledLogo.recycle()
                    }
                    logoBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Date range
        val startDate = reportData.optString("start_date", "")
        val endDate = reportData.optString("end_date", "")
        val startDateFormatted = formatDate(startDate, "yyyy-MM-dd", "dd-MM-yyyy")
        val endDateFormatted = formatDate(endDate, "yyyy-MM-dd", "dd-MM-yyyy")
        val dateRange = startDateFormatted + " - " + endDateFormatted
        
        val paintDate = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize - 1f
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        
        // Each report row moves y by textSize + 1 to reach its baseline, then by LINE_HEIGHT -
        // textSize + 1, so rows sit LINE_HEIGHT + 2 = 42 px apart whatever the text size.
        y += paintDate.textSize + 1
        val dateRangeWidth = paintDate.measureText(dateRange)
        canvas.drawText(dateRange, (printerWidth - dateRangeWidth) / 2, y, paintDate)
        // Moves from the date line to the baseline of the report heading, one header text height
        // lower than a normal row step.
        y += (LINE_HEIGHT - textSize + 1) + headerTextSize
        
        // Main heading
        val heading = LanguageHelper.getString(context, "sales_report_heading", "Sales Report").uppercase(Locale.ROOT)
        // The heading is centred using its measured width; a translation wider than the printer is
        // not wrapped.
        val headingWidth = paintHeader.measureText(heading)
        canvas.drawText(heading, (printerWidth - headingWidth) / 2, y, paintHeader)
        y += headerTextSize + 1
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        y += 2
        
        // Order Type section
        if (reportData.has("delivery_type")) {
            // delivery_type must be a JSON object; getJSONObject throws for any other type, which
            // aborts the bitmap and ends in the failure toast of printSalesReport.
            val deliveryType = reportData.getJSONObject("delivery_type")
            y += paintNormal.textSize + 1
            val orderTypeHeading = LanguageHelper.getString(context, "order_type_full", LanguageHelper.getString(context, "order_type", "Order Type")).uppercase(Locale.ROOT)
            val orderTypeHeadingWidth = paintNormal.measureText(orderTypeHeading)
            canvas.drawText(orderTypeHeading, (printerWidth - orderTypeHeadingWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
            
            // Delivery
            if (deliveryType.has("delivery")) {
                val delivery = deliveryType.getJSONObject("delivery")
                val deliveryCount = delivery.optInt("count", 0)
                val deliveryAmount = delivery.optString("amount", "0.00")
                val deliveryAmountText = CurrencyHelper.formatCurrency(context, deliveryAmount)
                // The amount is formatted before the count check, but the row is drawn only for a
                // positive count, so an amount with a zero count is not shown.
                if (deliveryCount > 0) {
                    val deliveryLabel = LanguageHelper.getString(context, "delivery", "DELIVERY")
                    y += paintNormal.textSize + 1
                    canvas.drawText("$deliveryLabel $deliveryCount", 0f, y, paintNormal)
                    canvas.drawText(deliveryAmountText, printerWidth - paintNormal.measureText(deliveryAmountText), y, paintNormal)
                    y += (LINE_HEIGHT - textSize + 1)
                }
            }
            
            // Pickup
            if (deliveryType.has("pickup")) {
                val pickup = deliveryType.getJSONObject("pickup")
                val pickupCount = pickup.optInt("count", 0)
                val pickupAmount = pickup.optString("amount", "0.00")
                val pickupAmountText = CurrencyHelper.formatCurrency(context, pickupAmount)
                if (pickupCount > 0) {
                    val pickupLabel = LanguageHelper.getString(context, "pickup", "PICKUP")
                    y += paintNormal.textSize + 1
                    canvas.drawText("$pickupLabel $pickupCount", 0f, y, paintNormal)
                    canvas.drawText(pickupAmountText, printerWidth - paintNormal.measureText(pickupAmountText), y, paintNormal)
                    y += (LINE_HEIGHT - textSize + 1)
                }
            }
            
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 3
        }
        
        // Payment Mode section
        if (reportData.has("payment_methods")) {
            val paymentMethods = reportData.getJSONObject("payment_methods")
            y += paintNormal.textSize + 1
            val paymentModeHeading = LanguageHelper.getString(context, "payment_mode", "Payment mode").uppercase(Locale.ROOT)
            val paymentModeHeadingWidth = paintNormal.measureText(paymentModeHeading)
            canvas.drawText(paymentModeHeading, (printerWidth - paymentModeHeadingWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
            
            // Each key of payment_methods becomes one row, in the order the JSONObject iterator
            // returns them, and each value must itself be an object with count and amount.
            val paymentKeys = paymentMethods.keys()
            while (paymentKeys.hasNext()) {
                val paymentMethod = paymentKeys.next()
                val payment = paymentMethods.getJSONObject(paymentMethod)
                val paymentCount = payment.optInt("count", 0)
                val paymentAmount = payment.optString("amount", "0.00")
                val paymentAmountText = CurrencyHelper.formatCurrency(context, paymentAmount)
                if (paymentCount > 0) {
                    // Known method keys are matched in any letter case and replaced by translated
                    // labels. Other keys print with only their first letter title-cased: "card"
                    // becomes "Card".
                    val paymentType = when(paymentMethod.uppercase(Locale.ROOT)) {
                        "PAYPAL" -> LanguageHelper.getString(context, "payment_paypal", "")
                        "STRIPE" -> LanguageHelper.getString(context, "payment_stripe", "Online Payment")
                        "COD" -> LanguageHelper.getString(context, "payment_cod", "Cash")
                        "ECCARD" -> LanguageHelper.getString(context, "payment_eccard", "EC-Card")
                        else -> paymentMethod.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                    }
                    y += paintNormal.textSize + 1
                    canvas.drawText("$paymentType $paymentCount", 0f, y, paintNormal)
                    canvas.drawText(paymentAmountText, printerWidth - paintNormal.measureText(paymentAmountText), y, paintNormal)
                    y += (LINE_HEIGHT - textSize + 1)
                }
            }
            
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 3
        }
        
        // Summary section
        if (reportData.has("summary")) {
            val summary = reportData.getJSONObject("summary")
            y += paintNormal.textSize + 1
            val summaryHeading = LanguageHelper.getString(context, "summary", "Summary").uppercase(Locale.ROOT)
            val summaryHeadingWidth = paintNormal.measureText(summaryHeading)
            canvas.drawText(summaryHeading, (printerWidth - summaryHeadingWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
            
            val totalOrderString = summary.optString("total_orders", "0")
            // The order count is parsed through Double, so "12.0" prints as 12. A value that is
            // not a number becomes 0 and hides the row.
            val totalOrder = totalOrderString.toDoubleOrNull()?.toInt() ?: 0
            val totalAmount = summary.optString("total_amount", "0.00")
            val totalAmountText = CurrencyHelper.formatCurrency(context, totalAmount)
            
            if (totalOrder != 0) {
                val totalOrderLabel = LanguageHelper.getString(context, "total_order", "total order")
                val totalOrderText = "$totalOrder"
                y += paintNormal.textSize + 1
                canvas.drawText(totalOrderLabel, 0f, y, paintNormal)
                canvas.drawText(totalOrderText, printerWidth - paintNormal.measureText(totalOrderText), y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            if (totalAmount.toDoubleOrNull() != 0.0) {
                val totalAmountLabel = LanguageHelper.getString(context, "total_amount", "Total Amount")
                y += paintNormal.textSize + 1
                canvas.drawText(totalAmountLabel, 0f, y, paintNormal)
                canvas.drawText(totalAmountText, printerWidth - paintNormal.measureText(totalAmountText), y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            // Cancelled orders
            if (reportData.has("cancelled_orders")) {
                val cancelledOrders = reportData.getJSONObject("cancelled_orders")
                val cancelledCount = cancelledOrders.optInt("count", 0)
                val cancelledAmount = cancelledOrders.optString("amount", "0.00")
                val cancelledAmountText = CurrencyHelper.formatCurrency(context, cancelledAmount)
                if (cancelledCount > 0) {
                    val cancelledText = "${LanguageHelper.getString(context, "cancel_order", "Cancel order")} $cancelledCount"
                    y += paintNormal.textSize + 1
                    canvas.drawText(cancelledText, 0f, y, paintNormal)
                    canvas.drawText(cancelledAmountText, printerWidth - paintNormal.measureText(cancelledAmountText), y, paintNormal)
                    y += (LINE_HEIGHT - textSize + 1)
                }
            }
            
            // Tax
            val tax7 = summary.optString("total_tax_7", "0")
            // The key is read twice with different defaults, but the first read already decides
            // visibility, so the "0.00" default in the second read only matters when the key is
            // missing, a case the first read has already hidden.
            if (tax7.toDoubleOrNull() != 0.0) {
                val taxLabel = LanguageHelper.getString(context, "tax_7", "Inkl. MwSt. (7%)")
                val taxAmountRaw = summary.optString("total_tax_7", "0.00")
                val taxAmount = CurrencyHelper.formatCurrency(context, taxAmountRaw)
                y += paintNormal.textSize + 1
                canvas.drawText(taxLabel, 0f, y, paintNormal)
                canvas.drawText(taxAmount, printerWidth - paintNormal.measureText(taxAmount), y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            val tax19 = summary.optString("total_tax_19", "0")
            if (tax19.toDoubleOrNull() != 0.0) {
                val taxLabel = LanguageHelper.getString(context, "tax_19", "Inkl. MwSt. (19%)")
                val taxAmountRaw = summary.optString("total_tax_19", "0.00")
                val taxAmount = CurrencyHelper.formatCurrency(context, taxAmountRaw)
                y += paintNormal.textSize + 1
                canvas.drawText(taxLabel, 0f, y, paintNormal)
                canvas.drawText(taxAmount, printerWidth - paintNormal.measureText(taxAmount), y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            // Delivery charges
            val deliveryCharges = summary.optString("total_delivery_charges", "0")
            if (deliveryCharges.toDoubleOrNull() != 0.0) {
                val label = LanguageHelper.getString(context, "delivery_charge", "Delivery Charge")
                val amountRaw = summary.optString("total_delivery_charges", "0.00")
                val amount = CurrencyHelper.formatCurrency(context, amountRaw)
                y += paintNormal.textSize + 1
                canvas.drawText(label, 0f, y, paintNormal)
                canvas.drawText(amount, printerWidth - paintNormal.measureText(amount), y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            // Discount
            val discount = summary.optString("total_discount", "0")
            if (discount.toDoubleOrNull() != 0.0) {
                val label = LanguageHelper.getString(context, "total_discount", "Total Discount")
                val amountRaw = summary.optString("total_discount", "0.00")
                val amount = CurrencyHelper.formatCurrency(context, amountRaw)
                y += paintNormal.textSize + 1
                canvas.drawText(label, 0f, y, paintNormal)
                canvas.drawText(amount, printerWidth - paintNormal.measureText(amount), y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            // Extra cost
            val extraCost = summary.optString("total_extra_cost", "0")
            if (extraCost.toDoubleOrNull() != 0.0) {
                val label = LanguageHelper.getString(context, "extra_cost", "Extra Cost")
                val amountRaw = summary.optString("total_extra_cost", "0.00")
                val amount = CurrencyHelper.formatCurrency(context, amountRaw)
                y += paintNormal.textSize + 1
                canvas.drawText(label, 0f, y, paintNormal)
                canvas.drawText(amount, printerWidth - paintNormal.measureText(amount), y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            // The rule after the summary rows is drawn even when every row was hidden, so the
            // summary heading is followed directly by a line.
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 3
            
            // Grand total (bigger font)
            val grandTotal = summary.optString("grand_total", "0.00")
            if (grandTotal.toDoubleOrNull() != 0.0) {
                val grandTotalLabel = LanguageHelper.getString(context, "grand_total", "Grand Total")
                val grandTotalText = CurrencyHelper.formatCurrency(context, grandTotal)
                
                val paintBig = Paint().apply {
                    color = Color.BLACK
                    this.textSize = textSize + 2f
                    typeface = getTypeface(context, true) // Bold
                    isAntiAlias = true
                }
                val labelWidth = paintBig.measureText(grandTotalLabel)
                val totalWidth = paintBig.measureText(grandTotalText)
                // When label and amount plus a 20 px gap do not fit, they go on two lines. For
                // example, on a 384 px printer a 200 px label and a 180 px total need 400 px, so
                // the amount moves to a second, right-aligned line, and y advances one extra row.
                if (labelWidth + totalWidth + 20 > printerWidth) {
                    y += paintNormal.textSize + 1
                    canvas.drawText(grandTotalLabel, 0f, y, paintBig)
                    y += (LINE_HEIGHT - textSize + 1)
                    canvas.drawText(grandTotalText, printerWidth - totalWidth, y, paintBig)
                } else {
                    y += paintNormal.textSize + 1
                    canvas.drawText(grandTotalLabel, 0f, y, paintBig)
                    canvas.drawText(grandTotalText, printerWidth - totalWidth, y, paintBig)
                }
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 2
        }
        
        // Add bottom padding
        val finalHeight = (y + 150).toInt()
        // Cuts the canvas down to the drawn content plus 150 px. If the content reached the fixed
        // height, the full canvas is returned as is.
        val finalBitmap = if (finalHeight < bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
        } else {
            bitmap
        }
        if (finalBitmap != bitmap) {
            bitmap.recycle()
        }
        
        return finalBitmap
    }
    
    /**
     * Print a table booking via Bluetooth thermal printer
     * @param context Application context
     * @param orderData JSONObject containing the order/booking data
     * @param bookingData JSONObject containing the booking-specific fields
     */
    fun printTableBooking(context: Context, orderData: JSONObject, bookingData: JSONObject) {
        // Follows the same connection steps as printOrder for a single booking slip, with a 500 ms
        // pause before the socket is closed. Failures are logged with the orderid taken from
        // bookingData, while the bitmap itself reads orderid from orderData.
        Thread {
            try {
                val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val adapter = getBluetoothAdapter(context)
                if (adapter == null || !adapter.isEnabled) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val device: BluetoothDevice = try {
                    adapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    val uuid = UUID.fromString(SPP_UUID)
                    device.createRfcommSocketToServiceRecord(uuid)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                try {
                    try {
                        socket.connect()
                    } catch (e: SecurityException) {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                                Toast.LENGTH_LONG).show()
                        }
                        return@Thread
                    }
                
                    val outputStream = socket.outputStream
                
                    // Create table booking bitmap
                    val bitmap = createTableBookingBitmap(context, orderData, bookingData)
                    val grayscale = convertToGrayscale(bitmap)
                    bitmap.recycle()
                    sendBitmapToPrinter(outputStream, grayscale)
                    grayscale.recycle()
                    outputStream.write(FEED_PAPER)
                    outputStream.write(CUT_PAPER)
                    outputStream.flush()
                    Thread.sleep(500)
                } finally {
                    socket.close()
                }
                
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "table_booking_printed", "Table booking printed successfully"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                PrinterLogHelper.logError(
                    context,
                    "PrinterHelper",
                    "printTableBooking",
                    e,
                    null,
                    mapOf("booking_id" to bookingData.optString("orderid", ""))
                )
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
    
    /**
     * Create a bitmap representation of a table booking
     */
    private fun createTableBookingBitmap(context: Context, orderData: JSONObject, bookingData: JSONObject): Bitmap {
        // Draws a booking slip on a canvas of fixed height and cuts it to y + 150. Guest fields
        // come from bookingData, while the booking id, logo and send date come from orderData.
        // Sections are separated by full-width rules that are drawn whether or not their fields
        // were present, and all rows use the fixed LINE_HEIGHT spacing.
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val printerWidth = getPrinterWidth(context)
        
        // Check for logo
        val printerLogo = orderData.optString("printer_logo", "")
        // A flat 210 px is reserved for a logo, whatever its real scaled height turns out to be.
        val logoHeight = if (printerLogo.length > 0) 210 else 0
        
        // Calculate required height (generous estimate)
        var height = 1320 // Base height
        height += headerTextSize.toInt() * 2 // Header section
        height += logoHeight // Logo if present
        height += 200 // Extra padding
        
        // Create bitmap
        val bitmap = Bitmap.createBitmap(printerWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        // Paint for headers (large, bold)
        val paintHeader = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        
        // Paint for normal text
        val paintNormal = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context, false)
            isAntiAlias = true
        }
        
        val paintLine = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var y = 0f
        
        // Print logo if available
        if (printerLogo.length > 0) {
            try {
                val logoBitmap = loadImageFromUrl(printerLogo)
                if (logoBitmap != null) {
                    val maxLogoWidth = printerWidth
                    val scale = maxLogoWidth.toFloat() / logoBitmap.width
                    val scaledHeight = (logoBitmap.height * scale).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, maxLogoWidth, scaledHeight, true)
                    canvas.drawBitmap(scaledLogo, 0f, y, null)
                    y += scaledHeight + 10
                    if (scaledLogo != logoBitmap) {
                        scaledLogo.recycle()
                    }
                    logoBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Main heading
        val heading = LanguageHelper.getString(context, "table_booking_heading", "Table booking").uppercase(Locale.ROOT)
        y += headerTextSize + 1
        val headingWidth = paintHeader.measureText(heading)
        canvas.drawText(heading, (printerWidth - headingWidth) / 2, y, paintHeader)
        y += headerTextSize + 1
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        y += 3
        
        // BOOKING ID
        val orderId = orderData.optString("orderid", "")
        if (orderId.length > 0) {
            // The booking id row gets 3 px more room above it than a normal row. It is centred and
            // not wrapped.
            y += paintNormal.textSize + 1 + 3
            val bookingIdLabel = LanguageHelper.getString(context, "booking_id", "Booking ID")
            val bookingIdText = "$bookingIdLabel: $orderId"
            val textWidth = paintNormal.measureText(bookingIdText)
            canvas.drawText(bookingIdText, (printerWidth - textWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
        }
        
        y += 5
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        y += 3
        
        // Booking Name
        val bookingName = bookingData.optString("guest_book_name", "")
        if (bookingName.length > 0) {
            val lines = breakTextIntoLines(bookingName, paintNormal, printerWidth)
            for (line in lines) {
                y += paintNormal.textSize
                val textWidth = paintNormal.measureText(line)
                canvas.drawText(line, (printerWidth - textWidth) / 2, y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
        }
        
        // Email
        val email = bookingData.optString("guest_email_id", "")
        if (email.length > 0) {
            y += paintNormal.textSize + 3
            // The email uses a copy of paintNormal that is 5 px smaller, leaving paintNormal
            // unchanged for the lines after it.
            val paintSmall = Paint(paintNormal).apply { this.textSize = textSize - 5f }
            val lines = breakTextIntoLines(email, paintSmall, printerWidth)
            for (line in lines) {
                y += paintSmall.textSize
                val textWidth = paintSmall.measureText(line)
                canvas.drawText(line, (printerWidth - textWidth) / 2, y, paintSmall)
                // Line steps still use the normal textSize, so the smaller email lines are spaced
                // exactly as widely as normal ones.
                y += (LINE_HEIGHT - textSize + 1)
            }
        }
        
        // Phone
        val phone = bookingData.optString("guest_contact_no", "")
        if (phone.length > 0) {
            y += paintNormal.textSize + 1 + 3
            val textWidth = paintNormal.measureText(phone)
            canvas.drawText(phone, (printerWidth - textWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
        }
        
        y += 5
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        y += 3
        // This extra text-height step runs every time, so there is always a blank band before the
        // date section, even when no date, time or guest count follows.
        y += paintNormal.textSize + 1 + 3
        
        // Booking Date and Time
        val bookingDate = bookingData.optString("guest_booking_date", "")
        val bookingTime = bookingData.optString("guest_booking_time", "")
        if (bookingDate.isNotEmpty() || bookingTime.isNotEmpty()) {
            y += paintNormal.textSize + 3
            val bookingDateTimeLabel = LanguageHelper.getString(context, "booking_date_and_time", "Booking Date and Time")
            val labelWidth = paintNormal.measureText(bookingDateTimeLabel)
            canvas.drawText(bookingDateTimeLabel, (printerWidth - labelWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
            
            val formattedDate = if (bookingDate.length > 0) formatDate(bookingDate, "yyyy-MM-dd", "dd-MM-yyyy") else ""
            // Keeps at most the first five characters of the time, so "HH:mm:ss" prints as "HH:mm"
            // and shorter values print whole.
            val formattedTime = if (bookingTime.length > 0) bookingTime.substring(0, minOf(5, bookingTime.length)) else ""
            // Date and time are joined with " | " only when both are present; otherwise whichever
            // one exists is printed alone, and the label above appears in every case.
            val dateTimeText = if (formattedDate.length > 0 && formattedTime.length > 0) {
                "$formattedDate | $formattedTime"
            } else if (formattedDate.isNotEmpty()) {
                formattedDate
            } else if (formattedTime.length > 0) {
                formattedTime
            } else {
                ""
            }
            if (dateTimeText.length > 0) {
                y += paintNormal.textSize
                val textWidth = paintNormal.measureText(dateTimeText)
                canvas.drawText(dateTimeText, (printerWidth - textWidth) / 2, y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
        }
        
        // Number of Person
        val guestCount = bookingData.optInt("guest_count", 0)
        // A missing or non-positive guest_count hides the guests row.
        if (guestCount > 0) {
            y += paintNormal.textSize + 3
            val guestsLabel = LanguageHelper.getString(context, "guests", "Guests")
            val guestsText = "$guestsLabel: $guestCount"
            val textWidth = paintNormal.measureText(guestsText)
            canvas.drawText(guestsText, (printerWidth - textWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
        }
        
        y += 5
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        y += 3
        
        // Comment
        val comment = bookingData.optString("comment", "")
        if (comment.length > 0) {
            y += paintNormal.textSize + 1 + 3
            val commentLabel = "Comment:"
            val labelWidth = paintNormal.measureText(commentLabel)
            canvas.drawText(commentLabel, (printerWidth - labelWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
            
            val commentLines = breakTextIntoLines(comment, paintNormal, printerWidth)
            for (line in commentLines) {
                y += paintNormal.textSize
                val textWidth = paintNormal.measureText(line)
                canvas.drawText(line, (printerWidth - textWidth) / 2, y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
        }
        
        // Status (isconfirmed)
        val isConfirmed = bookingData.optInt("isconfirmed", -1)
        // A missing isconfirmed gives -1 and hides the status row. 1 prints as confirmed, and any
        // other value prints as not confirmed.
        if (isConfirmed != -1) {
            y += paintNormal.textSize + 1 + 3
            val statusLabel = LanguageHelper.getString(context, "status", "Status")
            val confirmedText = LanguageHelper.getString(context, "confirmed", "Confirmed")
            val notConfirmedText = LanguageHelper.getString(context, "not_confirmed", "Not Confirmed")
            val statusValue = if (isConfirmed == 1) confirmedText else notConfirmedText
            val statusText = "$statusLabel: $statusValue"
            val textWidth = paintNormal.measureText(statusText)
            canvas.drawText(statusText, (printerWidth - textWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
        }
        
        y += 10
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        y += 3
        
        // Booking Send Date (from orderdate, falling back to order_date)
        y += paintNormal.textSize + 3
        val bookingSendDateLabel = LanguageHelper.getString(context, "booking_send_date", "Booking Send Date")
        val labelWidth = paintNormal.measureText(bookingSendDateLabel)
        canvas.drawText(bookingSendDateLabel, (printerWidth - labelWidth) / 2, y, paintNormal)
        // Moves a fixed 43 px below the label, regardless of the text size setting.
        y += 43
        
        // Get order date directly from orderData
        val orderDate = orderData.optString("orderdate", "")
        
        if (orderDate.length > 0) {
            // Format the date (assuming format is "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd")
            y += paintNormal.textSize
            // First tries a full date-time and keeps only its date part. A parse result of null
            // triggers the !! exception and so the fallback to formatDate, which itself returns
            // the raw text when that also fails.
            val formattedDate = try {
                SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(orderDate)!!)
            } catch (e: Exception) {
                try {
                    formatDate(orderDate, "yyyy-MM-dd", "dd-MM-yyyy")
                } catch (e2: Exception) {
                    orderDate
                }
            }
            val dateWidth = paintNormal.measureText(formattedDate)
            canvas.drawText(formattedDate, (printerWidth - dateWidth) / 2, y, paintNormal)
            y += (LINE_HEIGHT - textSize + 1)
        } else {
            // Fallback to order_date from orderData
            val orderDateFallback = orderData.optString("order_date", "")
            // order_date is used only when orderdate is missing or empty. When both are empty,
            // only the label is printed.
            if (orderDateFallback.length > 0) {
                y += paintNormal.textSize
                val formattedDate = formatDate(orderDateFallback, "yyyy-MM-dd", "dd-MM-yyyy")
                val dateWidth = paintNormal.measureText(formattedDate)
                canvas.drawText(formattedDate, (printerWidth - dateWidth) / 2, y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
        }
        
        // Add bottom padding
        val finalHeight = (y + 150).toInt()
        val finalBitmap = if (finalHeight < bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
        } else {
            bitmap
        }
        if (finalBitmap != bitmap) {
            bitmap.recycle()
        }
        
        return finalBitmap
    }
    
    /**
     * Print a test message via Bluetooth thermal printer
     * @param context Application context
     */
    fun printTestMessage(context: Context) {
        // Follows the same connection steps as printOrder. The page layout itself is entirely
        // supplied by ReceiptLayoutHelper.
        Thread {
            try {
                val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val adapter = getBluetoothAdapter(context)
                if (adapter == null || !adapter.isEnabled) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val device: BluetoothDevice = try {
                    adapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    val uuid = UUID.fromString(SPP_UUID)
                    device.createRfcommSocketToServiceRecord(uuid)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                try {
                    try {
                        socket.connect()
                    } catch (e: SecurityException) {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                                Toast.LENGTH_LONG).show()
                        }
                        return@Thread
                    }
                
                    val outputStream = socket.outputStream
                
                    // Create test message bitmap
                    val bitmap = createTestMessageBitmap(context)
                    val grayscale = convertToGrayscale(bitmap)
                    bitmap.recycle()
                    sendBitmapToPrinter(outputStream, grayscale)
                    grayscale.recycle()
                    outputStream.write(FEED_PAPER)
                    outputStream.write(CUT_PAPER)
                    outputStream.flush()
                    Thread.sleep(500)
                } finally {
                    socket.close()
                }
                
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "test_message_printed", "Test message printed successfully"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The failure is logged without extra fields, since a test page has no order or
                // booking id.
                PrinterLogHelper.logError(
                    context,
                    "PrinterHelper",
                    "printTestMessage",
                    e
                )
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
    
    /**
     * Create a bitmap representation of a test message
     */
    private fun createTestMessageBitmap(context: Context): Bitmap {
        // Delegates to ReceiptLayoutHelper.createTestReceiptBitmap, which supplies the whole
        // layout of the test page.
        return ReceiptLayoutHelper.createTestReceiptBitmap(context)
    }

    /**
     * Print an invoice via Thermal Printer
     * @param context Application context
     * @param invoiceData JSONObject containing invoice data
     */
    fun printInvoice(context: Context, invoiceData: JSONObject) {
        // Follows the same connection steps as printOrder for one invoice slip with a 500 ms pause
        // before close. Failures are logged with the orderid from invoiceData, even when the
        // printed number came from invoice_no.
        Thread {
            try {
                val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val adapter = getBluetoothAdapter(context)
                if (adapter == null || !adapter.isEnabled) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val device: BluetoothDevice = try {
                    adapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    val uuid = UUID.fromString(SPP_UUID)
                    device.createRfcommSocketToServiceRecord(uuid)
                } catch (e: SecurityException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", 
                            Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                try {
                    try {
                        socket.connect()
                    } catch (e: SecurityException) {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", 
                                Toast.LENGTH_LONG).show()
                        }
                        return@Thread
                    }
                
                    val outputStream = socket.outputStream
                
                    // Create invoice bitmap
                    val bitmap = createInvoiceBitmap(context, invoiceData)
                    val grayscale = convertToGrayscale(bitmap)
                    bitmap.recycle()
                    sendBitmapToPrinter(outputStream, grayscale)
                    grayscale.recycle()
                    outputStream.write(FEED_PAPER)
                    outputStream.write(CUT_PAPER)
                    outputStream.flush()
                    Thread.sleep(500)
                } finally {
                    socket.close()
                }
                
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "invoice_printed_successfully", "Invoice printed successfully"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                PrinterLogHelper.logError(
                    context,
                    "PrinterHelper",
                    "printInvoice",
                    e,
                    null,
                    mapOf("invoice_id" to invoiceData.optString("orderid", ""))
                )
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
    
    /**
     * Create a bitmap representation of an invoice for thermal printer
     */
    private fun createInvoiceBitmap(context: Context, invoiceData: JSONObject, minHeight: Int = 0): Bitmap {
        // Draws an invoice: logo, invoice number, amount, comma-separated item, bank and contact
        // lists, and up to two payment links with optional QR codes. The height is estimated from
        // which fields are present, and minHeight lets a second pass force a taller canvas. If the
        // drawn content runs past the canvas, the method calls itself once more with the measured
        // height. Otherwise it cuts the canvas to the content plus 225 px.
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val qrCodeEnabled = isQRCodeEnabled(context)
        val printerWidth = getPrinterWidth(context)
        
        // Check for logo
        val printerLogo = invoiceData.optString("printer_logo", invoiceData.optString("company_logo", ""))
        val logoHeight = if (printerLogo.length > 0) 210 else 0
        
        // Calculate required height
        var height = logoHeight // Logo if present
        // These fixed terms cover the heading band and one invoice number line. With a header size
        // of 32, the number term is 48 + 2 + 41 = 91 px.
        height += headerTextSize.toInt() + 40 // Heading
        height += (headerTextSize * 1.5f).toInt() + 2 + 41 // Invoice number
        
        // Invoice items section
        val items = invoiceData.optString("text", "")
        // The item list, bank lines and contact lines each get a flat allowance, whatever their
        // real number of entries; the recursion check at the end handles content taller than that.
        if (items.length > 0) {
            height += 410
            height += 41 // Divider
        }
        
        // Bank Account
        val bankAccount = invoiceData.optString("bank_account", "")
        if (bankAccount.length > 0) {
            height += 205
        }
        
        // Payment URLs
        val paymentUrl1 = invoiceData.optString("payment_url_1", "")
        if (paymentUrl1.length > 0) {
            height += 41 // Divider
            height += 82 // Heading
            if (qrCodeEnabled) {
                height += 330 // QR code + padding
            }
        }
        
        val paymentUrl2 = invoiceData.optString("payment_url_2", "")
        if (paymentUrl2.length > 0) {
            height += 41 // Divider
            height += 82 // Heading
            if (qrCodeEnabled) {
                height += 330 // QR code + padding
            }
        }
        
        // Contact
        val contact = invoiceData.optString("contact", "")
        if (contact.length > 0) {
            height += 41 // Divider
            height += 820
        }
        
        height += 300 // Bottom padding
        
        // Create bitmap, at least as tall as a previous pass found the content to be
        val bitmap = Bitmap.createBitmap(printerWidth, maxOf(height, minHeight), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        // Paint for headers (large, bold)
        val paintHeader = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        
        // Amount paint (1.5x header size, bold)
        val paintInvoiceHeading = Paint().apply {
            color = Color.BLACK
            // The amount is drawn at 1.5 times the header size, so a header size of 32 gives 48.
            this.textSize = headerTextSize * 1.5f
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        
        // Paint for normal text
        val paintNormal = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context, false)
            isAntiAlias = true
        }
        
        val paintLine = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var y = 0f
        
        // Print logo if available
        if (printerLogo.length > 0) {
            try {
                val logoBitmap = loadImageFromUrl(printerLogo)
                if (logoBitmap != null) {
                    val maxLogoWidth = printerWidth
                    val scale = maxLogoWidth.toFloat() / logoBitmap.width
                    val scaledHeight = (logoBitmap.height * scale).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, maxLogoWidth, scaledHeight, true)
                    canvas.drawBitmap(scaledLogo, 0f, y, null)
                    y += scaledHeight + 10
                    if (scaledLogo != logoBitmap) {
                        scaledLogo.recycle()
                    }
                    logoBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        
        // Moves down one body text height, then the centred heading is drawn at that baseline,
        // followed by a fixed 50 px step.
        y += textSize
        
        // Heading text
        val invoiceHeading = ""
        val invoiceHeadingWidth = paintNormal.measureText(invoiceHeading)
        canvas.drawText(invoiceHeading, (printerWidth - invoiceHeadingWidth) / 2, y, paintNormal)
        
        y += 50
        
        // Invoice number
        val invoiceNumber = invoiceData.optString("invoice_no", invoiceData.optString("orderid", ""))
        // The invoice number comes from invoice_no, falling back to orderid when that key is
        // missing. With a header size of 32, a single line has its baseline 64 px below the
        // current y and leaves y 97 px lower.
        if (invoiceNumber.length > 0) {
            val invoiceNumberLabel = LanguageHelper.getString(context, "invoice_number", "Invoice Number")
            val invoiceNumberText = "$invoiceNumberLabel #$invoiceNumber"
            val invoiceNumberLines = breakTextIntoLines(invoiceNumberText, paintHeader, printerWidth)
            y += headerTextSize
            for (line in invoiceNumberLines) {
                y += headerTextSize
                val textWidth = paintHeader.measureText(line)
                canvas.drawText(line, (printerWidth - textWidth) / 2, y, paintHeader)
                y += (headerTextSize + 1)
            }
        }
        
        // Amount
        val amount = invoiceData.optString("amount", "")
        // The amount is centred in the large paint and not wrapped. It is skipped when the amount
        // field is missing or empty.
        if (amount.length > 0) {
            y += paintInvoiceHeading.textSize
            val amountText = CurrencyHelper.formatCurrency(context, amount)
            val textWidth = paintInvoiceHeading.measureText(amountText)
            canvas.drawText(amountText, (printerWidth - textWidth) / 2, y, paintInvoiceHeading)
            y += paintInvoiceHeading.textSize + 1
        }

        
        // Divider line
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
        // A full rule follows, then a fixed 41 px step, whether or not an amount or invoice number
        // was drawn above.
        y += 41
        
        // Invoice Items
        if (items.length > 0) {
            // The text field is split on commas, and each trimmed, non-empty entry becomes its own
            // centred block: "Soup, Bread" prints two entries. A single entry can still wrap over
            // several lines.
            val itemsList = items.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (item in itemsList) {
                val itemLines = breakTextIntoLines(item, paintNormal, printerWidth)
                for (line in itemLines) {
                    y += paintNormal.textSize
                    val textWidth = paintNormal.measureText(line)
                    canvas.drawText(line, (printerWidth - textWidth) / 2, y, paintNormal)
                    y += (LINE_HEIGHT - textSize + 1)
                }
            }
            y += 1
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 41
        }
        
        // Bank Account
        if (bankAccount.length > 0) {
            // The bank account text is split the same way as the items, one centred block per
            // comma-separated part, but without a rule before or after.
            val bankLines = bankAccount.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (line in bankLines) {
                val textLines = breakTextIntoLines(line, paintNormal, printerWidth)
                for (textLine in textLines) {
                    y += paintNormal.textSize
                    val textWidth = paintNormal.measureText(textLine)
                    canvas.drawText(textLine, (printerWidth - textWidth) / 2, y, paintNormal)
                    y += (LINE_HEIGHT - textSize + 1)
                }
            }
        }
        
        // Payment URL 1
        if (paymentUrl1.length > 0) {
            // Each payment link gets a rule, a translated heading, the wrapped URL and, when QR
            // codes are enabled, a 300 px code centred below it. A failed QR generation only drops
            // the image.
            y += 1
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 41
            y += paintNormal.textSize
            val payLabel = LanguageHelper.getString(context, "pay_by_paypal", "Pay by PayPal")
            val heading1Width = paintNormal.measureText(payLabel)
            canvas.drawText(payLabel, (printerWidth - heading1Width) / 2, y, paintNormal)
            y += 41
            
            // Wrap URL text
            val url1Lines = breakTextIntoLines(paymentUrl1, paintNormal, printerWidth)
            for (urlLine in url1Lines) {
                y += paintNormal.textSize
                val urlWidth = paintNormal.measureText(urlLine)
                canvas.drawText(urlLine, (printerWidth - urlWidth) / 2, y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            // The QR code encodes the full URL string, not the wrapped lines printed above it.
            if (qrCodeEnabled) {
                y += 20
                try {
                    val qrBitmap = generateQRCode(paymentUrl1, 300)
                    if (qrBitmap != null) {
                        val qrX = (printerWidth - qrBitmap.width) / 2f
                        canvas.drawBitmap(qrBitmap, qrX, y, null)
                        y += qrBitmap.height + 10
                        qrBitmap.recycle()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        // Payment URL 2
        if (paymentUrl2.length > 0) {
            y += 1
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 41
            y += paintNormal.textSize
            val otherPayLabel = LanguageHelper.getString(context, "other_online_payment", "Other Online Payment")
            val heading2Width = paintNormal.measureText(otherPayLabel)
            canvas.drawText(otherPayLabel, (printerWidth - heading2Width) / 2, y, paintNormal)
            y += 41
            
            // Wrap URL text
            val url2Lines = breakTextIntoLines(paymentUrl2, paintNormal, printerWidth)
            for (urlLine in url2Lines) {
                y += paintNormal.textSize
                val urlWidth = paintNormal.measureText(urlLine)
                canvas.drawText(urlLine, (printerWidth - urlWidth) / 2, y, paintNormal)
                y += (LINE_HEIGHT - textSize + 1)
            }
            
            if (qrCodeEnabled) {
                y += 20
                try {
                    val qrBitmap = generateQRCode(paymentUrl2, 300)
                    if (qrBitmap != null) {
                        val qrX = (printerWidth - qrBitmap.width) / 2f
                        canvas.drawBitmap(qrBitmap, qrX, y, null)
                        y += qrBitmap.height + 10
                        qrBitmap.recycle()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        // Contact Now
        if (contact.length > 0) {
            y += 1
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, paintLine)
            y += 41
            y += paintNormal.textSize
            val contactLabel = LanguageHelper.getString(context, "contact_now", "Contact Now")
            val contactHeadingWidth = paintNormal.measureText(contactLabel)
            canvas.drawText(contactLabel, (printerWidth - contactHeadingWidth) / 2, y, paintNormal)
            y += 41
            
            // Contact details are split on commas like the items, with each part centred and
            // wrapped.
            val contactLines = contact.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (line in contactLines) {
                val textLines = breakTextIntoLines(line, paintNormal, printerWidth)
                for (textLine in textLines) {
                    y += paintNormal.textSize
                    val textWidth = paintNormal.measureText(textLine)
                    canvas.drawText(textLine, (printerWidth - textWidth) / 2, y, paintNormal)
                    y += (LINE_HEIGHT - textSize + 1)
                }
            }
        }
        
        // Add bottom padding
        val finalHeight = (y + 300 * 0.75f).toInt()
        // The bottom margin is 300 × 0.75 = 225 px past the last drawn row. When that exceeds the
        // canvas, this pass is discarded and the layout is drawn again with minHeight set to the
        // needed height, downloading the logo again. If the second pass reaches the same y, its
        // canvas is tall enough and the check passes.
        if (finalHeight > bitmap.height) {
            // The estimate fell short of the items, bank lines or contact lines: draw again, taller
            bitmap.recycle()
            return createInvoiceBitmap(context, invoiceData, finalHeight)
        }
        // When the content fits, the canvas is cut to finalHeight; a canvas that exactly matches
        // is returned without copying.
        val finalBitmap = if (finalHeight < bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
        } else {
            bitmap
        }
        if (finalBitmap != bitmap) {
            bitmap.recycle()
        }
        
        return finalBitmap
    }
}
