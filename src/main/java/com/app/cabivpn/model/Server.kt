package com.app.cabivpn.model

/**
 * A VPN server; ovpn is the path of its downloaded .ovpn file.
 */
data class Server(
    val country: String?,
    val flagUrl: String?,
    val ovpn: String,
    val ovpnUserName: String?,
    val ovpnUserPassword: String?
)
