package com.pridalin.poswebprint

import android.content.Context
import org.json.JSONObject
import java.io.IOException

object LanguageHelper {
    /**
     * The cache is keyed by language code, and an unreadable file is cached as an empty object
     * until clearCache runs.
     */
    private val languageCache = mutableMapOf<String, JSONObject>()
    var changeGeneration: Int = 0
        private set

    /**
     * Lookup order is the current language, then English, then defaultText, which defaults to the
     * key itself, and any exception also yields defaultText.
     */
    fun getString(context: Context, key: String, defaultText: String = key): String {
        return try {
            val currentLanguage = getLanguageCode(context)
            val languageFile = getLanguageFile(context, currentLanguage)

            // Try to get the translation from the current language
            if (languageFile.has(key)) {
                return languageFile.getString(key)
            }

            // If not found in current language, try English as fallback
            if (currentLanguage != "en") {
                val englishFile = getLanguageFile(context, "en")
                if (englishFile.has(key)) {
                    return englishFile.getString(key)
                }
            }

            // If still not found, return the default text
            defaultText
        } catch (e: Exception) {
            e.printStackTrace()
            defaultText
        }
    }
    
    private fun getLanguageCode(context: Context): String {
        return PrinterSettingsStore.getLanguage(context)
    }
    
    private fun getLanguageFile(context: Context, languageCode: String): JSONObject {
        // Malformed JSON throws a JSONException, which is not an IOException, so nothing is
        // cached, getString returns defaultText, and the file is read again on the next call.
        return languageCache.getOrPut(languageCode) {
            try {
                val fileName = "$languageCode.json"
                val inputStream = context.assets.open("language_files/$fileName")
                val jsonString = inputStream.bufferedReader().use { it.readText() }
                JSONObject(jsonString)
            } catch (e: IOException) {
                e.printStackTrace()
                JSONObject() // Return empty JSON object if the file can't be read
            }
        }
    }
    
    fun clearCache() {
        languageCache.clear()
    }

    /**
     * Clears the cache and increments the change generation.
     */
    fun notifyLanguageChanged() {
        clearCache()
        changeGeneration += 1
    }
}
