/*
 * Reads receipt-printing settings from one private SharedPreferences file and clamps each numeric
 * value into a fixed range, so callers get usable numbers even when stored data is out of range.
 * The parse and normalize functions apply the same ranges and defaults to raw string input and
 * fall back on anything unparsable. Text size, header size, spacing pixels and line height are all
 * derived from the font size and spacing level on every call, with nothing cached, so they always
 * follow what is currently stored.
 */
package com.pridalin.poswebprint

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object PrinterSettingsStore {
    const val PREFS_NAME = "AppSettings"
    const val KEY_PRINTER_WIDTH = "printer_width_px"
    const val KEY_FONT_SIZE = "receipt_font_size"
    const val KEY_LINE_HEIGHT_ADJUST = "line_height_adjust"
    const val KEY_LANGUAGE = "language"
    const val KEY_ALIGNMENT = "text_alignment"
    const val KEY_KITCHEN = "kitchen_receipt_enabled"
    const val KEY_HEADER_LOGO = "header_logo_path"
    const val KEY_RESTAURANT_NAME = "header_restaurant_name"
    const val KEY_RESTAURANT_NUMBER = "header_restaurant_number"
    const val KEY_RESTAURANT_WEBSITE = "header_restaurant_website"
    const val KEY_RESTAURANT_ADDRESS = "header_restaurant_address"
    const val KEY_VAT_ID = "header_vat_id"
    const val KEY_STORE_ID = "header_store_id"
    const val KEY_FOOTER_TEXT = "footer_text"

    /**
     * getLanguage only ever returns one of these two values, because normalizeLanguage maps every
     * input onto them.
     */
    const val LANGUAGE_GERMAN = "gr"
    const val LANGUAGE_ENGLISH = "en"

    const val DEFAULT_PRINTER_WIDTH = 550
    const val MIN_PRINTER_WIDTH = 100
    const val MAX_PRINTER_WIDTH = 1200

    const val DEFAULT_FONT_SIZE = 35
    const val MIN_FONT_SIZE = 25
    const val MAX_FONT_SIZE = 50
    const val DEFAULT_LINE_SPACING = 4
    const val MIN_LINE_SPACING = 1
    const val MAX_LINE_SPACING = 6

    const val DEFAULT_LANGUAGE = LANGUAGE_GERMAN
    const val DEFAULT_ALIGNMENT = "center"

    /**
     * Every allowed value, inclusive at both ends: 26 font sizes from 25 to 50, and spacing levels
     * 1 to 6.
     */
    val FONT_SIZE_OPTIONS = (MIN_FONT_SIZE..MAX_FONT_SIZE).toList()
    val LINE_SPACING_OPTIONS = (MIN_LINE_SPACING..MAX_LINE_SPACING).toList()

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A stored width outside 100..1200 is clamped, so 50 reads back as 100 and 5000 as 1200.
     */
    fun getPrinterWidth(context: Context): Int =
        getPrefs(context).getInt(KEY_PRINTER_WIDTH, DEFAULT_PRINTER_WIDTH)
            .coerceIn(MIN_PRINTER_WIDTH, MAX_PRINTER_WIDTH)

    fun getFontSize(context: Context): Int =
        getPrefs(context).getInt(KEY_FONT_SIZE, DEFAULT_FONT_SIZE)
            .coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)

    fun getTextSizePx(context: Context): Float = getFontSize(context).toFloat()

    /**
     * The header is two pixels larger than body text, so the default 35 gives 37f.
     */
    fun getHeaderTextSizePx(context: Context): Float = (getFontSize(context) + 2).toFloat()

    fun getLineSpacingLevel(context: Context): Int =
        getPrefs(context).getInt(KEY_LINE_HEIGHT_ADJUST, DEFAULT_LINE_SPACING)
            .coerceIn(MIN_LINE_SPACING, MAX_LINE_SPACING)

    /**
     * Null, blank or non-numeric input returns the fallback, and the fallback itself is not
     * clamped. Numeric input is clamped, so "9" gives 6 and "0" gives 1.
     */
    fun parseLineSpacingLevel(value: String?, fallback: Int = DEFAULT_LINE_SPACING): Int =
        value?.toIntOrNull()?.coerceIn(MIN_LINE_SPACING, MAX_LINE_SPACING) ?: fallback

    fun getReceiptLineSpacingPx(context: Context): Int {
        val level = getLineSpacingLevel(context)
        // Spacing in pixels is twice the level, so the default level 4 gives 8.
        return level * 2
    }

    // Text size plus fixed padding, widened by 4px per spacing level above the minimum; never below 28px.
    fun getLineHeight(context: Context): Int {
        // With the defaults, font 35 and level 4, the delta is (4-1)*4 = 12, giving 35 + 14 + 12 =
        // 61.
        val spacingDelta = (getLineSpacingLevel(context) - 1) * 4
        val height = (getTextSizePx(context) + 14 + spacingDelta).toInt()
        return height.coerceAtLeast(28)
    }

    fun getLanguage(context: Context): String {
        // A stored null also falls back to the default, and any stored text is passed through
        // normalization.
        val stored = getPrefs(context).getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
        return normalizeLanguage(stored)
    }

    fun normalizeLanguage(value: String?): String {
        // Trimming and lowercasing with Locale.ROOT keeps the match independent of the device
        // locale, so " English " gives "en". Null or an unrecognised value gives German.
        return when (value?.trim()?.lowercase(Locale.ROOT)) {
            "en", "english" -> LANGUAGE_ENGLISH
            "gr", "de", "deutsch", "german" -> LANGUAGE_GERMAN
            else -> LANGUAGE_GERMAN
        }
    }

    /**
     * Unlike normalizeAlignment, the stored value is returned as is, without checking it against
     * left, center or right.
     */
    fun getAlignment(context: Context): String =
        getPrefs(context).getString(KEY_ALIGNMENT, DEFAULT_ALIGNMENT) ?: DEFAULT_ALIGNMENT

    fun isKitchenReceiptEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_KITCHEN, false)

    fun getHeaderLogoPath(context: Context): String =
        getPrefs(context).getString(KEY_HEADER_LOGO, "") ?: ""

    fun getFooterText(context: Context): String =
        getPrefs(context).getString(KEY_FOOTER_TEXT, "") ?: ""

    /**
     * Reads six fields in a fixed order: name, number, website, address, VAT id and store id.
     * Values are trimmed, and blank or whitespace-only fields are dropped, so the list may be
     * empty.
     */
    fun getHeaderLines(context: Context): List<String> {
        val prefs = getPrefs(context)
        val lines = listOf(
            prefs.getString(KEY_RESTAURANT_NAME, "") ?: "",
            prefs.getString(KEY_RESTAURANT_NUMBER, "") ?: "",
            prefs.getString(KEY_RESTAURANT_WEBSITE, "") ?: "",
            prefs.getString(KEY_RESTAURANT_ADDRESS, "") ?: "",
            prefs.getString(KEY_VAT_ID, "") ?: "",
            prefs.getString(KEY_STORE_ID, "") ?: ""
        )
        return lines
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun parseFontSize(value: String?, fallback: Int = DEFAULT_FONT_SIZE): Int =
        value?.toIntOrNull()?.coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE) ?: fallback

    /**
     * Same rules as parseFontSize, using the width range 100..1200.
     */
    fun parsePrinterWidth(value: String?, fallback: Int = DEFAULT_PRINTER_WIDTH): Int =
        value?.toIntOrNull()?.coerceIn(MIN_PRINTER_WIDTH, MAX_PRINTER_WIDTH) ?: fallback

    /**
     * Matching is case-insensitive and the lowercased value is returned, so "LEFT" gives "left".
     * Any other value, or null, gives "center".
     */
    fun normalizeAlignment(value: String?): String =
        when (value?.lowercase(Locale.ROOT)) {
            "left", "center", "right" -> value.orEmpty().lowercase(Locale.ROOT)
            else -> DEFAULT_ALIGNMENT
        }
}
