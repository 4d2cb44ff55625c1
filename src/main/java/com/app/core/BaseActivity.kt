package com.app.core

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.app.cabivpn.R
import com.app.ui.login.LoginActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

/**
 * Base Activity class to make available certain methods on Activity subclasses
 * extends AppCompatActivity and implements BaseCommunicator
 */
abstract class BaseActivity : AppCompatActivity(), BaseCommunicator {

    /**
     * get reference of current Activity
     */
    val activity: AppCompatActivity
        get() = this

    /**
     * get reference of current Context
     */
    val context: Context
        get() = this

    /**
     * Set toolbar for activity.
     *
     * @param toolbar: custom toolbar
     * @param title: toolbar title
     * @param isUpEnabled: Show back button on toolbar
     */
    protected fun initToolBar(toolbar: Toolbar, title: String, isUpEnabled: Boolean = false) {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            this.title = title
            setDisplayHomeAsUpEnabled(isUpEnabled)
        }
    }

    /**
     * Show toast for text specified in `message`.
     *
     * @param message: message to be displayed in toast.
     */
    override fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * initiate custom loader and setup its properties.
     */
    private val loaderDialog: AlertDialog by lazy {
        val builder = MaterialAlertDialogBuilder(this, R.style.LoaderDialog)
        builder.setView(
            LayoutInflater.from(applicationContext).inflate(
                R.layout.dialog_loader, findViewById<ViewGroup>(android.R.id.content), false
            )
        )
        // The loader cannot be dismissed by back press or an outside touch; only hideLoader closes
        // it.
        builder.setCancelable(false)
        builder.create()
    }

    /**
     * Show loader dialog if its not visible.
     */
    override fun showLoader() {
        // The lazy dialog is first built inside this block, so building, showing and dismissing
        // all happen on the UI thread whichever thread calls this.
        runOnUiThread {
            // The isShowing check makes repeated calls harmless, so several overlapping requests
            // still show a single dialog.
            if (!loaderDialog.isShowing) {
                loaderDialog.show()
            }
        }
    }

    /**
     * Hide loader dialog if its visible.
     */
    override fun hideLoader() {
        runOnUiThread {
            if (loaderDialog.isShowing) {
                loaderDialog.dismiss()
            }
        }
    }


    /**
     * Downloading loader properties.
     */
    private val downloadingLoaderDialog: AlertDialog by lazy {
        // This is built separately from loaderDialog with the same layout and style, so the two
        // can be shown and hidden independently.
        val builder = MaterialAlertDialogBuilder(this, R.style.LoaderDialog)
        builder.setView(
            LayoutInflater.from(applicationContext).inflate(
                R.layout.dialog_loader, findViewById<ViewGroup>(android.R.id.content), false
            )
        )
        builder.setCancelable(false)
        builder.create()
    }

    /**
     * Show downloading loader dialog if its not visible.
     */
    fun showDownloadingLoader() {
        // The same UI-thread and single-show rules as showLoader apply here.
        runOnUiThread {
            if (!downloadingLoaderDialog.isShowing) {
                downloadingLoaderDialog.show()
            }
        }
    }


    /**
     * Hide downloading loader dialog if its visible.
     */
    fun hideDownloadingLoader() {
        runOnUiThread {
            if (downloadingLoaderDialog.isShowing) {
                downloadingLoaderDialog.dismiss()
            }
        }
    }

    /**
     * Called when the user confirms logout; subclasses override it to perform the logout.
     */
    open fun onLogOut() {

    }


    /**
     * Navigate to login activity
     */
    protected fun navigateToLogin() {
        // finish() removes this activity from the back stack, so Back from login does not return
        // here.
        startActivity(LoginActivity.newIntent(context))
        finish()
    }

    /**
     * Method check if device is connected with vpn or not
     */
    protected fun isConnectedWithVPN(): Boolean {
        try {
            var ifaceName = ""
            // A SocketException while listing interfaces is caught below and reported as not
            // connected.
            val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (netIFace in interfaces) {
                // ifaceName keeps the name of the last interface that was up, so an interface that
                // is down is tested under that earlier name.
                if (netIFace.isUp) {
                    ifaceName = netIFace.name
                }
                Log.d("CabiVPNActivity", "IFACE NAME: $ifaceName")
                // A match is a substring test, so names such as "tun0" count as a VPN; the first
                // match returns true at once.
                if (ifaceName.contains("tun") || ifaceName.contains("socks-proxy") || ifaceName.contains("pptp")) {
                    return true
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Check if the profile directory exists in the cache directory
     */
    protected fun isDirectoryExists(): Boolean {
        // Only the path is checked: a plain file named "profile" gives false, and a missing one
        // gives false too.
        val fileName = cacheDir.toString() + File.separator + "profile"
        val directory = File(fileName)
        return directory.isDirectory
    }

    /**
     * Logout alert for all activity with log out menu
     */
    protected fun showLogoutAlert() {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(R.string.alert)
        alert.setMessage(R.string.logout_message)
        alert.setIcon(R.drawable.ic_warning)
        alert.setPositiveButton("Yes")
        { _, _ ->
            onLogOut()
        }
        alert.setNegativeButton("No")
        { _, _ -> }
        val dialog = alert.create()
        // Back press or an outside touch cannot close the alert; one of the two buttons must be
        // chosen.
        dialog.setCancelable(false)
        dialog.show()
    }
}
