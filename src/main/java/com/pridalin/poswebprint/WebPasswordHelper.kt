package com.pridalin.poswebprint

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Keeps the logins that the web pages offer to save, one per origin.
 */
object WebPasswordHelper {
    private const val PREFS_NAME = "WebPasswords"

    private fun getPrefs(activity: Activity) =
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Asks before saving; a blank username or password is ignored.
     */
    fun handlePasswordSubmit(activity: Activity, origin: String, username: String, password: String) {
        if (username.isBlank() || password.isBlank()) return

        AlertDialog.Builder(activity)
            .setTitle(R.string.save_password_title)
            .setMessage(R.string.save_password_message)
            .setPositiveButton(R.string.save) { _, _ ->
                val credentials = JSONObject()
                    .put("username", username)
                    .put("password", password)
                getPrefs(activity).edit().putString(origin, credentials.toString()).apply()
                Toast.makeText(activity, R.string.password_saved, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    /**
     * Returns {"username":..,"password":..} for a saved origin, or {} when none is saved.
     */
    fun getSavedCredentialsJson(activity: Activity, origin: String): String =
        getPrefs(activity).getString(origin, null) ?: "{}"
}
