// Stand-in for the VPN gateway server, which can't be had here: sign-in against a fixed account
// list with tokens it issues itself, the status endpoint, and the WebSocket relay that opens each
// stream's destination over TCP and pumps its bytes both ways. Served by OkHttp's MockWebServer.
package com.quavino.client.stubs

import com.quavino.client.vpn.WebSocketRelayClient
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class GatewayStub(private val accounts: Map<String, String>) {

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        it.start()
    }

    /** The gateway's address, as typed into the sign-in form. */
    val url: String = server.url("/").toString().trimEnd('/')

    /** Worked out once: server.url() waits on the server's lock, which shutdown() holds. */
    private val relayUrl = server.url("/relay").toString().replaceFirst("http", "ws")

    /** Signs in as the app does, giving the token, or null for a wrong account. */
    fun signIn(username: String, password: String): String? =
        if (accounts[username] == password && password.isNotEmpty()) UUID.randomUUID().toString().also { tokens += it } else null

    fun shutdown() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse = when (request.path) {
        "/api/login" -> {
            val body = JSONObject(request.body.readUtf8())
            val token = signIn(body.optString("username"), body.optString("password"))
            if (token != null) json(200, JSONObject().put("success", true).put("token", token))
            else json(401, JSONObject().put("success", false).put("error", "Wrong username or password."))
        }
        "/api/status" -> json(200, JSONObject().put("online", true).put("seconds_ago", 0)
            .put("tunnel_url", relayUrl))
        "/relay" ->
            if (request.getHeader("Authorization")?.removePrefix("Bearer ") in tokens) MockResponse().withWebSocketUpgrade(Relay())
            else MockResponse().setResponseCode(401)
        else -> MockResponse().setResponseCode(404)
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    /** One relay session: each stream id is a TCP connection to the destination it asked for. */
    private class Relay : WebSocketListener() {
        private val sockets = ConcurrentHashMap<Int, Socket>()

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val buffer = bytes.asByteBuffer()
            val type = buffer.get()
            val streamId = buffer.getInt()
            val payload = bytes.substring(5)
            when (type) {
                WebSocketRelayClient.FRAME_CONNECT -> open(webSocket, streamId, payload.utf8())
                WebSocketRelayClient.FRAME_DATA -> try {
                    sockets[streamId]?.getOutputStream()?.write(payload.toByteArray())
                } catch (e: IOException) {
                    close(webSocket, streamId)
                }
                WebSocketRelayClient.FRAME_CLOSE -> sockets.remove(streamId)?.close()
            }
        }

        private fun open(webSocket: WebSocket, streamId: Int, target: String) {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()), 5000)
            } catch (e: Exception) {
                webSocket.send(frame(WebSocketRelayClient.FRAME_CONNECT_FAILED, streamId))
                return
            }
            sockets[streamId] = socket
            webSocket.send(frame(WebSocketRelayClient.FRAME_CONNECT_OK, streamId))
            thread(isDaemon = true, name = "RelayPump") {
                val buf = ByteArray(16384)
                try {
                    while (true) {
                        val n = socket.getInputStream().read(buf)
                        if (n < 0) break
                        webSocket.send(frame(WebSocketRelayClient.FRAME_DATA, streamId, buf.copyOf(n)))
                    }
                } catch (e: IOException) {
                }
                close(webSocket, streamId)
            }
        }

        private fun close(webSocket: WebSocket, streamId: Int) {
            sockets.remove(streamId)?.let {
                it.close()
                webSocket.send(frame(WebSocketRelayClient.FRAME_CLOSE, streamId))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closeAll()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = closeAll()

        private fun closeAll() = sockets.keys.forEach { sockets.remove(it)?.close() }

        private fun frame(type: Byte, streamId: Int, payload: ByteArray = ByteArray(0)): ByteString =
            ByteBuffer.allocate(5 + payload.size).put(type).putInt(streamId).put(payload).array().toByteString()
    }
}
