package com.quavino.client.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the gateway for its status and a public IP-echo service for the address this device is
 * seen from. The echo's address can be set with the system property quavino.ipEchoUrl.
 */
class GatewayStatusClient(
    private val ipEchoUrl: String = System.getProperty("quavino.ipEchoUrl") ?: DEFAULT_IP_ECHO_URL
) {

    companion object {
        const val DEFAULT_IP_ECHO_URL = "https://api.ipify.org"
        const val IP_UNAVAILABLE = "Unavailable"
    }

    /**
     * Five-second connect and read limits cap how long a dead gateway or echo service can hold a
     * check before it reports offline or IP_UNAVAILABLE.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * GET {gateway}/api/status. Any failure, an error status or a body that is not JSON counts as
     * offline.
     */
    suspend fun checkStatus(gateway: String): StatusResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("${gateway.trimEnd('/')}/api/status").build()
            httpClient.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string() ?: "")
                StatusResult(
                    online = response.isSuccessful && json.optBoolean("online", false),
                    secondsAgo = if (json.isNull("seconds_ago")) null else json.getInt("seconds_ago"),
                    tunnelUrl = if (json.isNull("tunnel_url")) null else json.getString("tunnel_url")
                )
            }
        } catch (e: Exception) {
            StatusResult(false, null, null)
        }
    }

    suspend fun fetchPublicIp(): String = withContext(Dispatchers.IO) {
        try {
            httpClient.newCall(Request.Builder().url(ipEchoUrl).build()).execute().use { response ->
                val ip = response.body?.string()?.trim()
                // An error status, or a body that is empty or only whitespace, gives
                // IP_UNAVAILABLE and never an empty string.
                if (response.isSuccessful && !ip.isNullOrEmpty()) ip else IP_UNAVAILABLE
            }
        } catch (e: Exception) {
            IP_UNAVAILABLE
        }
    }
}
