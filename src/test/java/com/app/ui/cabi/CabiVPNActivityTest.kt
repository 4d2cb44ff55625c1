/*
 * Drives CabiVPNActivity and ServerSelectionActivity in Robolectric against ApiStandIn, which
 * ApiTest sets up. Every test starts logged in with PIN 1234, valid for 30 days. Requests finish
 * on other threads, so tests poll with waitUntil, which also runs the main looper. They then check
 * views, SharedPrefUtil, the profile folder, toasts, dialogs and OpenVPNService status. Several
 * tests swap api.server's dispatcher to hold back or fail particular requests while passing the
 * rest to api.dispatch.
 */
package com.app.ui.cabi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.ApiTest
import com.app.cabivpn.BuildConfig
import com.app.cabivpn.R
import com.app.cabivpn.model.Server
import com.app.core.widget.PercentageView
import com.app.ui.cabi.serverselection.ServerSelectionActivity
import com.app.ui.login.LoginActivity
import com.app.util.FileUtil
import com.app.util.SharedPrefUtil
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CabiVPNActivityTest : ApiTest() {
    /**
     * Compared as text with the screen and the stored value, so the date must come through
     * unchanged; LocalDate prints as yyyy-MM-dd.
     */
    private val expiry = LocalDate.now().plusDays(30).toString()

    @Before
    fun logIn() {
        // Stops any VPN thread that a previous test left running, so status assertions start
        // clean.
        OpenVPNThread.stop()
        ShadowVpnService.setPrepareResult(null) // the VPN permission was granted before
        // The PIN is registered on the server with that expiry and saved locally, as after a
        // login.
        api.registerPin("1234", LocalDate.parse(expiry))
        SharedPrefUtil.putPin(context, "1234")
    }

    /**
     * setup runs create, start, post-create, resume and visible; isFromLogin is true, as after a
     * login.
     */
    private fun open(): CabiVPNActivity =
        Robolectric.buildActivity(CabiVPNActivity::class.java, CabiVPNActivity.newIntent(context, true)).setup().get()

    /** Opens the VPN screen and waits for its first profile download. */
    private fun openDownloaded() = open().also { waitUntil { SharedPrefUtil.getFilesResponse(context) != null } }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Opens the server list that the VPN screen started, picks a country and hands the result back. */
    private fun pickServer(activity: CabiVPNActivity, country: String) {
        // nextStartedActivity takes the intent off the queue, and the next activity the VPN screen
        // started must be the server list.
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(ServerSelectionActivity::class.java.name, request.component!!.className)
        val list = Robolectric.buildActivity(ServerSelectionActivity::class.java, request).setup().get()
        val listView = list.findViewById<ListView>(R.id.serverListView)
        // first throws if no row shows that country, so the test fails before any click.
        val position = (0 until listView.count).first { listView.getItemAtPosition(it) == country }
        listView.performItemClick(null, position, 0)
        assertTrue(list.isFinishing)
        // Hands the list's result code and intent to the VPN screen's onActivityResult; idle then
        // runs whatever that posted.
        shadowOf(activity).receiveResult(request, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        idle()
    }

    /**
     * The same path OVPNFileResponse.toServer builds for <country>.ovpn, e.g. profile/Germany.ovpn
     * under the cache folder, so it matches a downloaded file.
     */
    private fun savedServer(country: String) = Server(country, null, File(FileUtil.getProfileDir(context), "$country.ovpn").path, null, null)

    @Test
    fun expiryDateIsCheckedShownAndSaved() {
        val activity = open()
        waitUntil { activity.text(R.id.expiryDateTextView) == expiry }
        assertEquals(expiry, SharedPrefUtil.getExpiryDate(context))
        // The reopened screen must show the stored date at once and send no request, so the count
        // stays equal.
        val checks = api.server.requestCount
        assertEquals(expiry, open().text(R.id.expiryDateTextView))
        assertEquals(checks, api.server.requestCount)
    }

    @Test
    fun expiredPinClearsEverythingAndOpensLogin() {
        // Registered again with yesterday's date; a profile written beforehand must be deleted
        // along with the PIN.
        api.registerPin("1234", LocalDate.now().minusDays(1))
        File(FileUtil.getProfileDir(context).apply { mkdirs() }, "Germany.ovpn").writeText("client")
        val activity = open()
        waitUntil { activity.isFinishing }
        assertEquals("Your PIN has expired", ShadowToast.getTextOfLatestToast())
        assertFalse(FileUtil.getProfileDir(context).exists())
        assertNull(SharedPrefUtil.getPin(context))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun missingProfilesAreDownloaded() {
        val release = CountDownLatch(1)
        // Holds requests ending in index.php on the server's thread until release, for at most
        // five seconds, so the download dialog can be seen showing; other paths pass straight
        // through.
        api.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path!!.endsWith("index.php")) release.await(5, TimeUnit.SECONDS)
                return api.dispatch(request)
            }
        }
        open()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        release.countDown()
        // Done when the response is stored and the dialog has closed; both profiles must then be
        // on disk with the served content.
        waitUntil { SharedPrefUtil.getFilesResponse(context) != null && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(listOf("Canada.ovpn", "Germany.ovpn"), FileUtil.getProfileDir(context).list()!!.sorted())
        assertEquals("client\ndev tun\nproto udp\nremote de.vpn.example 1194\n",
            File(FileUtil.getProfileDir(context), "Germany.ovpn").readText())
        assertEquals(2, SharedPrefUtil.getFilesResponse(context)!!.files!!.size)
        assertTrue(SharedPrefUtil.getVersion(context)!!.isNotEmpty())
    }

    @Test
    fun failedDownloadShowsAnError() {
        val undelivered = mutableListOf<Throwable>()
        // Collects errors RxJava could not deliver because the stream was already disposed. The
        // 200 ms sleep lets late errors arrive before the handler is reset, and none may have
        // arrived.
        RxJavaPlugins.setErrorHandler { undelivered += it }
        // A plain file at the profile path makes the folder unusable, so the download's write
        // throws.
        FileUtil.getProfileDir(context).writeText("not a folder")
        val activity = open()
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_file_downloading) }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        Thread.sleep(200)
        RxJavaPlugins.reset()
        assertEquals(listOf<Throwable>(), undelivered)
    }

    @Test
    fun failedDownloadOfANewVersionIsTriedAgain() {
        var broken = true
        api.server.dispatcher = object : Dispatcher() {
            // While broken, every .ovpn request gets 404, which FileRepositoryImpl turns into an
            // HttpException; list requests still succeed.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (broken && request.path!!.endsWith(".ovpn")) MockResponse().setResponseCode(404) else api.dispatch(request)
        }
        // Opened without an intent; ViewModelProvider on the same activity returns its
        // CabiViewModel, whose toastMessage is polled.
        val failed = Robolectric.buildActivity(ServerSelectionActivity::class.java).setup().get()
        val error = context.getString(R.string.error_file_downloading)
        waitUntil { ViewModelProvider(failed)[CabiViewModel::class.java].toastMessage.value == error }
        broken = false
        // A fresh screen opened after the 404s stop must list both servers, so the earlier failure
        // may not block a new download.
        val list = Robolectric.buildActivity(ServerSelectionActivity::class.java).setup().get()
        waitUntil { list.findViewById<ListView>(R.id.serverListView).count == 2 }
    }

    @Test
    fun unreachableServerEndsTheVersionCheck() {
        // With ApiStandIn stopped, every URL fails; only changes to the selected_url key are
        // counted.
        api.stop()
        var urlChanges = 0
        // Kept in a local val until unregistered, since SharedPreferences holds its listeners
        // weakly.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == "selected_url") urlChanges++ }
        val prefs = context.getSharedPreferences("cabi_vpn_pref", Context.MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(listener)
        Robolectric.buildActivity(ServerSelectionActivity::class.java).setup()
        // API_URLS has three entries, so the check may switch the URL twice and must then stop.
        // The 500 ms sleep and idle give any third switch a chance to show.
        waitUntil { urlChanges >= BuildConfig.API_URLS.size - 1 }
        Thread.sleep(500)
        idle()
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        assertEquals(BuildConfig.API_URLS.size - 1, urlChanges)
    }

    @Test
    fun chosenServerIsShownSavedAndConnected() {
        // No server is saved yet, so the connect button must open the server list instead of
        // connecting.
        val activity = openDownloaded()
        activity.click(R.id.connectImageButton)
        pickServer(activity, "Germany")
        assertEquals("Germany", activity.text(R.id.selectedServerNameTextView))
        assertEquals("Germany", SharedPrefUtil.getLastSelectedServer(context)!!.country)
        assertEquals("Connected", activity.text(R.id.connectionStateTextView))
        assertEquals("CONNECTED", OpenVPNService.getStatus())
    }

    @Test
    fun changedVersionDownloadsAgainAndClearsTheServer() {
        val activity = openDownloaded()
        // A saved server plus a third profile in the folder ApiStandIn serves.
        SharedPrefUtil.putLastSelectedServer(context, savedServer("Germany"))
        File(profiles, "Japan.ovpn").writeText("client\nremote jp.vpn.example 1194\n")
        activity.click(R.id.connectionStatusCardView)
        // peekNextStartedActivity leaves the intent queued. The list started with it must grow to
        // three rows, and the saved server must be cleared both on screen and in prefs.
        val request = shadowOf(activity).peekNextStartedActivity()
        val list = Robolectric.buildActivity(ServerSelectionActivity::class.java, request).setup().get()
        waitUntil { list.findViewById<ListView>(R.id.serverListView).count == 3 }
        assertEquals("", activity.text(R.id.selectedServerNameTextView))
        assertNull(SharedPrefUtil.getLastSelectedServer(context))
    }

    @Test
    fun connectionStatesShowOnTheScreen() {
        val activity = open()
        val button = activity.findViewById<ImageButton>(R.id.connectImageButton)
        val progress = activity.findViewById<PercentageView>(R.id.currentPercentage)
        val top = activity.findViewById<View>(R.id.topLayout)
        // Sends the broadcast the screen is expected to handle and runs the main looper so the
        // receiver is called.
        fun send(state: String) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("connectionState").putExtra("state", state))
            idle()
        }
        // Expected tint: the color resource applied with SRC_IN.
        fun filter(color: Int) = PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN)

        // CONNECTED must turn the button green, switch the top background and fill the ring;
        // DISCONNECTED reverses all three, and WAIT only changes the text.
        send("CONNECTED")
        assertEquals("Connected", activity.text(R.id.connectionStateTextView))
        assertEquals(filter(R.color.green), button.colorFilter)
        assertEquals(R.drawable.connected_bg, shadowOf(top.background).createdFromResId)
        assertEquals(100f, progress.progress)
        send("WAIT")
        assertEquals("Waiting", activity.text(R.id.connectionStateTextView))
        send("DISCONNECTED")
        assertEquals("Not Connected", activity.text(R.id.connectionStateTextView))
        assertEquals(filter(R.color.switchIcon), button.colorFilter)
        assertEquals(R.drawable.disconnected_bg, shadowOf(top.background).createdFromResId)
        assertEquals(0f, progress.progress)
    }

    @Test
    fun connectButtonReconnectsTheSavedServerAndStops() {
        val activity = openDownloaded()
        SharedPrefUtil.putLastSelectedServer(context, savedServer("Canada"))
        // With Canada saved, the first click connects without opening the list and the second
        // click disconnects.
        activity.click(R.id.connectImageButton)
        idle()
        assertEquals("CONNECTED", OpenVPNService.getStatus())
        assertEquals("Canada", activity.text(R.id.selectedServerNameTextView))
        activity.click(R.id.connectImageButton)
        assertEquals("DISCONNECTED", OpenVPNService.getStatus())
        assertEquals(activity.getString(R.string.disconnected), activity.text(R.id.connectionStateTextView))
    }

    @Test
    fun refusedVpnPermissionIsShown() {
        val activity = openDownloaded()
        SharedPrefUtil.putLastSelectedServer(context, savedServer("Canada"))
        // A non-null prepare intent means the VPN permission must be asked; the test answers it
        // with RESULT_CANCELED.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        activity.click(R.id.connectImageButton)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertEquals("Permission Deny !!", ShadowToast.getTextOfLatestToast())
        assertEquals("DISCONNECTED", OpenVPNService.getStatus())
    }

    @Test
    fun supportLinkOpensTheSupportPage() {
        val activity = open()
        activity.click(R.id.gotoSupportTextView)
        // Expected as an ACTION_VIEW intent for the support URL.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://support.example/support/", intent.dataString)
    }

    @Test
    fun confirmedLogoutClearsEverythingAndOpensLogin() {
        val activity = openDownloaded()
        // Logout goes through the alert, whose positive button confirms. The screen must then
        // finish with the profiles and PIN gone and login started.
        shadowOf(activity).clickMenuItem(R.id.logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        assertFalse(FileUtil.getProfileDir(context).exists())
        assertNull(SharedPrefUtil.getPin(context))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
