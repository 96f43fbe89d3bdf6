package com.quavino.client.vpn

/**
 * Receives what the gateway's relay sends for a stream: its data, and the end of the stream.
 */
interface StreamDataListener {
    /**
     * Called on the relay's reader thread. data is one DATA frame's payload, without the 5-byte
     * header.
     */
    fun onDataReceived(streamId: Int, data: ByteArray)
    fun onStreamClosed(streamId: Int)
}
