package com.quavino.client.vpn

import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * One WebSocket to the gateway's relay, carrying the numbered streams of LocalTunnelServer. The
 * session token authenticates it. Every frame is binary: a type byte, the stream id (4 bytes,
 * big-endian), then the payload.
 */
class WebSocketRelayClient(
    private val relayUrl: String,
    private val token: String,
    private val onDisconnected: () -> Unit
) {

    companion object {
        /** Payload: "host:port" in UTF-8. */
        const val FRAME_CONNECT: Byte = 1
        const val FRAME_CONNECT_OK: Byte = 2
        const val FRAME_CONNECT_FAILED: Byte = 3
        const val FRAME_DATA: Byte = 4
        const val FRAME_CLOSE: Byte = 5
        private const val TIMEOUT_SECONDS = 10L
    }

    /** Gets the relay's data and closes; set before streams are opened. */
    var listener: StreamDataListener? = null

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    /**
     * Holds one future per stream id, waiting for CONNECT_OK or CONNECT_FAILED. A second request
     * with the same id replaces the first one's entry.
     */
    private val pendingConnects = ConcurrentHashMap<Int, CompletableFuture<Boolean>>()
    @Volatile private var webSocket: WebSocket? = null

    /** Opens the WebSocket and blocks until the relay accepts it: false when it refuses or fails. */
    fun connect(): Boolean {
        val opened = CompletableFuture<Boolean>()
        val request = Request.Builder().url(relayUrl).header("Authorization", "Bearer $token").build()
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.complete(true)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handleFrame(bytes)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The relay's close is answered with a normal close so that onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // complete has no effect once the future is done, so a failure after open only
                // reports the drop.
                opened.complete(false)
                dropped()
            }
        })
        // A timeout or an interruption counts as refused. close() then drops the socket without
        // calling onDisconnected.
        val accepted = try { opened.get(TIMEOUT_SECONDS, TimeUnit.SECONDS) } catch (e: Exception) { false }
        if (!accepted) close()
        return accepted
    }

    /** Asks the relay to open host:port for this stream and waits for its answer. */
    fun sendConnectRequest(streamId: Int, host: String, port: Int): Boolean {
        val answer = CompletableFuture<Boolean>()
        // The future is registered before the frame is sent, so a fast CONNECT_OK always finds it.
        pendingConnects[streamId] = answer
        return try {
            // A failed send returns false at once. Otherwise the wait for an answer lasts at most
            // 10 seconds.
            send(FRAME_CONNECT, streamId, "$host:$port".toByteArray()) &&
                answer.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            false
        } finally {
            // The entry is removed in every case, so a late answer for this id is ignored.
            pendingConnects.remove(streamId)
        }
    }

    /** Sends the first [length] bytes of [data]; they are copied, so the caller may reuse it. */
    fun sendStreamData(streamId: Int, data: ByteArray, length: Int) {
        send(FRAME_DATA, streamId, data, length)
    }

    fun closeStream(streamId: Int) {
        send(FRAME_CLOSE, streamId)
    }

    /** Closes the WebSocket without calling onDisconnected. */
    fun close() {
        detach()?.close(1000, null)
    }

    private fun send(type: Byte, streamId: Int, payload: ByteArray = ByteArray(0), length: Int = payload.size): Boolean {
        // Example: DATA for stream 7 with 3 bytes is 8 bytes long: 04, then 00 00 00 07, then the
        // payload.
        val frame = ByteBuffer.allocate(5 + length).put(type).putInt(streamId).put(payload, 0, length)
        // Returns false once the socket is detached, or when OkHttp refuses the frame because the
        // socket is closing or its queue is full.
        return webSocket?.send(frame.array().toByteString()) ?: false
    }

    private fun handleFrame(bytes: ByteString) {
        // Frames shorter than the header are ignored, and so are unknown types.
        if (bytes.size < 5) return
        val buffer = bytes.asByteBuffer()
        val type = buffer.get()
        val streamId = buffer.getInt()
        when (type) {
            FRAME_CONNECT_OK, FRAME_CONNECT_FAILED ->
                pendingConnects[streamId]?.complete(type == FRAME_CONNECT_OK)
            FRAME_DATA -> listener?.onDataReceived(streamId, bytes.substring(5).toByteArray())
            FRAME_CLOSE -> listener?.onStreamClosed(streamId)
        }
    }

    /** The relay closed or the connection failed: pending connects fail, and the owner is told. */
    private fun dropped() {
        // Only the first close or failure calls onDisconnected, and it is never called after
        // close().
        if (detach() != null) onDisconnected()
    }

    /** Forgets the WebSocket and fails the pending connects; gives the socket it had, if any. */
    private fun detach(): WebSocket? {
        val ws = webSocket ?: return null
        webSocket = null
        // Failing the futures here makes every waiting sendConnectRequest return false at once
        // instead of after its timeout.
        pendingConnects.values.forEach { it.complete(false) }
        return ws
    }
}
