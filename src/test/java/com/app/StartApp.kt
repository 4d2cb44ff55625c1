/*
 * Builds the launcher activity that the manifest names, with the selected URL pointing at
 * ApiStandIn, and dumps the visible view tree. Unlike ApiTest, it serves the test resources'
 * profiles folder itself, not a copy.
 */
package com.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.standin.ApiStandIn
import com.app.util.SharedPrefUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Starts the API stand-in and the app in Robolectric, its host here, and prints what the launcher
 * screen shows: * `mvn test -Dtest=StartApp`. Not a test of its own.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val api = ApiStandIn(File(javaClass.getResource("/profiles")!!.toURI()))
        val url = api.start()
        SharedPrefUtil.putSelectedUrl(context, url)
        println("API stand-in at $url")
        // Resolves the launcher activity from the package manager, so no activity class is named
        // here; setup runs it through create, start and resume.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("Started ${activityClass.simpleName}")
        print(activity.window.decorView)
        api.stop()
    }

    private fun print(view: View) {
        // A hidden view ends the walk for its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Only ids above 0x7f000000 are named, so framework ids such as android.R.id.content are
        // skipped while their children are still walked.
        if (view.id != View.NO_ID && view.id > 0x7f000000) {
            // Empty text falls back to the hint, or else to an empty quote; non-text views get no
            // suffix.
            val text = (view as? TextView)?.let { " \"${it.text.ifEmpty { it.hint ?: "" }}\"" } ?: ""
            println("${view.resources.getResourceEntryName(view.id)} (${view.javaClass.simpleName})$text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
