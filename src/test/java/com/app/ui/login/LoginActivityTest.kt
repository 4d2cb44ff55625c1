package com.app.ui.login

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.app.ApiTest
import com.app.cabivpn.BuildConfig
import com.app.cabivpn.R
import com.app.core.BaseViewModel
import com.app.ui.cabi.CabiVPNActivity
import com.app.util.SharedPrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : ApiTest() {

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Types the PIN into the field and clicks the button, as a user would; the result arrives
     * later, so callers wait on a toast or on finishing.
     */
    private fun LoginActivity.login(pin: String) {
        findViewById<EditText>(R.id.pinEditText).setText(pin)
        findViewById<android.view.View>(R.id.loginButton).performClick()
    }

    @Test
    fun launcherScreenOpensWithItsViews() {
        // Checks that the app's launch intent points at LoginActivity before opening the screen
        // through that intent.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        listOf(R.id.settingsImageView, R.id.pinEditText, R.id.visibilityImageView, R.id.loginButton, R.id.gotoSupportTextView)
            .forEach { assertTrue(activity.findViewById<android.view.View>(it).isShown) }
    }

    @Test
    fun registeredPinLogsInAndOpensTheVpnScreen() {
        api.registerPin("1234", LocalDate.now().plusDays(30))
        val activity = open()
        activity.login("1234")
        waitUntil { activity.isFinishing }
        val form = api.server.takeRequest().body.readUtf8()
        // The form fields are compared as a set, so their order in the body does not matter.
        assertEquals(setOf("login_pin=1234", "unique_key=device-1", "brand_name=cabi-vpn"), form.split('&').toSet())
        assertEquals("1234", SharedPrefUtil.getPin(context))
        assertTrue(context.getSharedPreferences("cabi_vpn_pref", Context.MODE_PRIVATE).getBoolean("logged_in", false))
        assertEquals(CabiVPNActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedOrFailedLoginShowsWhyAndStays() {
        val activity = open()
        activity.login("9999")
        waitUntil { ShadowToast.getTextOfLatestToast() == "PIN not found" }
        // Blanks the device id, so the second attempt carries an empty unique_key; the expected
        // toast is the generic login error, not a server message.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "")
        activity.login("9998")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.login_error) }
        assertFalse(activity.isFinishing)
        assertNull(SharedPrefUtil.getPin(context))
    }

    @Test
    fun unreachableServerEndsTheLoginWithAnError() {
        val activity = open()
        api.stop()
        activity.login("1234")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.login_error) }
        // Any dialog shown while the request ran must not still be showing once the error appears.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun emptyPinOrNoNetworkSendsNothing() {
        val activity = open()
        activity.login("")
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Null capabilities make the active network look offline, so the second attempt should
        // stop at the internet check.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        activity.login("1234")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.check_internet_connection) }
        // Zero requests shows that both the empty PIN and the offline attempt were stopped before
        // reaching the server.
        assertEquals(0, api.server.requestCount)
    }

    @Test
    fun lastPinIsFilledIn() {
        SharedPrefUtil.putPin(context, "4321")
        assertEquals("4321", open().findViewById<EditText>(R.id.pinEditText).text.toString())
    }

    @Test
    fun visibilityIconShowsAndHidesThePin() {
        val activity = open()
        val pin = activity.findViewById<EditText>(R.id.pinEditText)
        val icon = activity.findViewById<ImageView>(R.id.visibilityImageView)
        pin.setText("123456")
        // Putting the cursor at 0 first lets the later check show that the toggle moves it to the
        // end: 6, the length of "123456".
        pin.setSelection(0)
        icon.performClick()
        assertTrue(pin.transformationMethod is HideReturnsTransformationMethod)
        assertEquals(R.drawable.ic_visibility_off, shadowOf(icon.drawable).createdFromResId)
        assertEquals(6, pin.selectionStart)
        icon.performClick()
        assertTrue(pin.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_visibility, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun settingsIconPicksTheApiUrl() {
        val activity = open()
        activity.findViewById<android.view.View>(R.id.settingsImageView).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, 1, 1)
        assertEquals(BuildConfig.API_URLS.values.elementAt(1), SharedPrefUtil.getSelectedUrl(context))
        // The stored index is one more than the list position picked: position 1 is stored as 2.
        assertEquals(2, SharedPrefUtil.getSelectedUrlIndex(context))
    }

    @Test
    fun orderLinkOpensTheShop() {
        val activity = open()
        activity.findViewById<android.view.View>(R.id.gotoSupportTextView).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://shop.example/order/", intent.dataString)
    }

    @Test
    fun baseUrlRotatesThroughTheList() {
        val viewModel = object : BaseViewModel() {
            fun next() = setUpBaseUrl(context)
        }
        // Starting from -1, the first setUpBaseUrl call is expected to return the first URL.
        SharedPrefUtil.putSelectedUrlIndex(context, -1)
        val urls = BuildConfig.API_URLS.values.toList()
        // size + 1 calls must return every URL in order and then wrap to the first. With three
        // URLs the calls return u0, u1, u2, u0.
        assertEquals(urls + urls[0], List(urls.size + 1) { viewModel.next() })
        // After the wrap, the stored index is 1, which again is one past the position last
        // returned.
        assertEquals(1, SharedPrefUtil.getSelectedUrlIndex(context))
    }
}
