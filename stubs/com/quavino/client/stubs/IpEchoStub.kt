// Stand-in for the public IP-echo service: answers every request with the address it came from.
package com.quavino.client.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class IpEchoStub {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.remoteAddress.address.hostAddress.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val port: Int = server.address.port
    val url = "http://127.0.0.1:$port/"

    fun stop() = server.stop(0)
}
