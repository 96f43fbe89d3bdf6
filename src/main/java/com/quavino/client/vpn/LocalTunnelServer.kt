/*
 * Runs a proxy on the loopback address that accepts HTTP CONNECT or plain HTTP requests and
 * carries each connection over the relay client as a numbered stream. A listener thread starts one
 * handler thread per client. The handler parses the first read, registers the socket in streamMap
 * and asks the relay to connect, then pumps client bytes to the relay until the socket ends. Bytes
 * coming back arrive through the StreamDataListener callbacks, which write to or close the
 * matching socket. streamMap is the shared state that links both directions, and isRunning stops
 * both the listener and the pumps.
 */
package com.quavino.client.vpn

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class LocalTunnelServer(
    private val port: Int = 8888,
    private val relayClient: WebSocketRelayClient
) : StreamDataListener {

    companion object {
        private const val TAG = "LocalTunnelServer"
    }

    private var serverSocket: ServerSocket? = null
    private var isRunning = false
    /**
     * Ids start at 1 and are not reused while this instance lives; an id is used up even by a
     * request that is then dropped.
     */
    private val nextStreamId = AtomicInteger(1)
    /**
     * Holds only streams that have been handed to the relay; removing an entry is what marks its
     * local side as closed.
     */
    private val streamMap = ConcurrentHashMap<Int, ActiveStream>()

    private class ActiveStream(
        val socket: Socket,
        val output: OutputStream
    )

    fun start() {
        // A second start while running is ignored. The flag is set before the thread starts so
        // that stop can cancel a listener that has not bound yet.
        if (isRunning) return
        isRunning = true

        thread(isDaemon = true, name = "LocalProxyListener") {
            try {
                val ss = ServerSocket()
                // Lets the port be bound again soon after an earlier socket on it was closed.
                ss.reuseAddress = true
                ss.bind(InetSocketAddress("127.0.0.1", port))
                serverSocket = ss
                // A stop that came before the assignment above found no socket to close.
                if (!isRunning) ss.close()

                Log.d(TAG, "Local tunnel proxy listening on 127.0.0.1:$port")

                while (isRunning) {
                    // accept blocks; when stop closes the socket, accept throws and the catch ends
                    // the loop, and a null socket ends it through break.
                    val clientSocket = serverSocket?.accept() ?: break
                    thread(isDaemon = true, name = "ClientHandler") {
                        handleClient(clientSocket)
                    }
                }
            } catch (e: Exception) {
                // Only logs while running, so the exception caused by stop closing the socket
                // stays silent.
                if (isRunning) Log.e(TAG, "Proxy listener error: ${e.message}")
            }
        }
    }

    private fun handleClient(clientSocket: Socket) {
        // Taken before the try so that the catch can close this stream by id.
        val streamId = nextStreamId.getAndIncrement()
        try {
            val input = clientSocket.getInputStream()
            val output = clientSocket.getOutputStream()

            // Read initial HTTP connection intent or destination socket information
            val buf = ByteArray(8192)
            // Only this first read is parsed, and for plain HTTP the same bytes are later
            // forwarded unchanged.
            val n = input.read(buf)
            if (n <= 0) {
                clientSocket.close()
                return
            }

            val requestStr = String(buf, 0, n)
            val lines = requestStr.lines()
            val startLine = lines.firstOrNull() ?: ""
            val parts = startLine.split(" ")

            var destHost = ""
            var destPort = 80

            // Check if it's a CONNECT request (standard tunnel proxy setup)
            if (parts.size >= 2 && parts[0].equals("CONNECT", ignoreCase = true)) {
                // For "CONNECT host:8443 HTTP/1.1" this gives host and port 8443; a missing or
                // non-numeric port gives 443.
                val addrParts = parts[1].split(":")
                destHost = addrParts[0]
                destPort = if (addrParts.size > 1) addrParts[1].toIntOrNull() ?: 443 else 443

                // Registered before the connect request so that relay callbacks arriving during
                // the connect already find the socket.
                streamMap[streamId] = ActiveStream(clientSocket, output)
                val connected = relayClient.sendConnectRequest(streamId, destHost, destPort)
                if (connected) {
                    // Reply 200 Connection Established back to the client browser
                    val responseBytes = "HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()
                    output.write(responseBytes)
                    output.flush()

                    // Start reading client socket loop and forwarding packets back to gateway relay client
                    pumpSocketToRelay(streamId, input)
                } else {
                    // On failure the stream entry added above is removed and the socket closed.
                    val errResponse = "HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray()
                    output.write(errResponse)
                    output.flush()
                    closeLocalStream(streamId)
                }
            } else {
                // Simple HTTP header forwards: extract host from "Host: " header
                if (parts.size >= 2) {
                    for (line in lines) {
                        if (line.startsWith("Host:", ignoreCase = true)) {
                            // Skips the five characters of "Host:", so "Host: site:8080" gives
                            // site and 8080, and a header without a port gives 80.
                            val hostVal = line.substring(5).trim()
                            val hostParts = hostVal.split(":")
                            destHost = hostParts[0]
                            destPort = if (hostParts.size > 1) hostParts[1].toIntOrNull() ?: 80 else 80
                            break
                        }
                    }

                    if (destHost.isNotBlank()) {
                        streamMap[streamId] = ActiveStream(clientSocket, output)
                        val connected = relayClient.sendConnectRequest(streamId, destHost, destPort)
                        if (connected) {
                            // Send the initial packet buffer data packet up the relay
                            relayClient.sendStreamData(streamId, buf, n)
                            pumpSocketToRelay(streamId, input)
                        } else {
                            // Unlike the CONNECT branch, no error response is written; the socket
                            // is simply closed.
                            closeLocalStream(streamId)
                        }
                    } else {
                        clientSocket.close()
                    }
                } else {
                    clientSocket.close()
                }
            }

        } catch (e: Exception) {
            // Works even if the id was never registered, and still tells the relay to close it;
            // the direct close below covers sockets not in streamMap.
            closeLocalStream(streamId)
            try { clientSocket.close() } catch (e: Exception) {}
        }
    }

    /**
     * Runs on the handler thread until the client ends the stream, a read fails or isRunning turns
     * false; the finally block always tears down both sides.
     */
    private fun pumpSocketToRelay(streamId: Int, input: InputStream) {
        val buf = ByteArray(16384)
        try {
            while (isRunning) {
                val read = input.read(buf)
                if (read <= 0) break
                relayClient.sendStreamData(streamId, buf, read)
            }
        } catch (e: Exception) {
            // Silently break loop
        } finally {
            closeLocalStream(streamId)
        }
    }

    /**
     * Can be reached from both directions and more than once per stream. remove ensures the socket
     * is closed only once, but the relay's closeStream is called every time.
     */
    private fun closeLocalStream(streamId: Int) {
        val stream = streamMap.remove(streamId)
        if (stream != null) {
            try {
                stream.socket.close()
            } catch (e: Exception) { }
        }
        relayClient.closeStream(streamId)
    }

    // Relay callback: data arrived for a stream, write it to the local client socket
    override fun onDataReceived(streamId: Int, data: ByteArray) {
        // Data for an unknown or already closed id is dropped.
        val stream = streamMap[streamId] ?: return
        try {
            stream.output.write(data)
            stream.output.flush()
        } catch (e: Exception) {
            // A failed write means the client is gone, so the relay side is closed as well.
            closeLocalStream(streamId)
        }
    }

    /**
     * The relay has already ended its side, so only the local socket is closed and closeStream is
     * not sent back.
     */
    override fun onStreamClosed(streamId: Int) {
        streamMap.remove(streamId)?.let {
            try { it.socket.close() } catch (e: Exception) {}
        }
    }

    /**
     * Closes the listener first so accept stops, then every client socket; each pump's read then
     * fails, and its finally block calls closeLocalStream.
     */
    fun stop() {
        isRunning = false
        try {
            serverSocket?.close()
        } catch (e: Exception) { }
        serverSocket = null
        streamMap.values.forEach {
            try { it.socket.close() } catch (e: Exception) {}
        }
        streamMap.clear()
    }
}
