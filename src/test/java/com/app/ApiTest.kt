package com.app

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.app.standin.ApiStandIn
import com.app.util.SharedPrefUtil
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Base of the tests that talk to the API stand-in: it serves a copy of the test profiles, and
 * the app's URL setting points at it.
 */
abstract class ApiTest {
    @get:Rule
    val folder = TemporaryFolder()
    lateinit var profiles: File
    lateinit var api: ApiStandIn
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApi() {
        profiles = folder.newFolder("profiles")
        // The resources are copied, so a test can add profiles without changing them for other
        // tests.
        File(javaClass.getResource("/profiles")!!.toURI()).copyRecursively(profiles)
        api = ApiStandIn(profiles)
        // start returns the base URL. Saving it as the selected URL makes the app's requests go
        // there.
        SharedPrefUtil.putSelectedUrl(context, api.start())
        // Gives the app a fixed ANDROID_ID to read in every test.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun stopApi() = api.stop()

    /** Runs what the main looper has queued. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for up to five seconds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Runs queued main-thread work before checking, since results of background calls are
            // posted there.
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // Short sleeps let background threads progress between checks.
            Thread.sleep(20)
        }
    }
}
