/*
 * Shows and manages download notifications for a foreground service that other code drives through
 * intents built by the companion helpers. startOrUpdate sends ACTION_UPDATE with progress extras,
 * and each one reposts a single ongoing progress notification through startForeground.
 * showCompleted posts a separate tap-to-play notification and stops the service once
 * DownloadManagerHelper reports no active downloads. The notification's cancel button sends
 * ACTION_CANCEL, which only forwards the download ID to DownloadManagerHelper. The channel is
 * created in onCreate, before any notification is built.
 */
package com.lanmeren.app.data.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.lanmeren.app.MainActivity
import com.lanmeren.app.R
import com.lanmeren.app.ui.player.PlayerActivity

class LanmerenDownloadService : Service() {

    /**
     * Assigned in onCreate and used for both channel creation and completion notifications.
     */
    private lateinit var notificationManager: NotificationManager

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent with no action is ignored, and START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        val action = intent?.action ?: return START_NOT_STICKY

        // Cancel is handled before any notification work, so it never touches foreground state; a
        // missing or blank ID is silently dropped.
        if (action == ACTION_CANCEL) {
            val downloadId = intent.getStringExtra(EXTRA_DOWNLOAD_ID)
            if (!downloadId.isNullOrBlank()) {
                DownloadManagerHelper.getInstance(this).cancelDownload(downloadId)
            }
            return START_NOT_STICKY
        }

        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Downloading Video"
        val subtitle = intent.getStringExtra(EXTRA_SUBTITLE) ?: ""
        
        when (action) {
            ACTION_START, ACTION_UPDATE -> {
                // Out-of-range values are clamped, so 130 becomes 100 and -5 becomes 0.
                val progress = intent.getIntExtra(EXTRA_PROGRESS, 0).coerceIn(0, 100)
                val speed = intent.getStringExtra(EXTRA_SPEED) ?: ""
                val size = intent.getStringExtra(EXTRA_SIZE) ?: ""
                val downloadId = intent.getStringExtra(EXTRA_DOWNLOAD_ID) ?: ""
                
                val notification = buildProgressNotification(
                    title = title,
                    subtitle = subtitle,
                    progress = progress,
                    speed = speed,
                    size = size,
                    downloadId = downloadId
                )

                // On Q and later the data-sync type is passed; if that throws, the plain
                // two-argument call is retried, and a second failure is swallowed.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Every start or update reposts under the fixed NOTIFICATION_ID, so
                        // progress replaces one notification instead of stacking new ones.
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    } else {
                        startForeground(NOTIFICATION_ID, notification)
                    }
                } catch (_: Throwable) {
                    try { startForeground(NOTIFICATION_ID, notification) } catch (_: Throwable) {}
                }
            }
            ACTION_COMPLETED -> {
                val completedTitle = intent.getStringExtra(EXTRA_TITLE) ?: "Download Complete"
                val localPath = intent.getStringExtra(EXTRA_LOCAL_PATH) ?: ""
                val finalNotification = buildCompletedNotification(completedTitle, subtitle, localPath)
                // Gives each completion its own ID in 1000..100999; for example, a clock ending in
                // ...123456 gives 23456 + 1000 = 24456. Earlier completion notifications stay
                // visible unless two times collide modulo 100000.
                val completedNotificationId = (System.currentTimeMillis() % 100000).toInt() + 1000
                try {
                    notificationManager.notify(completedNotificationId, finalNotification)
                } catch (_: Throwable) {}
                
                // If no active downloads remain, stop foreground running state
                val activeCount = DownloadManagerHelper.getInstance(this).activeDownloadCount
                // Foreground state and the service end only when the helper reports zero or fewer
                // active downloads.
                if (activeCount <= 0) {
                    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
                    stopSelf()
                }
            }
            ACTION_STOP -> {
                try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
                stopSelf()
            }
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildProgressNotification(
        title: String,
        subtitle: String,
        progress: Int,
        speed: String,
        size: String,
        downloadId: String
    ): Notification {
        // Tapping the progress notification opens MainActivity with request code 0.
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags)

        // Cancel action
        val cancelIntent = Intent(this, LanmerenDownloadService::class.java).apply {
            action = ACTION_CANCEL
            putExtra(EXTRA_DOWNLOAD_ID, downloadId)
        }
        // The request code is fixed at 1, and FLAG_UPDATE_CURRENT replaces the extras, so the one
        // cancel button always carries the downloadId of the most recent update.
        val cancelPendingIntent = PendingIntent.getService(this, 1, cancelIntent, pendingFlags)

        // Joins the non-empty parts. Progress 42, speed "1.2 MB/s" and empty size give "42% • 1.2
        // MB/s • ". If progress is 0 and both strings are blank, the fallback text is used.
        val sizePercentText = buildString {
            if (progress > 0) append("$progress% • ")
            if (speed.isNotBlank()) append("$speed • ")
            if (size.isNotBlank()) append(size)
        }.takeIf { it.isNotBlank() } ?: "Downloading video in high speed…"

        // A progress of 0 or less shows an indeterminate bar. Ongoing makes the notification
        // non-dismissible, and alert-once keeps later updates silent. The action button fires the
        // ACTION_CANCEL PendingIntent.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download_notif)
            .setContentTitle(title)
            .setContentText(sizePercentText)
            .setSubText(subtitle.ifBlank { "LanmeRen Downloader" })
            .setProgress(100, progress, progress <= 0)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Pause", cancelPendingIntent)
            .build()
    }

    private fun buildCompletedNotification(title: String, subtitle: String, localPath: String): Notification {
        // The play intent is built from the downloaded file's local path and title.
        val playIntent = PlayerActivity.createOfflineIntent(this, localPath, title).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        
        // A time-based request code gives each completion its own PendingIntent instead of
        // overwriting an earlier one's extras, unless two codes collide modulo 10000.
        val playPendingIntent = PendingIntent.getActivity(
            this, 
            (System.currentTimeMillis() % 10000).toInt(), 
            playIntent, 
            pendingFlags
        )

        // Auto-cancel removes the notification once it is tapped.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download_done_notif)
            .setContentTitle("Download Complete: $title")
            .setContentText("Tap to watch offline now • $subtitle")
            .setContentIntent(playPendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only on O and later. Low importance, no badge and no vibration keep
        // frequent progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows real-time progress and notifications for downloaded movies and series"
                setShowBadge(false)
                enableVibration(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        private const val TAG = "LanmerenDownloadService"
        const val CHANNEL_ID = "lanmeren_downloads_channel"
        const val CHANNEL_NAME = "Movie & Episode Downloads"
        const val NOTIFICATION_ID = 9001

        const val ACTION_START = "com.lanmeren.app.download.ACTION_START"
        const val ACTION_UPDATE = "com.lanmeren.app.download.ACTION_UPDATE"
        const val ACTION_COMPLETED = "com.lanmeren.app.download.ACTION_COMPLETED"
        const val ACTION_STOP = "com.lanmeren.app.download.ACTION_STOP"
        const val ACTION_CANCEL = "com.lanmeren.app.download.ACTION_CANCEL"

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_SUBTITLE = "extra_subtitle"
        const val EXTRA_PROGRESS = "extra_progress"
        const val EXTRA_SPEED = "extra_speed"
        const val EXTRA_SIZE = "extra_size"
        const val EXTRA_DOWNLOAD_ID = "extra_download_id"
        const val EXTRA_LOCAL_PATH = "extra_local_path"

        /**
         * Always sends ACTION_UPDATE. On O and later the intent goes through
         * startForegroundService, which requires the service to call startForeground promptly, and
         * the update branch does so every time. Failures are logged, not thrown.
         */
        fun startOrUpdate(
            context: Context,
            title: String,
            subtitle: String,
            progress: Int,
            speed: String,
            size: String,
            downloadId: String
        ) {
            try {
                val intent = Intent(context, LanmerenDownloadService::class.java).apply {
                    action = ACTION_UPDATE
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_SUBTITLE, subtitle)
                    putExtra(EXTRA_PROGRESS, progress)
                    putExtra(EXTRA_SPEED, speed)
                    putExtra(EXTRA_SIZE, size)
                    putExtra(EXTRA_DOWNLOAD_ID, downloadId)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Could not startForegroundService: ${e.message}")
            }
        }

        /**
         * Uses plain startService, and the completed branch never calls startForeground.
         */
        fun showCompleted(context: Context, title: String, subtitle: String, localPath: String) {
            try {
                val intent = Intent(context, LanmerenDownloadService::class.java).apply {
                    action = ACTION_COMPLETED
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_SUBTITLE, subtitle)
                    putExtra(EXTRA_LOCAL_PATH, localPath)
                }
                context.startService(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "Could not notify download completion: ${e.message}")
            }
        }

        /**
         * Tells the service to drop its foreground notification and stop itself; any failure to
         * send the intent is ignored.
         */
        fun stop(context: Context) {
            try {
                val intent = Intent(context, LanmerenDownloadService::class.java).apply {
                    action = ACTION_STOP
                }
                context.startService(intent)
            } catch (_: Throwable) {}
        }
    }
}
