package com.tellemex

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.tellemex.notification.FishTokNotificationManager
import com.tellemex.notification.MessengerAlertService
import com.tellemex.ui.theme.FishTokTheme
import com.tellemex.ui.viewmodel.FishTokViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: FishTokViewModel by viewModels()

    /**
     * Runs on every start, so alerts switched on earlier are re-applied after the process
     * restarts; when alerts are off nothing is touched.
     */
    override fun onStart() {
        super.onStart()
        if (MessengerAlertService.enabled(this)) {
            try {
                MessengerAlertService.setEnabled(this, true)
            } catch (error: Exception) {
                // A failed restart only shows a long toast and leaves the saved setting as it was,
                // so the next start tries again.
                Toast.makeText(
                    this,
                    "Background alerts could not restart. Check Messenger notification settings.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Create notification channels
        FishTokNotificationManager.initNotificationChannels(this)

        setContent {
            FishTokTheme {
                FishTokMainApp(viewModel)
            }
        }
    }
}
