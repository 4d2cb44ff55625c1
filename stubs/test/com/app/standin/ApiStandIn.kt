// Stand-in for the app's HTTP API (ApiService), which can't be had here, on 127.0.0.1:
// - billing and sign-in, a plain stand-in that answers unpaid: it knows no PIN until a test's own
//   call to registerPin, and builds in no PIN or key;
// - the VPN profiles, a small working replacement that serves the .ovpn files of the folder it
//   is given, with a version that changes when those files change.
package com.app.standin

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32

class ApiStandIn(private val profileDir: File) : Dispatcher() {
    val server = MockWebServer()
    private val pins = ConcurrentHashMap<String, LocalDate>()

    /** Starts listening and returns the base URL, http://127.0.0.1:<port>/. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/"
    }

    fun stop() = server.shutdown()

    /** Registers a PIN that is valid up to and including its expiry date. */
    fun registerPin(pin: String, expiryDate: LocalDate) {
        pins[pin] = expiryDate
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = form(request.body.clone().readUtf8())
        val expiryDate = form["login_pin"]?.let { pins[it] }
        return when (val path = request.requestUrl!!.encodedPath) {
            "/billing/api/user/login" ->
                if (form["unique_key"].isNullOrEmpty()) MockResponse().setResponseCode(400)
                else data(if (expiryDate != null) "Login successfully" else "PIN not found")
            "/billing/api/check/pin" -> data(
                when {
                    expiryDate == null -> "PIN not found"
                    expiryDate.isBefore(LocalDate.now()) -> "Pin expired"
                    else -> expiryDate.toString()
                }
            )
            "/billing/api/user/logout" -> data(if (expiryDate != null) "Logout successfully" else "PIN not found")
            "/profile/settings/cabi/index.php" -> json(filesResponse())
            else -> {
                val file = File(profileDir, path.removePrefix(FILES_PATH))
                if (path.startsWith(FILES_PATH) && file.isFile) MockResponse().setBody(Buffer().write(file.readBytes()))
                else MockResponse().setResponseCode(404)
            }
        }
    }

    private fun filesResponse(): Map<String, Any> {
        val files = profileDir.listFiles { file -> file.extension == "ovpn" }.orEmpty().sortedBy { it.name }
        val crc = CRC32()
        files.forEach { crc.update(it.name.toByteArray()); crc.update(it.readBytes()) }
        return mapOf(
            "version" to java.lang.Long.toHexString(crc.value),
            "files" to files.map { mapOf("url" to FILES_PATH.removePrefix("/") + it.name, "country" to it.nameWithoutExtension) }
        )
    }

    private fun form(body: String) = body.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun data(text: String) = json(mapOf("data" to text))

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    companion object {
        private const val FILES_PATH = "/profile/files/"
    }
}
