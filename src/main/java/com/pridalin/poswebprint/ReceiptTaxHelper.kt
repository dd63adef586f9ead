package com.pridalin.poswebprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import org.json.JSONObject
import kotlin.math.abs

/**
 * Shared tax-breakdown layout.
 *
 * Renders rows of `TAX NAME | NET | TAX`. The x positions are expressed
 * as fractions of the paper width:
 *   - the label wraps within ~46% of the paper width
 *   - NET column starts at ~58% of the paper width
 *   - TAX value is right-aligned at the right edge
 *
 * Reads tax amounts from order data by trying several field names in
 * order (e.g. tax_value1 then percent_tax_7).
 */
internal object ReceiptTaxHelper {

    data class TaxBreakdownRow(
        val label: String,
        val baseAmount: String,
        val vatAmount: String
    )

    /**
     * Draws the Tax breakdown section below the given [startY]. Returns
     * the new Y coordinate after all rows are rendered, or [startY]
     * unchanged when there are no non-zero rows.
     */
    fun drawTaxBreakdown(
        context: Context,
        canvas: Canvas,
        startY: Float,
        orderData: JSONObject,
        paperWidth: Int,
        bodyPaint: Paint,
        rowHeight: Int,
        lineSpacing: Int
    ): Float {
        var yPos = startY + lineSpacing

        val taxRows = buildTaxRows(context, orderData)
        /**
         * With no rows, startY is returned rather than yPos, so the lineSpacing gap before the
         * section is not added either.
         */
        if (taxRows.isEmpty()) return startY

        val taxPaint = Paint(bodyPaint).apply {
            // Tax rows use a smaller font, but never below 12. For example, body size 24 gives 14,
            // and 20 gives 12.
            textSize = (bodyPaint.textSize - 10f).coerceAtLeast(12f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            isAntiAlias = false
            color = Color.BLACK
        }

        val paperRightX = paperWidth.toFloat()
        /**
         * Width allowed for the wrapped label. For example, 576 px paper gives 264 px, and 150 px
         * paper gives 69, which is raised to 80.
         */
        val netColWidth = (paperWidth * 0.46f).toInt().coerceAtLeast(80)
        /**
         * Amounts start at this x, clear of the label area. For example, 576 px paper gives
         * 334.08.
         */
        val netXStart = paperWidth * 0.58f

        taxRows.forEach { row ->
            val netText = CurrencyHelper.formatCurrency(context, row.baseAmount)
            val taxText = CurrencyHelper.formatCurrency(context, row.vatAmount)

            val wrappedLabel = ReceiptLayoutHelper.breakTextIntoLinesPublic(
                row.label,
                taxPaint,
                netColWidth
            )

            // Forces at least one pass, so the amounts are drawn even if wrapping returns no
            // lines.
            val lineCount = maxOf(wrappedLabel.size, 1)
            for (i in 0 until lineCount) {
                val baseline = yPos + taxPaint.textSize
                if (i < wrappedLabel.size) {
                    canvas.drawText(wrappedLabel[i], 0f, baseline, taxPaint)
                }
                if (i == 0) {
                    canvas.drawText(netText, netXStart, baseline, taxPaint)
                    val taxWidth = taxPaint.measureText(taxText)
                    canvas.drawText(taxText, paperRightX - taxWidth, baseline, taxPaint)
                }
                // Row height is 85% of rowHeight, at least 24. With textSize 14, rowHeight 30 and
                // lineSpacing 4, the height is 25 and the advance is 25 - 14 + 4 = 15.
                yPos = baseline + ReceiptTextHelper.rowAdvance(taxPaint.textSize, (rowHeight * 0.85f).toInt().coerceAtLeast(24), lineSpacing)
            }
            yPos += 2f
        }

        return yPos
    }

    fun buildTaxRows(context: Context, orderData: JSONObject): List<TaxBreakdownRow> {
        val rows = listOf(
            TaxBreakdownRow(
                label = orderData.optString("tax_name1", "").takeIf { it.isNotBlank() }
                    ?: LanguageHelper.getString(context, "tax_7", "Inkl. MwSt. (7%)"),
                baseAmount = readAmount(orderData, "tax_7_base_amount"),
                vatAmount = readAmount(orderData, "tax_value1", "percent_tax_7")
            ),
            TaxBreakdownRow(
                label = orderData.optString("tax_name2", "").takeIf { it.isNotBlank() }
                    ?: LanguageHelper.getString(context, "tax_19", "Inkl. MwSt. (19%)"),
                baseAmount = readAmount(orderData, "tax_19_base_amount"),
                vatAmount = readAmount(orderData, "tax_value2", "percent_tax_19")
            ),
            TaxBreakdownRow(
                label = LanguageHelper.getString(context, "tax_0", "Inkl. MwSt. (0%)"),
                baseAmount = readAmount(orderData, "tax_0_base_amount", "tax_0_base"),
                vatAmount = readAmount(orderData, "tax_0_vat", "tax_value0")
            )
        )

        // A row is kept when either amount is non-zero. If all three are zero, the list is empty
        // and drawTaxBreakdown draws nothing.
        return rows.filter { row ->
            !isEffectivelyZero(row.baseAmount) || !isEffectivelyZero(row.vatAmount)
        }
    }

    /** Returns the first non-null, non-empty value among [keys], or "0" if none is present. */
    private fun readAmount(orderData: JSONObject, vararg keys: String): String {
        // Keys are tried in order, and the first present, non-null, non-empty value wins. A stored
        // "0" under the first key stops the search, so the later key is not consulted.
        keys.forEach { key ->
            if (!orderData.isNull(key)) {
                val value = orderData.opt(key)?.let {
                    if (it is Number) it.toString() else it.toString().trim()
                }.orEmpty()
                if (value.isNotEmpty()) {
                    return value
                }
            }
        }
        return "0"
    }

    private fun isEffectivelyZero(value: String): Boolean {
        // Text that does not parse as a number counts as zero, so such a row is dropped. The 0.005
        // threshold is half a cent: 0.004 and -0.004 count as zero, while 0.005 is kept.
        val parsed = value.trim().toDoubleOrNull() ?: return true
        return abs(parsed) < 0.005
    }
}
