/*
 * Runs the VPN as a foreground service driven by start intents. CONNECT shows the notification and
 * moves the blocking work to a thread. There, bringUp checks the gateway, opens the relay, starts
 * the local proxy and establishes the interface, giving an error text or null. connect turns that
 * result into the running flag and a connected broadcast, or into a call to disconnect. disconnect
 * closes whichever of the three fields bringUp had set, so it handles a partial start, a relay
 * drop and a user request alike.
 */
package com.quavino.client.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.quavino.client.R
import com.quavino.client.data.GatewayStatusClient
import com.quavino.client.data.SessionManager
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * The VPN: on CONNECT it opens the gateway's relay with the session token, runs LocalTunnelServer
 * on 127.0.0.1:8888 over it and establishes the VPN interface with that proxy as its HTTP proxy.
 * Every change of state is broadcast as VPN_STATE_CHANGED to this app.
 */
class QuaviNoService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "com.quavino.client.CONNECT"
        const val ACTION_DISCONNECT = "com.quavino.client.DISCONNECT"
        const val ACTION_STATE_CHANGED = "com.quavino.client.VPN_STATE_CHANGED"
        private const val PROXY_PORT = 8888
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1

        /**
         * Static, so every instance and the tests share it. It is volatile because the connect
         * thread, OkHttp's callback thread and the main thread write or read it.
         */
        @Volatile private var running = false

        /** True while the tunnel is up. */
        fun isServiceRunning(): Boolean = running
    }

    private var relayClient: WebSocketRelayClient? = null
    private var tunnelServer: LocalTunnelServer? = null
    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                startForeground(NOTIFICATION_ID, buildNotification())
                // bringUp blocks on network calls: the status check, then up to 10 s for the
                // relay. These must stay off the main thread that runs onStartCommand.
                thread(name = "VpnConnect") { connect() }
            }
            ACTION_DISCONNECT -> disconnect(null)
        }
        return START_NOT_STICKY
    }

    private fun connect() {
        val error = try {
            bringUp()
        } catch (e: Exception) {
            "VPN connection failed: ${e.message}"
        }
        if (error == null) {
            running = true
            broadcastState(true, null)
        } else {
            disconnect(error)
        }
    }

    /** Returns null when the tunnel is up, else why it is not. */
    private fun bringUp(): String? {
        val session = SessionManager(this)
        val status = runBlocking { GatewayStatusClient().checkStatus(session.getGateway()) }
        if (!status.online) return "Gateway is offline or unreachable."
        val tunnelUrl = status.tunnelUrl ?: return "Gateway reported no relay address."

        // The callback calls disconnect only while running is set, so a drop after teardown has
        // cleared the flag is not reported again.
        val relay = WebSocketRelayClient(tunnelUrl, session.getToken() ?: "") {
            if (running) disconnect("Relay connection lost.")
        }
        // Stored before connecting, so disconnect can close it if bringUp fails from here on.
        relayClient = relay
        if (!relay.connect()) return "The gateway's relay refused the connection."

        val server = LocalTunnelServer(PROXY_PORT, relay)
        // The listener is set before the server starts, so data the relay delivers for a stream
        // has somewhere to go.
        relay.listener = server
        tunnelServer = server
        server.start()

        vpnInterface = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress("10.8.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDisallowedApplication(packageName)
            .setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", PROXY_PORT))
            .establish() ?: return "Could not establish the VPN interface."
        return null
    }

    /** Tears down whatever was started, leaves the foreground and broadcasts the disconnect. */
    @Synchronized
    private fun disconnect(error: String?) {
        // Cleared first, so a relay-lost callback racing this teardown finds running false and
        // does nothing.
        running = false
        tunnelServer?.stop()
        tunnelServer = null
        relayClient?.close()
        relayClient = null
        // A failing close is ignored, so the service still leaves the foreground and broadcasts.
        try { vpnInterface?.close() } catch (e: Exception) { }
        vpnInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        broadcastState(false, error)
    }

    private fun broadcastState(connected: Boolean, error: String?) {
        sendBroadcast(
            Intent(ACTION_STATE_CHANGED)
                .setPackage(packageName)
                .putExtra("is_connected", connected)
                .putExtra("error_message", error)
        )
    }

    private fun buildNotification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setOngoing(true)
            .build()
    }
}
