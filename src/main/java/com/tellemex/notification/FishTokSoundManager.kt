package com.tellemex.notification

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * App sounds, made only from the platform's own ringtone and tones. With sounds switched off in
 * the settings nothing plays and no ringing starts.
 */
object FishTokSoundManager {
    /**
     * Volatile because setSoundEnabled and the play methods read and write this flag without the
     * lock.
     */
    @Volatile
    private var soundEnabled = true
    /**
     * Only touched inside the synchronized methods; it is non-null from a started ring until
     * stopRinging.
     */
    private var ringtone: Ringtone? = null

    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
        if (!enabled) stopRinging()
    }

    /** Rings with the default ringtone until stopRinging; a second call while ringing does nothing. */
    @Synchronized
    fun startRinging(context: Context) {
        if (!soundEnabled || ringtone != null) return
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // getRingtone gives null when no ringtone can be made. ringtone then stays null, and the
        // next call tries again.
        ringtone = RingtoneManager.getRingtone(context.applicationContext, uri)?.apply {
            // Looping needs API 28. On older versions the ringtone plays once but stays set, so
            // later startRinging calls do nothing until stopRinging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
    }

    @Synchronized
    fun stopRinging() {
        ringtone?.stop()
        ringtone = null
    }

    /** incoming = true: an alert for a message received (notification sound); false: the user's own send (short tone). */
    fun playMessageNotificationSound(context: Context, incoming: Boolean) {
        if (!soundEnabled) return
        if (incoming) {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // This ringtone is not kept, so it cannot be stopped, and each incoming message plays
            // its own.
            RingtoneManager.getRingtone(context.applicationContext, uri)?.play()
        } else {
            playTone(ToneGenerator.TONE_PROP_ACK, 150)
        }
    }

    fun playCallConnectedSound(context: Context) {
        // Ringing stops even with sounds off; only the tone depends on the setting.
        stopRinging()
        if (soundEnabled) playTone(ToneGenerator.TONE_PROP_BEEP2, 300)
    }

    fun playCallEndedSound(context: Context) {
        stopRinging()
        if (soundEnabled) playTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 400)
    }

    private fun playTone(tone: Int, durationMs: Int) {
        // ToneGenerator throws when the audio system has no free tone resources; the sound is
        // then skipped.
        val generator = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull() ?: return
        generator.startTone(tone, durationMs)
        // The generator is released 100 ms after the tone should end, so a 150 ms tone is released
        // at 250 ms. Releasing earlier would cut the tone short.
        Handler(Looper.getMainLooper()).postDelayed({ generator.release() }, durationMs + 100L)
    }
}
