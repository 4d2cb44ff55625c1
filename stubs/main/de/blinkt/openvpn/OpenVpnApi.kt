// Stand-in for the OpenVPN for Android library's OpenVpnApi: a VPN device that no registry here
// serves. It starts no tunnel; it records the state and broadcasts it as the library does.
package de.blinkt.openvpn

import android.content.Context
import android.os.RemoteException
import de.blinkt.openvpn.core.OpenVPNService

object OpenVpnApi {
    @JvmStatic
    @Throws(RemoteException::class)
    fun startVpn(context: Context?, config: String?, country: String?, userName: String?, password: String?) {
        if (config.isNullOrEmpty()) throw RemoteException("Empty VPN config")
        OpenVPNService.setStatus(context, "CONNECTED")
    }
}
