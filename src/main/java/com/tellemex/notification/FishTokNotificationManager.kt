/*
 * Builds and posts the app's notifications for new catches, direct messages, live streams and
 * server-sent alerts. Each public show method composes the text, picks a channel and a
 * notification id, then passes everything to sendNotification. That shared routine can queue a
 * database record on a background coroutine, checks the notification permission, builds a tap
 * intent to MainActivity that carries the type and related id, and posts the notification. On
 * Android 8.0 and later, initNotificationChannels should run before any alert, so the channel ids
 * used here already exist.
 */
package com.tellemex.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.tellemex.MainActivity
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.model.FishTokNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no mutable state. Callers share only the three public channel-id constants.
 */
object FishTokNotificationManager {
    const val CHANNEL_FEED_ALERTS = "fishtok_feed_alerts"
    const val CHANNEL_MESSAGES = "fishtok_messages"
    const val CHANNEL_GENERAL = "fishtok_general"

    /**
     * Base ids: per-item alerts add (id % 100). For non-negative ids, posts land in 1001..1100 and
     * messages in 1101..1200, so the two ranges never collide.
     */
    private const val NOTIFICATION_ID_NEW_POST = 1001
    private const val NOTIFICATION_ID_MESSAGE = 1101

    /**
     * Creates the FishTok notification channels (Android 8.0+)
     */
    fun initNotificationChannels(context: Context) {
        // Channels exist only from API 26. On older versions this does nothing, and
        // NotificationCompat ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val feedAlertsChannel = NotificationChannel(
                CHANNEL_FEED_ALERTS,
                "FishTok Feed Updates",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts whenever a new catch or fishing video is added to the feed"
                enableLights(true)
                enableVibration(true)
            }

            val messagesChannel = NotificationChannel(
                CHANNEL_MESSAGES,
                "FishTok Messages & Calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Direct messages from anglers and marketplace inquiries"
                enableLights(true)
                enableVibration(true)
            }

            val generalChannel = NotificationChannel(
                CHANNEL_GENERAL,
                "FishTok Community & Tides",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Community announcements, tide updates and fishing conditions"
            }

            // Re-creating a channel with an existing id keeps the user's settings, so calling this
            // at every app start is harmless.
            notificationManager.createNotificationChannels(listOf(feedAlertsChannel, messagesChannel, generalChannel))
        }
    }

    /**
     * A user posted a new catch or video.
     */
    fun showNewPostAlert(context: Context, anglerName: String, fishType: String, location: String, videoId: Int, saveToDb: Boolean = true) {
        val title = "🎣 New Catch on FishTok Feed!"
        val message = "@$anglerName just posted a new $fishType catch in $location"

        sendNotification(
            context = context,
            channelId = CHANNEL_FEED_ALERTS,
            notificationId = NOTIFICATION_ID_NEW_POST + (videoId % 100),
            title = title,
            message = message,
            type = "NEW_POST",
            relatedId = videoId,
            saveToDb = saveToDb
        )
    }

    /**
     * A new private message from a user.
     */
    fun showMessageAlert(context: Context, sender: String, messageContent: String, userId: Int, saveToDb: Boolean = true) {
        val title = "💬 Message from @$sender"

        // Play the message notification sound
        FishTokSoundManager.playMessageNotificationSound(context, true)

        sendNotification(
            context = context,
            channelId = CHANNEL_MESSAGES,
            notificationId = NOTIFICATION_ID_MESSAGE + (userId % 100),
            title = title,
            message = messageContent,
            type = "MESSAGE",
            relatedId = userId,
            saveToDb = saveToDb
        )
    }

    /**
     * Someone goes live fishing.
     */
    fun showLiveAlert(context: Context, broadcaster: String, streamTitle: String, saveToDb: Boolean = true) {
        val title = "🔴 @$broadcaster is NOW LIVE!"

        sendNotification(
            context = context,
            channelId = CHANNEL_FEED_ALERTS,
            notificationId = 1501,
            title = title,
            message = streamTitle,
            type = "LIVE",
            relatedId = null,
            saveToDb = saveToDb
        )
    }

    /**
     * Shows an alert received from the server; messages and calls use the messages channel
     */
    fun showServerAlert(context: Context, title: String, message: String, type: String, relatedId: Int?, notificationId: Int) {
        // Only "MESSAGE" and "CALL" go to the messages channel. Every other type, including
        // "NEW_POST" or "LIVE" from the server, uses the general channel.
        val channel = if (type == "MESSAGE" || type == "CALL") CHANNEL_MESSAGES else CHANNEL_GENERAL
        // Server alerts are never written to the local database, and the caller supplies the id
        // directly.
        sendNotification(
            context = context,
            channelId = channel,
            notificationId = notificationId,
            title = title,
            message = message,
            type = type,
            relatedId = relatedId,
            saveToDb = false
        )
    }

    private fun sendNotification(
        context: Context,
        channelId: String,
        notificationId: Int,
        title: String,
        message: String,
        type: String,
        relatedId: Int?,
        saveToDb: Boolean
    ) {
        // 1. Save to database notification list if requested
        if (saveToDb) {
            // The insert is fire-and-forget and is not awaited. It runs before the permission
            // check, so the record is stored even if no notification appears.
            CoroutineScope(Dispatchers.IO).launch {
                // Any database failure is caught and dropped, so a failed insert only loses the
                // stored record.
                try {
                    val db = FishTokDatabase.getDatabase(context)
                    db.notificationDao().insertNotification(
                        FishTokNotification(
                            title = title,
                            message = message,
                            type = type,
                            relatedId = relatedId,
                            timestamp = System.currentTimeMillis()
                        )
                    )
                } catch (_: Exception) {}
            }
        }

        // 2. Check POST_NOTIFICATIONS permission status (if API 33+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Leaves silently on API 33+ without the permission. A database insert already
                // launched still runs.
                return // Notification permission not granted
            }
        }

        // Intent to jump to FishTok App directly
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed when starting from a non-activity context. CLEAR_TASK also
            // removes any existing task, so MainActivity starts fresh and reads the extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("EXTRA_NOTIFICATION_TYPE", type)
            if (relatedId != null) {
                putExtra("EXTRA_RELATED_ID", relatedId)
            }
        }

        // The request code equals the notification id, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT then refreshes that intent's extras when the same id is reused.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Construct high-priority notification
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_send)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notification = builder.build()
        
        // Any exception from notify is swallowed, so a failed post is silently dropped.
        try {
            with(NotificationManagerCompat.from(context)) {
                notify(notificationId, notification)
            }
        } catch (_: Exception) {
        }
    }
}
