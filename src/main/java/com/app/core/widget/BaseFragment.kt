/*
 * Runs an OpenVPN connection from the selected server's .ovpn file and turns service state
 * broadcasts into UI updates through two abstract hooks that subclasses implement. prepareVpn is
 * the entry point and works as a toggle: when not started it checks connectivity and VPN consent,
 * then calls startVpn directly or after onActivityResult. When already started it calls stopVpn.
 * The vpnStart flag is shared by startVpn, stopVpn and setStatus. server must be assigned before a
 * start, and onCreate must run before prepareVpn because it creates connection.
 */
package com.app.core.widget

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.app.cabivpn.CheckInternetConnection
import com.app.cabivpn.R
import com.app.cabivpn.model.Server
import com.app.core.BaseCommunicator
import com.app.core.ConnectionState
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

abstract class BaseFragment : Fragment() {

	var connection: CheckInternetConnection? = null
	var vpnStart = false
	var server: Server? = null
	private var isFromLogin = false
	var communicator: BaseCommunicator? = null
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		connection = CheckInternetConnection()
		arguments?.let {
			isFromLogin = it.getBoolean(ARG_IS_FROM_LOGIN)
		}
	}

	/**
	 * Each part runs in its own try, so a failing state update still lets the duration and byte
	 * counters reach updateConnectionStatus. Missing extras show as "--".
	 */
	var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			try {
				// A null or unrecognised state matches no branch in setStatus and changes nothing.
				setStatus(intent.getStringExtra("state"))
			} catch (e: Exception) {
				e.printStackTrace()
			}

			try {
				val duration = intent.getStringExtra("duration")
				val byteIn = intent.getStringExtra("byteIn")
				val byteOut = intent.getStringExtra("byteOut")
				updateConnectionStatus(
					duration ?: "--", byteIn ?: "--", byteOut ?: "--" )
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	protected fun showToast(message: String){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
	}

	fun startVpn() {
		try {
			// .ovpn file
			val conf = server!!.ovpn
			val isr = FileInputStream(conf)
			val br = BufferedReader(InputStreamReader(isr))
			var config = ""
			var line: String?
			while (true) {
				line = br.readLine()
				if (line == null) break
				// trimIndent drops the first and last blank lines of the raw string and keeps the
				// line plus one newline, so "client" is appended as "client\n".
				config += """
                $line
                
                """.trimIndent()
			}
			br.close()
			val currentServer = server
			if (currentServer != null) OpenVpnApi.startVpn(
					context,
					config,
					currentServer.country,
					currentServer.ovpnUserName,
					currentServer.ovpnUserPassword )

			// Update state
			setStateString("Connecting", ConnectionState.PREPARING )
			// This is set on request, before the service confirms, so a second prepareVpn call
			// stops the connection instead of starting another.
			vpnStart = true
		} catch (e: IOException) {
			e.printStackTrace()
		} catch (e: RemoteException) {
			e.printStackTrace()
		}
	}

	fun stopVpn(): Boolean {
		try {
			// This returns false only when stopping throws, and in that case vpnStart stays true.
			updateConnectionStatus("--", "--", "--" )
			OpenVPNThread.stop()
			vpnStart = false
			return true
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return false
	}

	fun prepareVpn() {
		if (!vpnStart) {
			if (getInternetStatus()) {

				// Checking VPN permission
				val intent = VpnService.prepare(context)
				if (intent != null) {
					startActivityForResult(intent, 1)
				} else startVpn() //have already permission
			} else {

				// No internet connection available
				showToast("You have no internet connection !!") }
		} else if (stopVpn()) {

			// VPN is stopped, show a Toast message.
			showToast(getString(R.string.disconnect_successfully)) }
	}

	abstract fun setStateString(state: String, connectionState: ConnectionState)

	private fun getInternetStatus(): Boolean {
		return connection!!.netCheck(context)
	}

	/**
	 * Only CONNECTED and DISCONNECTED also update vpnStart. The other states only change the label
	 * and enum.
	 */
	fun setStatus(connectionState: String?) {
		when (connectionState) {
			"CONNECTED" -> {
				vpnStart = true
				setStateString("Connected", ConnectionState.CONNECTED )
			}
			"DISCONNECTED" -> {
				vpnStart = false
				setStateString("Not Connected", ConnectionState.DISCONNECTED )
			}
			"WAIT" -> setStateString("Waiting", ConnectionState.WAIT )
			"AUTH" -> setStateString("Authenticating", ConnectionState.AUTH )
			"RECONNECTING" -> setStateString("Reconnecting", ConnectionState.RECONNECTING )
			"NONETWORK" -> setStateString("No Network", ConnectionState.NO_NETWORK )
			"GET_CONFIG" -> setStateString("Configuring", ConnectionState.GET_CONFIG )
			"TCP_CONNECT" -> setStateString("Connecting", ConnectionState.TCP_CONNECT )
		}
	}

	fun isServiceRunning() {
		// This feeds the service's current status through setStatus, so vpnStart and the UI match
		// the running service.
		setStatus(OpenVPNService.getStatus())
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// requestCode is not checked, so any RESULT_OK starts the VPN.
		if (resultCode == Activity.RESULT_OK) {
			startVpn()
		} else {
			showToast("Permission Deny !!")
		}
	}

	abstract fun updateConnectionStatus(duration: String, byteIn: String, byteOut: String)

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// communicator stays null when the host activity does not implement BaseCommunicator.
		if (context is BaseCommunicator) {
			communicator = context
		}
	}
	companion object {
		const val ARG_IS_FROM_LOGIN = "is_from_login"
	}
}
