/*
 * Keeps the user's name, token and gateway either in a private SharedPreferences file or, when
 * remember is false, in an in-memory map shared by every instance in the process. Each getter
 * checks that map first and falls back to the preferences. Because saving clears the map first, a
 * remembered save is never hidden by an earlier unremembered one.
 */
package com.quavino.client.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "privacy_vpn_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_GATEWAY = "gateway"
        private const val DEFAULT_GATEWAY = "https://vpn-gateway.example"
        // A session saved without remember is kept here, off disk, for as long as the process lives.
        private val unsaved = ConcurrentHashMap<String, String>()
    }

    /**
     * A blank gateway becomes the default in both branches. An unremembered save leaves earlier
     * disk values in place, but the map hides them until the process ends or clearSession runs.
     */
    fun saveSession(username: String, token: String, gateway: String, remember: Boolean = true) {
        unsaved.clear()
        if (!remember) {
            unsaved.putAll(mapOf(KEY_USER to username, KEY_TOKEN to token, KEY_GATEWAY to gateway.ifBlank { DEFAULT_GATEWAY }))
            return
        }
        // apply writes to disk asynchronously, but the in-memory preferences are updated at once,
        // so the getters see the new values straight away.
        prefs.edit()
            .putString(KEY_USER, username)
            .putString(KEY_TOKEN, token)
            .putString(KEY_GATEWAY, gateway.ifBlank { DEFAULT_GATEWAY })
            .apply()
    }

    fun getUsername(): String? = unsaved[KEY_USER] ?: prefs.getString(KEY_USER, null)

    fun getToken(): String? = unsaved[KEY_TOKEN] ?: prefs.getString(KEY_TOKEN, null)

    /**
     * Falls back to the default when nothing was saved, and again if getString returns null.
     */
    fun getGateway(): String = unsaved[KEY_GATEWAY] ?: prefs.getString(KEY_GATEWAY, DEFAULT_GATEWAY) ?: DEFAULT_GATEWAY

    /**
     * True only when both token and username are non-blank, whichever store supplies each value.
     */
    fun isLoggedIn(): Boolean {
        return !getToken().isNullOrBlank() && !getUsername().isNullOrBlank()
    }

    /**
     * Empties both stores, so afterwards the getters return null and the gateway returns the
     * default.
     */
    fun clearSession() {
        unsaved.clear()
        prefs.edit().clear().apply()
    }
}
