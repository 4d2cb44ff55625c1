package com.app.webservice.response

import com.app.cabivpn.model.Server
import java.io.File

/**
 * One .ovpn profile of the files response; url is its download URL, absolute or relative to the
 * API base URL.
 */
data class OVPNFileResponse(
    val url: String,
    val country: String?,
    val flagUrl: String?,
    val userName: String?,
    val password: String?
) {
    /**
     * Example: a url ending in /files/Germany.ovpn gives Germany.ovpn. A url without a slash is
     * returned whole.
     */
    val fileName: String
        get() = url.substringAfterLast('/')

    /**
     * The path points into profileDir whether or not the file has been downloaded.
     */
    fun toServer(profileDir: File) = Server(country, flagUrl, File(profileDir, fileName).path, userName, password)
}
