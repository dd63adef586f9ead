package com.pridalin.poswebprint

import android.content.Context
import java.util.Locale

/**
 * Shared text formatting and status-string logic for receipts.
 * [translateDeliveryType] and [translatePaymentType] accept mixed
 * English/German tokens, while [toTitleCase] produces consistent
 * display casing.
 */
internal object ReceiptTextHelper {

    /**
     * Lower-case with the first character of each whitespace-separated
     * word upper-cased; runs of whitespace collapse to a single space.
     */
    fun toTitleCase(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return trimmed
        val locale = Locale.getDefault()
        // Everything is lower-cased first, so "TAKE AWAY" becomes "Take Away".
        return trimmed.lowercase(locale)
            .split(Regex("\\s+"))
            .joinToString(" ") { word ->
                if (word.isNotEmpty()) {
                    val first = word[0]
                    // titlecase rather than uppercase, so digraph letters get their title form.
                    // First characters that are not lower-case, such as digits, are kept
                    // unchanged.
                    val upperFirst = if (first.isLowerCase()) first.titlecase(Locale.getDefault()) else first.toString()
                    upperFirst + word.substring(1)
                } else {
                    word
                }
            }
    }

    /**
     * Translate the delivery-type token to the active language. German
     * tokens ("Zum Mitnehmen", "Lieferung") and English tokens
     * ("Pickup", "Delivery") map to the same translation key.
     */
    fun translateDeliveryType(context: Context, raw: String): String {
        // Matching uses the trimmed, lower-cased token, so " LIEFERUNG " matches. Unknown values
        // fall back to the raw text, which toTitleCase trims again.
        return when (raw.trim().lowercase(Locale.getDefault())) {
            "zum mitnehmen", "pickup", "takeaway", "abholung" ->
                LanguageHelper.getString(context, "delivery_takeaway", "Takeaway")
            "lieferung", "delivery", "deliver" ->
                LanguageHelper.getString(context, "delivery_delivery", "Delivery")
            else -> toTitleCase(raw) // fallback to title-cased raw value
        }
    }

    /**
     * Translate the payment-type token to the active language. German
     * and English tokens for card, online, PayPal and cash payments are
     * recognised.
     */
    fun translatePaymentType(context: Context, raw: String): String {
        // Synonyms such as "bar", "cod" and "cash" all map to the same translation key.
        return when (raw.trim().lowercase(Locale.getDefault())) {
            "ec card", "ec-card", "kartenzahlung", "eccard" ->
                LanguageHelper.getString(context, "payment_eccard", "EC-Card")
            "online", "stripe", "online payment", "onlinezahlung" ->
                LanguageHelper.getString(context, "payment_stripe", "Online Payment")
            "paypal" ->
                LanguageHelper.getString(context, "payment_paypal", "PayPal")
            "barzahlung", "bar", "cod", "cash" ->
                LanguageHelper.getString(context, "payment_cod", "Cash")
            else -> toTitleCase(raw) // fallback to title-cased raw value
        }
    }

    /**
     * `delivery_note_status` of 0 means the order is prepared ASAP;
     * any other value means it is a pre-order. Translated to the
     * active language via LanguageHelper.
     */
    fun formatStatusLabel(context: Context, deliveryNoteStatus: Int): String {
        // Only exactly 0 means ASAP. Every other value, including negative ones, is shown as a
        // pre-order.
        return if (deliveryNoteStatus == 0) {
            LanguageHelper.getString(context, "asap", "Asap")
        } else {
            LanguageHelper.getString(context, "pre_order", "Pre-Order")
        }
    }

    /**
     * Vertical advance between consecutive body rows, never less than
     * [lineSpacing] + 4.
     */
    fun rowAdvance(textSize: Float, rowHeight: Int, lineSpacing: Int): Float =
        (rowHeight - textSize + lineSpacing).coerceAtLeast(lineSpacing + 4f)
}
