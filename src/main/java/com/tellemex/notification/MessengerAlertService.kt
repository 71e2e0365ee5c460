package com.tellemex.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.MessengerApi
import com.tellemex.data.api.rows
import com.tellemex.data.repository.SecureSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Background alerts for new Messenger messages: while running it asks the Messenger inbox every
 * 15 seconds for messages newer than the last one seen and shows each as a message alert.
 */
class MessengerAlertService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and IO suits the network and
     * preference calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Checks run one at a time, so two checks cannot read the same last id and alert the same
     * messages twice.
     */
    private val checkLock = Mutex()

    override fun onCreate() {
        super.onCreate()
        // Creating a channel that already exists changes nothing. Low importance keeps the ongoing
        // notification silent.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, "FishTok Background Alerts", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(android.R.drawable.ic_menu_send)
            .setContentTitle("FishTok Messenger")
            .setContentText("Checking for new messages")
            .setOngoing(true)
            .build()
        // Called in onCreate, so every start through startForegroundService reaches
        // startForeground soon after, as the system requires.
        ServiceCompat.startForeground(this, NOTIFICATION_ID_SERVICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // Launched in onCreate rather than onStartCommand, so repeated start commands never add a
        // second polling loop.
        scope.launch {
            while (true) {
                // A failed check is logged and polling resumes after the interval. Once the scope
                // is cancelled, delay throws and the loop ends.
                runCatching { checkOnce() }.onFailure { Log.d("MessengerAlerts", "Inbox check: ${it.message}") }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; onCreate then starts
     * polling again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    // Android 15 ends a dataSync service after its daily time limit; it must stop itself then.
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        // Ends the polling loop; a check in progress stops at its next suspension point.
        scope.cancel()
        super.onDestroy()
    }

    /** One inbox check: alerts each message newer than the last seen id, then saves the newest id. */
    suspend fun checkOnce() = checkLock.withLock {
        val repositoryPrefs = getSharedPreferences(REPOSITORY_PREFS, Context.MODE_PRIVATE)
        if (FishTokApiClient.authToken == null) {
            // The service may run in a process the app's UI never started, so the saved session is
            // read here.
            FishTokApiClient.authToken = SecureSession(applicationContext, repositoryPrefs).read() ?: return@withLock
        }
        val state = prefs(this)
        // The first check after enabling (no saved id) only records the newest id and alerts
        // nothing, so messages that arrived before the alerts were switched on are never shown.
        val lastId = state.getInt(KEY_LAST_ID, -1)
        // coerceAtLeast maps the unset -1 to 0, so the first check asks for every message.
        val messages = MessengerApi.request("messenger.php?action=inbox&after_id=${lastId.coerceAtLeast(0)}").rows("messages")
        // This is the newest id returned, or the old one when nothing came back. With last id 40
        // and messages 41 and 43, 43 is stored; an empty reply keeps 40.
        val newestId = messages.maxOfOrNull { it.optInt("id") } ?: lastId.coerceAtLeast(0)
        if (lastId >= 0) {
            val muted = repositoryPrefs.getStringSet("setting_muted_users", emptySet()).orEmpty().map { it.lowercase() }.toSet()
            // Both settings count as on until they are saved as off.
            if (repositoryPrefs.getBoolean("setting_messages_enabled", true) && repositoryPrefs.getBoolean("setting_notifications_enabled", true)) {
                for (message in messages) {
                    val sender = message.optString("from_username")
                    // Sender names are trimmed, lowercased and stripped of one leading @, while
                    // muted entries are only lowercased. So " @Pike" matches "pike" but not
                    // "@pike".
                    if (sender.trim().lowercase().removePrefix("@") in muted) continue
                    FishTokNotificationManager.showMessageAlert(this, sender, message.optString("text"), message.optInt("from_user_id"))
                }
            }
        }
        // The id is saved even when settings or the mute list held alerts back, so those messages
        // are never alerted later.
        state.edit().putInt(KEY_LAST_ID, newestId).apply()
    }

    companion object {
        private const val POLL_INTERVAL_MS = 15_000L
        private const val CHANNEL_SERVICE = "fishtok_background_alerts"
        private const val NOTIFICATION_ID_SERVICE = 1601
        private const val PREFS = "messenger_alert_service"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_LAST_ID = "last_message_id"
        /** The repository's preferences: settings, muted users and (through SecureSession) the token. */
        private const val REPOSITORY_PREFS = "fishtok_auth_prefs"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Off until setEnabled(true) has succeeded.
         */
        fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

        /** Saves the choice only after the service was started or stopped; starting may throw. */
        fun setEnabled(context: Context, enabled: Boolean) {
            val intent = Intent(context, MessengerAlertService::class.java)
            if (enabled) {
                // Clearing the last id when switching from off to on makes the first check only
                // record the newest id.
                if (!enabled(context)) prefs(context).edit().remove(KEY_LAST_ID).apply()
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.stopService(intent)
            }
            prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        }
    }
}
