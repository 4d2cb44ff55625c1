// Stand-in for the OpenVPN for Android library's OpenVPNThread: stop() ends the recorded VPN.
package de.blinkt.openvpn.core

object OpenVPNThread {
    @JvmStatic
    fun stop() = OpenVPNService.setStatus(null, "DISCONNECTED")
}
