package com.app.ui.login

import android.widget.EditText
import com.app.cabivpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun launcherScreenOpensWithItsViews() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        listOf(R.id.settingsImageView, R.id.visibilityImageView, R.id.loginButton, R.id.gotoSupportTextView)
            .forEach { assertNotNull(activity.findViewById(it)) }
        assertEquals("", activity.findViewById<EditText>(R.id.pinEditText).text.toString())
    }
}
