/*
 * Creates the app's two notification channels and builds notifications on them: an ongoing,
 * low-importance one for WebBackgroundSyncService that opens MainMenuActivity on tap, and
 * default-importance ones showing a page's title and message. showNotification creates the
 * channels itself; buildForegroundNotification does not, so its caller must have run
 * ensureChannels first.
 */
package com.pridalin.poswebprint

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object WebNotificationHelper {
    private const val CHANNEL_BACKGROUND_SYNC = "background_sync"
    private const val CHANNEL_WEB_NOTIFICATIONS = "web_notifications"
    private const val REQUEST_POST_NOTIFICATIONS = 101

    /**
     * Creating a channel whose id already exists only updates its name, so this can run before
     * every notification without making duplicates.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_BACKGROUND_SYNC,
                context.getString(R.string.background_sync_running),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_WEB_NOTIFICATIONS,
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    /**
     * The ongoing notification of WebBackgroundSyncService; a tap opens the app.
     */
    fun buildForegroundNotification(context: Context): Notification {
        // Request code 0 and a plain intent give every call the same PendingIntent; an explicit
        // mutability flag is required for apps targeting Android 12 and later.
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainMenuActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(context, CHANNEL_BACKGROUND_SYNC)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.background_sync_running))
            .setContentText(context.getString(R.string.background_sync_message))
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }

    fun showNotification(activity: Activity, title: String, message: String) {
        // Only Android 13 and later need this runtime grant. The request is answered
        // asynchronously, so this notification is still posted before the user decides and may be
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_POST_NOTIFICATIONS
            )
        }
        ensureChannels(activity)
        val notification = NotificationCompat.Builder(activity, CHANNEL_WEB_NOTIFICATIONS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        // Each notification gets its own id, so a new one does not replace the last.
        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(System.currentTimeMillis().toInt(), notification)
    }
}
