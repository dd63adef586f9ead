package com.pridalin.poswebprint

import android.content.Context
import java.util.Locale

object CurrencyHelper {
    
    fun getCurrencySymbol(context: Context): String {
        // A missing or null "currency" setting is treated as EUR.
        val sharedPreferences = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        val selectedCurrency = sharedPreferences.getString("currency", "EUR") ?: "EUR"
        
        // Codes are compared case-insensitively, "DOL" is the dollar code, and any unknown code
        // prints as the euro sign.
        return when (selectedCurrency.uppercase()) {
            "DOL" -> "$" // US Dollar
            "EUR" -> "€" // Euro
            "CHF" -> "CHF" // Swiss Franc
            else -> "€" // Default to Euro
        }
    }
    
    
    /**
     * For example, "13.6" gives "$ 13.60" for DOL, "€ 13,60" for EUR and "CHF 13,60" for CHF.
     */
    fun formatCurrency(context: Context, amount: String): String {
        val sharedPreferences = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        val selectedCurrency = sharedPreferences.getString("currency", "EUR") ?: "EUR"
        
        // An empty or unparsable amount prints as 0.00 instead of failing.
        val amountValue = amount.toDoubleOrNull() ?: 0.0
        
        // Round to 2 decimal places
        val roundedAmount = String.format(Locale.US, "%.2f", amountValue).toDouble()
        
        // Format according to currency rules (EUR shows comma, USD shows dot)
        val formattedAmount = when (selectedCurrency.uppercase()) {
            "DOL" -> String.format(Locale.US, "%.2f", roundedAmount) // Dot for USD
            "EUR" -> String.format(Locale.US, "%.2f", roundedAmount).replace(".", ",") // Comma for EUR
            "CHF" -> String.format(Locale.US, "%.2f", roundedAmount).replace(".", ",") // Comma for CHF
            else -> String.format(Locale.US, "%.2f", roundedAmount).replace(".", ",") // Comma for default
        }
        
        // Get currency symbol and position it correctly
        val currencySymbol = getCurrencySymbol(context)
        
        // Always put symbol in front: "€ 13,60" for EUR, "$ 13.60" for USD
        return "$currencySymbol $formattedAmount"
    }
    
    /**
     * This follows the same rules as formatCurrency without the symbol, so "13.6" gives "13,60"
     * for EUR.
     */
    fun formatAmountOnly(context: Context, amount: String): String {
        val sharedPreferences = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        val selectedCurrency = sharedPreferences.getString("currency", "EUR") ?: "EUR"
        
        val amountValue = amount.toDoubleOrNull() ?: 0.0
        
        // Round to 2 decimal places
        val roundedAmount = String.format(Locale.US, "%.2f", amountValue).toDouble()
        
        // Format according to currency rules (EUR shows comma, USD shows dot)
        return when (selectedCurrency.uppercase()) {
            "DOL" -> String.format(Locale.US, "%.2f", roundedAmount) // Dot for USD
            "EUR" -> String.format(Locale.US, "%.2f", roundedAmount).replace(".", ",") // Comma for EUR
            "CHF" -> String.format(Locale.US, "%.2f", roundedAmount).replace(".", ",") // Comma for CHF
            else -> String.format(Locale.US, "%.2f", roundedAmount).replace(".", ",") // Comma for default
        }
    }
    
    fun getCurrencySymbolForPrint(context: Context): String {
        return getCurrencySymbol(context)
    }
}
