/*
 * Renders receipts onto Android bitmaps: a test print and a kitchen order ticket, each stacked as
 * an optional header (logo, header lines, rule), body rows and an optional footer. The drawing
 * helpers take a starting y and return the y below what they drew, so callers pass one running
 * position through the calls in order. The two bitmap builders read layout values from
 * PrinterSettingsStore on each call and draw on a white canvas of fixed height. When content plus
 * a 40 px margin overflows that canvas, they draw again on a taller one; otherwise they crop to
 * that height.
 */
package com.pridalin.poswebprint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Holds no state of its own; each builder call reads the stored settings afresh, so a settings
 * change shows on the next bitmap built.
 */
object ReceiptLayoutHelper {

    fun getReceiptLineSpacing(context: Context): Int =
        PrinterSettingsStore.getReceiptLineSpacingPx(context)

    fun drawDottedLine(
        canvas: Canvas,
        y: Float,
        paperWidth: Int,
        basePaint: Paint,
        horizontalInset: Float = 2f
    ) {
        // Copies basePaint so the caller's paint is left untouched; the copy overrides style and
        // stroke width and draws 10 px dashes with 7 px gaps.
        val paint = Paint(basePaint).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            pathEffect = DashPathEffect(floatArrayOf(10f, 7f), 0f)
        }
        // The inset trims both ends: with paperWidth 576 and the default 2, the line runs from x 2
        // to x 574.
        canvas.drawLine(horizontalInset, y, paperWidth - horizontalInset, y, paint)
    }

    fun drawSectionDivider(
        canvas: Canvas,
        startY: Float,
        paperWidth: Int,
        basePaint: Paint,
        lineSpacing: Int
    ): Float {
        // The divider sits one spacing below startY and the next content starts one spacing plus 6
        // px below it: startY 100 and spacing 8 put the line at 108 and return 122.
        val lineY = startY + lineSpacing
        drawDottedLine(canvas, lineY, paperWidth, basePaint)
        return lineY + lineSpacing + 6f
    }

    /**
     * Exposes the private word wrap to callers outside this object without changing it.
     */
    fun breakTextIntoLinesPublic(text: String, paint: Paint, maxWidth: Int): List<String> =
        breakTextIntoLines(text, paint, maxWidth)

    fun drawTseFooter(
        canvas: Canvas,
        startY: Float,
        tseContent: String,
        paperWidth: Int,
        bodyPaint: Paint,
        rowHeight: Int,
        lineSpacing: Int
    ): Float {
        // One spacing of gap, a dotted rule, then spacing plus 10 px before the first footer row.
        var y = startY + lineSpacing
        val linePaint = Paint().apply { color = Color.BLACK; strokeWidth = 2f }
        drawDottedLine(canvas, y, paperWidth, linePaint)
        y += lineSpacing + 10

        val smallPaint = Paint(bodyPaint).apply {
            // Ten px smaller than the body text but never below 12: body 24 gives 14, body 20
            // gives 12.
            textSize = (bodyPaint.textSize - 10f).coerceAtLeast(12f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            isAntiAlias = false
            color = Color.BLACK
        }
        // Rows are 95% of rowHeight with a floor of 28: 40 gives 38, 25 gives 23 and then 28.
        val tseRowHeight = (rowHeight * 0.95f).toInt().coerceAtLeast(28)

        tseContent.split("\n").forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) {
                // A blank source line only adds a short gap, about 13 px with a 38 px row.
                y += tseRowHeight * 0.35f
            } else {
                // Each non-blank line wraps to the full paper width and is drawn left-aligned at x
                // 0, whatever the alignment setting.
                breakTextIntoLines(line, smallPaint, paperWidth).forEach { sub ->
                    val baseline = y + smallPaint.textSize
                    canvas.drawText(sub, 0f, baseline, smallPaint)
                    y = baseline + ReceiptTextHelper.rowAdvance(
                        smallPaint.textSize,
                        tseRowHeight,
                        lineSpacing
                    )
                }
                // An extra 4 px separates one source line's wrapped rows from the next line.
                y += 4f
            }
        }
        return y
    }

    /**
     * Width 384 and text 100 give x 284 for right and 142 for center. Any value that does not
     * normalize to right or center starts at 0.
     */
    fun getAlignedX(text: String, paint: Paint, paperWidth: Int, alignment: String): Float {
        val textWidth = paint.measureText(text)
        return when (PrinterSettingsStore.normalizeAlignment(alignment)) {
            "right"  -> (paperWidth - textWidth).toFloat()
            "center" -> ((paperWidth - textWidth) / 2f)
            else     -> 0f
        }
    }

    fun drawAlignedText(
        canvas: Canvas,
        text: String,
        y: Float,
        paint: Paint,
        paperWidth: Int,
        alignment: String
    ) {
        canvas.drawText(text, getAlignedX(text, paint, paperWidth, alignment), y, paint)
    }

    fun drawAlignedMultiline(
        canvas: Canvas,
        text: String,
        startY: Float,
        paint: Paint,
        paperWidth: Int,
        alignment: String,
        lineHeight: Int
    ): Float {
        var currentY = startY
        // Each row's baseline is its top plus textSize, and the next top is the baseline plus
        // lineHeight minus textSize, so rows are lineHeight apart. With textSize 24 and lineHeight
        // 32 from 0, baselines fall at 24 and 56 and 64 is returned; empty text returns startY.
        breakTextIntoLines(text, paint, paperWidth).forEach { line ->
            val baseline = currentY + paint.textSize
            drawAlignedText(canvas, line, baseline, paint, paperWidth, alignment)
            currentY = baseline + (lineHeight - paint.textSize)
        }
        return currentY
    }

    fun drawReceiptHeader(
        context: Context,
        canvas: Canvas,
        startY: Float,
        paperWidth: Int,
        textPaint: Paint,
        headerPaint: Paint,
        lineHeight: Int
    ): Float {
        var currentY = startY
        val alignment = PrinterSettingsStore.getAlignment(context)

        val logoPath = PrinterSettingsStore.getHeaderLogoPath(context)
        // The logo is tried only for a non-empty path to an existing file; if decoding fails, the
        // header goes on without a logo.
        val logoBitmap = if (logoPath.isNotEmpty() && File(logoPath).exists())
            BitmapFactory.decodeFile(logoPath) else null

        if (logoBitmap != null) {
            // The logo is stretched to the full paper width, keeping its aspect ratio: 200×100 on
            // 384 px gives scale 1.92 and height 192.
            val scale = paperWidth.toFloat() / logoBitmap.width.toFloat()
            val scaledH = (logoBitmap.height * scale).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(logoBitmap, paperWidth, scaledH, true)
            val logoX = when (PrinterSettingsStore.normalizeAlignment(alignment)) {
                "right"  -> (paperWidth - scaled.width).toFloat()
                "center" -> (paperWidth - scaled.width) / 2f
                else     -> 0f
            }
            canvas.drawBitmap(scaled, logoX, currentY, null)
            // 8 px gap between logo and header text.
            currentY += scaledH + 8
            // createScaledBitmap can hand back its source when the size is unchanged; the identity
            // check keeps the same bitmap from being recycled twice.
            if (scaled !== logoBitmap) scaled.recycle()
            logoBitmap.recycle()
        }

        // Header lines use the same lineHeight stepping as drawAlignedMultiline but are not
        // wrapped.
        PrinterSettingsStore.getHeaderLines(context).forEach { line ->
            val baseline = currentY + headerPaint.textSize
            drawAlignedText(canvas, line, baseline, headerPaint, paperWidth, alignment)
            currentY = baseline + (lineHeight - headerPaint.textSize)
        }

        // The rule is drawn only when a logo or at least one header line was drawn; an empty
        // header returns startY unchanged.
        if (currentY > startY) {
            val linePaint = Paint().apply { color = Color.BLACK; strokeWidth = 2f }
            val lineY = currentY + 6
            canvas.drawLine(0f, lineY, paperWidth.toFloat(), lineY, linePaint)
            currentY = lineY + 8
        }

        return currentY
    }

    fun drawReceiptFooter(
        context: Context,
        canvas: Canvas,
        startY: Float,
        paperWidth: Int,
        textPaint: Paint,
        lineHeight: Int
    ): Float {
        val footerText = PrinterSettingsStore.getFooterText(context).trim()
        // A blank footer draws nothing, not even its rule.
        if (footerText.isEmpty()) return startY

        // 10 px gap, a full-width solid rule, then 12 px before the wrapped footer text.
        var currentY = startY + 10
        val linePaint = Paint().apply { color = Color.BLACK; strokeWidth = 2f }
        canvas.drawLine(0f, currentY, paperWidth.toFloat(), currentY, linePaint)
        currentY += 12

        return drawAlignedMultiline(
            canvas  = canvas,
            text    = footerText,
            startY  = currentY,
            paint   = textPaint,
            paperWidth = paperWidth,
            alignment  = PrinterSettingsStore.getAlignment(context),
            lineHeight = lineHeight
        )
    }

    fun createTestReceiptBitmap(context: Context, canvasHeight: Int = 900): Bitmap {
        val paperWidth =
            PrinterSettingsStore.getPrinterWidth(context)
        val fontSize = PrinterSettingsStore.getTextSizePx(context)
        val headerSize =
            PrinterSettingsStore.getHeaderTextSizePx(context)
        val lineHeight =
            PrinterSettingsStore.getLineHeight(context)
        val alignment =
            PrinterSettingsStore.getAlignment(context)

        // The height starts at 900 px and is later cropped to the content plus a 40 px margin; a
        // longer receipt, such as one under a tall logo, is drawn again on a canvas its height.
        val bitmap = Bitmap.createBitmap(paperWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val headerPaint = Paint().apply {
            color = Color.BLACK
            textSize = headerSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = fontSize
            // Boldness comes straight from the "bold" preference, where 1 (the default) means
            // bold.
            typeface = if (
                context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
                    .getInt("bold", 1) == 1
            ) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
            isAntiAlias = true
        }

        var currentY = 0f
        currentY = drawReceiptHeader(context, canvas, currentY, paperWidth, textPaint, headerPaint, lineHeight)

        val testLines = listOf(
            "TEST PRINT",
            "Font size: ${PrinterSettingsStore.getFontSize(context)}",
            "Paper width: $paperWidth",
            "Line spacing: ${PrinterSettingsStore.getLineSpacingLevel(context)}",
            "Alignment: $alignment",
            "Kitchen mode: ${if (PrinterSettingsStore.isKitchenReceiptEnabled(context)) "ON" else "OFF"}"
        )
        for (line in testLines) {
            val baseline = currentY + textPaint.textSize
            drawAlignedText(canvas, line, baseline, textPaint, paperWidth, alignment)
            currentY = baseline + (lineHeight - textPaint.textSize)
        }

        currentY = drawReceiptFooter(context, canvas, currentY, paperWidth, textPaint, lineHeight)
        // Layout does not depend on canvas height, so the second pass ends at the same y and fits.
        // Content ending at 950 needs 990 > 900, so it redraws at 991 and crops to 990.
        if (currentY + 40 > canvasHeight) {
            bitmap.recycle()
            return createTestReceiptBitmap(context, (currentY + 40).toInt() + 1)
        }
        return cropBitmap(bitmap, (currentY + 40).toInt())
    }

    /**
     * getJSONArray and getJSONObject throw when "cart" or "addons" is not an array or an entry is
     * not an object; missing optional fields fall back through optString.
     */
    @Throws(JSONException::class)
    fun createKitchenOrderBitmap(context: Context, orderData: JSONObject, canvasHeight: Int = 1800): Bitmap {
        val paperWidth =
            PrinterSettingsStore.getPrinterWidth(context)
        val fontSize = PrinterSettingsStore.getTextSizePx(context)
        val headerSize =
            PrinterSettingsStore.getHeaderTextSizePx(context)
        val lineHeight =
            PrinterSettingsStore.getLineHeight(context)
        val alignment =
            PrinterSettingsStore.getAlignment(context)

        // The kitchen canvas starts at 1800 px; a longer ticket is drawn again on a canvas its height.
        val bitmap = Bitmap.createBitmap(paperWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val headerPaint = Paint().apply {
            color = Color.BLACK
            textSize = headerSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = fontSize
            // Kitchen body text is always bold, unlike the test print, which follows the stored
            // setting.
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        var currentY = 0f
        currentY = drawReceiptHeader(context, canvas, currentY, paperWidth, textPaint, headerPaint, lineHeight)

        // The title baseline is the header text size below the current y, and the next row starts
        // a full lineHeight below that baseline.
        currentY += headerPaint.textSize
        drawAlignedText(canvas, LanguageHelper.getString(context, "kitchen_order", "Kitchen Order"), currentY, headerPaint, paperWidth, alignment)
        currentY += lineHeight

        val orderId = orderData.optString("orderid", "")
        if (orderId.isNotEmpty()) {
            currentY += textPaint.textSize
            drawAlignedText(canvas, "Order #$orderId", currentY, textPaint, paperWidth, alignment)
            currentY += lineHeight
        }

        if (orderData.has("cart")) {
            val cartItems = orderData.getJSONArray("cart")
            for (i in 0 until cartItems.length()) {
                val item     = cartItems.getJSONObject(i)
                val qty      = item.optString("quantity", "1")
                // Falls back from menuname to menucode, then to "Item".
                val menuName = item.optString("menuname", item.optString("menucode", "Item"))
                currentY = drawAlignedMultiline(canvas, "$qty x $menuName", currentY, textPaint, paperWidth, alignment, lineHeight)

                if (item.has("addons")) {
                    val addons = item.getJSONArray("addons")
                    for (j in 0 until addons.length()) {
                        val addon     = addons.getJSONObject(j)
                        // Prefers combo_menu_name over menuname; add-ons with neither are skipped,
                        // and add-on lines are not wrapped.
                        val addonName = addon.optString("combo_menu_name", addon.optString("menuname", ""))
                        if (addonName.isNotEmpty()) {
                            currentY += textPaint.textSize
                            drawAlignedText(canvas, "  + $addonName", currentY, textPaint, paperWidth, alignment)
                            currentY += lineHeight - textPaint.textSize
                        }
                    }
                }

                val note = item.optString("specialinstruction", "")
                if (note.isNotEmpty()) {
                    currentY = drawAlignedMultiline(
                        canvas, "  Note: $note", currentY, textPaint, paperWidth, alignment, lineHeight
                    )
                }

                // Each item ends with the stored receipt spacing, a dotted rule, then half a
                // lineHeight before the next item.
                currentY += getReceiptLineSpacing(context)
                val linePaint = Paint().apply { color = Color.BLACK; strokeWidth = 2f }
                drawDottedLine(canvas, currentY, paperWidth, linePaint)
                currentY += lineHeight / 2f
            }
        }

        currentY = drawReceiptFooter(context, canvas, currentY, paperWidth, textPaint, lineHeight)
        // Same regrowth as the test print; the whole order is laid out again from orderData on the
        // taller canvas.
        if (currentY + 40 > canvasHeight) {
            bitmap.recycle()
            return createKitchenOrderBitmap(context, orderData, (currentY + 40).toInt() + 1)
        }
        return cropBitmap(bitmap, (currentY + 40).toInt())
    }

    private fun cropBitmap(bitmap: Bitmap, height: Int): Bitmap {
        // Clamps to the range 1 to the canvas height. The callers draw a receipt longer than their
        // canvas again on a taller one, so nothing drawn is cut off here.
        val safeHeight = height.coerceIn(1, bitmap.height)
        // When no crop is needed the same bitmap comes back; otherwise the top part is copied and
        // the original recycled, so callers must keep only the returned bitmap.
        if (safeHeight == bitmap.height) return bitmap
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, safeHeight)
        bitmap.recycle()
        return cropped
    }

    // Greedy word wrap on spaces; a single word wider than maxWidth stays on its own line.
    private fun breakTextIntoLines(text: String, paint: Paint, maxWidth: Int): List<String> {
        // Empty text yields no rows, so callers draw nothing and keep their y.
        if (text.isEmpty()) return emptyList()
        val lines   = mutableListOf<String>()
        // Splits on single spaces only; runs of spaces give empty words, which keep their spaces
        // inside a row.
        val words   = text.split(" ")
        var current = StringBuilder()

        for (word in words) {
            // Each word is tried on the current row: with maxWidth 100, words 40 px wide and a 10
            // px space, "aa bb" (90) fits, "aa bb cc" (140) does not, giving rows "aa bb" and
            // "cc".
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(candidate) <= maxWidth) {
                if (current.isNotEmpty()) current.append(' ')
                current.append(word)
            } else {
                if (current.isNotEmpty()) lines.add(current.toString())
                current = StringBuilder(word)
            }
        }
        // Flushes the last partly filled row, which the loop never adds itself.
        if (current.isNotEmpty()) lines.add(current.toString())
        return lines
    }
}
