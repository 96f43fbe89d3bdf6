/*
 * Runs the whole VPN path: MainActivity's Quick Connect, the permission prompt, QuaviNoService
 * started by hand through Robolectric, and a GatewayStub whose relay carries the streams. Tests
 * check the dashboard text, the running flag, CONNECT and plain HTTP traffic through port 8888,
 * teardown, and how each failure reaches the dashboard. Each test starts signed in with a fresh
 * GatewayStub.
 */
package com.quavino.client

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.quavino.client.data.SessionManager
import com.quavino.client.stubs.GatewayStub
import com.quavino.client.stubs.IpEchoStub
import com.quavino.client.stubs.ShadowVpnServiceBuilder
import com.quavino.client.vpn.QuaviNoService
import java.io.InputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnConnectionTest {

    private val gateway = GatewayStub(mapOf("alice" to "secret"))
    private val echo = IpEchoStub()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private var service: ServiceController<QuaviNoService>? = null

    @Before
    fun setUp() {
        System.setProperty("quavino.ipEchoUrl", echo.url)
        SessionManager(app).saveSession("alice", gateway.signIn("alice", "secret")!!, gateway.url)
        // A non-null prepare result makes Quick Connect launch the permission prompt that
        // quickConnect answers.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun tearDown() {
        // The running flag is static and port 8888 stays bound while the tunnel is up, so a test
        // that left it up is torn down here.
        if (QuaviNoService.isServiceRunning()) runService(Intent(QuaviNoService.ACTION_DISCONNECT))
        System.clearProperty("quavino.ipEchoUrl")
        gateway.shutdown()
        echo.stop()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Robolectric's service controller stands in for the system, running what the app started. */
    private fun runService(intent: Intent) {
        // Later intents go to the same controller, so DISCONNECT reaches the instance holding the
        // relay and proxy fields.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(QuaviNoService::class.java, intent).create())
            .startCommand(0, 0)
    }

    /** Quick Connect, the permission prompt answered with [result], then the service it starts. */
    private fun quickConnect(result: Int) {
        activity.findViewById<TextView>(R.id.btnConnect).performClick()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(prompt.intent, result, null)
        // Robolectric records started services instead of running them, and the ?.let skips
        // runService when no service was started.
        shadowOf(activity).nextStartedService?.let { runService(it) }
    }

    private fun connect() {
        quickConnect(Activity.RESULT_OK)
        waitUntil { text(R.id.btnConnect) == activity.getString(R.string.btn_disconnect) }
    }

    private fun InputStream.readText(length: Int) = String(readNBytes(length))

    @Test
    fun quickConnectBringsTunnelUp() {
        connect()
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        assertEquals(activity.getString(R.string.status_protected), text(R.id.tvProtectionTitle))
        // Only the start of the elapsed time is compared, since its last digit changes as the test
        // runs.
        assertTrue(text(R.id.tvProtectionSubtitle).startsWith(activity.getString(R.string.connected_relay) + " · 00:0"))
        assertTrue(QuaviNoService.isServiceRunning())
    }

    @Test
    fun stateChangedWhilePausedShowsOnResume() {
        controller.pause()
        quickConnect(Activity.RESULT_OK)
        // Waits on the service flag rather than the button, and checks the button only after
        // resume.
        waitUntil { QuaviNoService.isServiceRunning() }
        controller.resume()
        assertEquals(activity.getString(R.string.btn_disconnect), text(R.id.btnConnect))

        controller.pause()
        // DISCONNECT is handled synchronously in onStartCommand, so the tunnel is down when this
        // returns.
        runService(Intent(QuaviNoService.ACTION_DISCONNECT))
        controller.resume()
        assertEquals(activity.getString(R.string.btn_quick_connect), text(R.id.btnConnect))
    }

    @Test
    fun tunnelCarriesStreamsThroughTheRelay() {
        connect()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { destination ->
            Socket("127.0.0.1", 8888).use { client ->
                client.soTimeout = 5000
                client.getOutputStream().write("CONNECT 127.0.0.1:${destination.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                // The reply is 39 bytes: the 35-character status line plus two CRLFs.
                assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", client.getInputStream().readText(39))
                // Sent before the destination accepts, because the relay's connect already
                // completed through the listen backlog of 1.
                client.getOutputStream().write("ping".toByteArray())
                destination.accept().use { peer ->
                    assertEquals("ping", peer.getInputStream().readText(4))
                    peer.getOutputStream().write("pong".toByteArray())
                    assertEquals("pong", client.getInputStream().readText(4))
                }
                // Closing peer ends GatewayStub's pump, which sends FRAME_CLOSE, so the proxy
                // client must read end of stream.
                assertEquals(-1, client.getInputStream().read())
            }
        }

        Socket("127.0.0.1", 8888).use { client ->
            client.soTimeout = 5000
            // A plain request forwarded to the echo server; Connection: close lets readBytes stop
            // at end of stream.
            client.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1:${echo.port}\r\nConnection: close\r\n\r\n".toByteArray())
            val response = String(client.getInputStream().readBytes())
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("\r\n\r\n127.0.0.1"))
        }

        // The port was just freed, so the relay's connect fails and GatewayStub answers
        // FRAME_CONNECT_FAILED. sendConnectRequest then returns false and the proxy answers 502.
        val closedPort = ServerSocket(0).use { it.localPort }
        Socket("127.0.0.1", 8888).use { client ->
            client.soTimeout = 5000
            client.getOutputStream().write("CONNECT 127.0.0.1:$closedPort HTTP/1.1\r\n\r\n".toByteArray())
            assertEquals("HTTP/1.1 502 Bad Gateway", String(client.getInputStream().readBytes()).trim())
        }
    }

    @Test
    fun disconnectBringsTunnelDown() {
        connect()
        activity.findViewById<TextView>(R.id.btnConnect).performClick()
        // The second click started the DISCONNECT intent, which is run here by hand.
        runService(shadowOf(activity).nextStartedService)
        waitUntil { text(R.id.btnConnect) == activity.getString(R.string.btn_quick_connect) }
        assertEquals(activity.getString(R.string.status_unprotected), text(R.id.tvProtectionTitle))
        assertFalse(QuaviNoService.isServiceRunning())
        // Nothing listens on 8888 once the proxy is stopped.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8888).close() }
    }

    @Test
    fun failuresReachTheDashboard() {
        quickConnect(Activity.RESULT_CANCELED)
        assertEquals("VPN permission was denied.", text(R.id.tvConnectError))
        assertTrue(activity.findViewById<TextView>(R.id.btnConnect).isEnabled)

        val token = SessionManager(app).getToken()!!
        // GatewayStub's relay answers 401 to an unknown token, so the WebSocket fails and connect
        // returns false. bringUp then reports the refusal, and the real token is restored after.
        SessionManager(app).saveSession("alice", "forged", gateway.url)
        quickConnect(Activity.RESULT_OK)
        waitUntil { text(R.id.tvConnectError) == "The gateway's relay refused the connection." }
        SessionManager(app).saveSession("alice", token, gateway.url)

        connect()
        // Closing the relay while running makes the relay client's onDisconnected call disconnect
        // with this message.
        gateway.shutdown()
        waitUntil { text(R.id.tvConnectError) == "Relay connection lost." }
        assertFalse(QuaviNoService.isServiceRunning())

        quickConnect(Activity.RESULT_OK)
        // With the gateway still down, the status check fails before any relay is opened.
        waitUntil { text(R.id.tvConnectError) == "Gateway is offline or unreachable." }
        assertTrue(activity.findViewById<TextView>(R.id.btnConnect).isEnabled)
        assertEquals(activity.getString(R.string.btn_quick_connect), text(R.id.btnConnect))
    }
}
