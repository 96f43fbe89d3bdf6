package com.quavino.client.data

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "privacy_vpn_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_GATEWAY = "gateway"
        private const val DEFAULT_GATEWAY = "https://vpn-gateway.example"
    }

    fun saveSession(username: String, token: String, gateway: String) {
        prefs.edit()
            .putString(KEY_USER, username)
            .putString(KEY_TOKEN, token)
            .putString(KEY_GATEWAY, gateway.ifBlank { DEFAULT_GATEWAY })
            .apply()
    }

    fun getUsername(): String? = prefs.getString(KEY_USER, null)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * The elvis covers the platform type: a stored null still falls back to the default.
     */
    fun getGateway(): String = prefs.getString(KEY_GATEWAY, DEFAULT_GATEWAY) ?: DEFAULT_GATEWAY

    fun isLoggedIn(): Boolean {
        // Both token and username must be non-blank; a session with only one of them counts as
        // logged out.
        return !getToken().isNullOrBlank() && !getUsername().isNullOrBlank()
    }

    fun clearSession() {
        // Removes every key in this preference file, not only the three session keys.
        prefs.edit().clear().apply()
    }
}
