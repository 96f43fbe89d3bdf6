// Stand-in for the device's VPN interface, which Robolectric lacks: its VpnService.Builder gives
// no tun device (establish() returns null) and addAddress/addRoute(String, Int) need
// InetAddress.parseNumericAddress, which the JVM lacks, and addDisallowedApplication asks the
// system's package service, which it lacks. This shadow takes those calls and hands out a pipe's
// file descriptor as the interface.
package com.quavino.client.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Arguments are ignored here; Android throws on an invalid address.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
