// Stand-in for the OpenVPN for Android library's OpenVPNService: keeps the last VPN state and sends
// each change as the local broadcast "connectionState" with the extra "state".
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object OpenVPNService {
    private var status: String? = null
    private var appContext: Context? = null

    @JvmStatic
    fun getStatus(): String? = status

    internal fun setStatus(context: Context?, state: String) {
        context?.let { appContext = it.applicationContext }
        status = state
        appContext?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent("connectionState").putExtra("state", state))
        }
    }
}
