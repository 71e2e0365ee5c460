package com.tellemex.data.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * The store for the session token, kept in the session's private preferences file that the caller
 * passes in, under its own key (not the old plaintext "auth_token" key that sign-in removes).
 */
class SecureSession(context: Context, private val prefs: SharedPreferences) {

    fun save(token: String) {
        // apply writes to disk in the background, but a read in this process right afterwards
        // already sees the new token.
        prefs.edit().putString(KEY_SESSION_TOKEN, token).apply()
    }

    /**
     * null when nothing was saved, or after clear.
     */
    fun read(): String? = prefs.getString(KEY_SESSION_TOKEN, null)

    fun clear() {
        prefs.edit().remove(KEY_SESSION_TOKEN).apply()
    }

    private companion object {
        const val KEY_SESSION_TOKEN = "session_token"
    }
}
