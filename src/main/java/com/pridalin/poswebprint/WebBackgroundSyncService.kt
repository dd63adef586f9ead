/*
 * Keeps the app running as a data-sync foreground service with no binding. start() launches it in
 * foreground mode, onCreate posts its ongoing notification, and stop() ends it.
 */
package com.pridalin.poswebprint

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class WebBackgroundSyncService : Service() {

    companion object {
        private const val FOREGROUND_NOTIFICATION_ID = 1001

        fun start(context: Context) {
            val intent = Intent(context, WebBackgroundSyncService::class.java)
            // A service started this way must call startForeground shortly after, which onCreate
            // does.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WebBackgroundSyncService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Channels are created before the notification is built, since on Android 8+ a
        // notification needs an existing channel.
        WebNotificationHelper.ensureChannels(this)
        val notification = WebNotificationHelper.buildForegroundNotification(this)
        ServiceCompat.startForeground(
            this,
            FOREGROUND_NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system recreate the service after killing it.
        return START_STICKY
    }
}
