/*
 * Shows the chosen VPN server and the connection state, and turns taps into connect, disconnect
 * and server-selection actions. A server can come from the activity-scoped CabiViewModel's
 * selectedServer, from the saved server, or as JSON in the result of ServerSelectionActivity. Each
 * of these routes ends in newServer, which updates the flag and name, calls prepareVpn and saves
 * the server. Connection progress comes back through setStateString and updateConnectionStatus,
 * which restyle the view. The fields server and vpnStart are shared by these paths, and binding
 * and viewModel are set in onCreateView and must exist before any other method reads them.
 */
package com.app.ui.cabi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.cabivpn.CheckInternetConnection
import com.app.cabivpn.R
import com.app.cabivpn.databinding.FragmentCabiVpnBinding
import com.app.cabivpn.model.Server
import com.app.core.ConnectionState
import com.app.core.widget.BaseFragment
import com.app.events.VersionChangedEvent
import com.app.ui.cabi.callback.CabiActivityCommunicator
import com.app.ui.cabi.serverselection.ServerSelectionActivity
import com.app.ui.login.LoginActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.michaelflisar.rxbus2.RxBusBuilder
import com.michaelflisar.rxbus2.rx.RxDisposableManager

class CabiVPNFragment : BaseFragment() {
    /**
     * Set in onAttach only when the host implements the interface; otherwise it stays null and
     * every ?. call on it does nothing.
     */
    private var cabiActivityCommunicator: CabiActivityCommunicator? = null
    lateinit var binding: FragmentCabiVpnBinding
    lateinit var viewModel: CabiViewModel

    /**
     * Needs the view to exist, because binding is lateinit and reading it before onCreateView
     * throws.
     */
    fun restoreInitialState() {
        stopVpn()
        server = null
        viewModel.getOVPNFiles(requireContext(), 1)

        viewModel.saveLastSelectedServerToSharedPref(requireContext(), null)
        // server was just nulled, so the load gets a null model and Glide falls back to the ic_web
        // placeholder.
        Glide.with(binding.flagImage.context)
            .load(server?.flagUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_web)
            .into(binding.flagImage)
        binding.selectedServerNameTextView.text = ""

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentCabiVpnBinding.inflate(inflater)
        // Scoped to the activity rather than the fragment, so the same instance and its LiveData
        // outlive the fragment's view and are shared with the host.
        viewModel = ViewModelProviders.of(requireActivity()).get(CabiViewModel::class.java)
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before checkPinExpiry is triggered below, so its results reach
        // them.
        setUpObserver()

        val expiryDate = viewModel.getSavedExpiryDate(requireContext())

        // The expiry check runs only when nothing is saved; a saved date goes straight to the
        // activity.
        if (expiryDate == null) viewModel.checkPinExpiry(requireContext(), null, 1)
        else cabiActivityCommunicator?.setExpiryDate(expiryDate)

        // Placeholder text until the first real traffic update; the duration argument is ignored
        // by updateConnectionStatus.
        updateConnectionStatus("--", "--", "--")

        initialization()

        isServiceRunning()

        viewModel.getSavedServer(requireContext())?.let {
            binding.selectedServerNameTextView.text = it.country
            Glide.with(requireContext())
                .load(it.flagUrl)
                .centerCrop()
                .placeholder(R.drawable.ic_web)
                .into(binding.flagImage)
        }


        // The button toggles: while vpnStart is true it disconnects, otherwise it reconnects to
        // the saved server or, if none is saved, opens server selection.
        binding.connectImageButton.setOnClickListener {
            when {
                vpnStart -> {
                    stopVpn()
                    binding.connectionStateTextView.text = getString(R.string.disconnected)
                    binding.currentPercentage.reset()
                    // GONE removes the indicator from layout, unlike the INVISIBLE used in the
                    // DISCONNECTED state, which keeps its space.
                    binding.currentPercentage.visibility = View.GONE

                }
                else -> {
                    viewModel.getSavedServer(requireContext())?.let {
                        newServer(it)
                    } ?: initiateServerSelection()

                }
            }
        }

        // Opens the support page in a Custom Tab through launchUrl.
        binding.gotoSupportTextView.setOnClickListener { launchUrl("http://support.example/support/") }


    }


    private fun setUpObserver() {
        viewModel.expiryDate.observe(viewLifecycleOwner, Observer {
            cabiActivityCommunicator?.setExpiryDate(it)
        })
        viewModel.toastMessage.observe(viewLifecycleOwner, Observer {
            communicator?.showToast(it)
        })
        // On expiry the login screen starts before the host activity finishes, then the VPN is
        // stopped.
        viewModel.isExpired.observe(viewLifecycleOwner, Observer {
            if (it) {
               context?.let { context ->
                   context.startActivity(LoginActivity.newIntent(context))
                   activity?.finish()
                   stopVpn()
               }
            }
        })
        // LiveData replays its latest value to a new observer, so a recreated view runs newServer
        // again for the last posted server.
        viewModel.selectedServer.observe(viewLifecycleOwner, Observer {
            newServer(it)
        })

        viewModel.showLoader.observe(viewLifecycleOwner, Observer {
            if (it) communicator?.showLoader() else communicator?.hideLoader()
        })
    }

    private fun initialization() {
        CheckInternetConnection().also { connection = it }
        // Listens for in-process broadcasts with the "connectionState" action. This runs on every
        // onViewCreated.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(broadcastReceiver, IntentFilter("connectionState"))
        // Tapping the status card stops any tunnel and subscribes to VersionChangedEvent before
        // opening server selection.
        binding.connectionStatusCardView.setOnClickListener {
            stopVpn()
            subscribeForEvent()
            initiateServerSelection()
        }
    }

    // Clears the selected server when a VersionChangedEvent is posted
    private fun subscribeForEvent() {
        // Keyed to this fragment, so the RxDisposableManager.unsubscribe(this) call in onResume
        // disposes it. Returning from ServerSelectionActivity therefore ends this subscription.
        RxDisposableManager.addDisposable(this, RxBusBuilder.create(VersionChangedEvent::class.java)
                .subscribe {
                    server = null
                    viewModel.saveLastSelectedServerToSharedPref(requireContext(), null)
                    Glide.with(binding.flagImage.context)
                            .load(server?.flagUrl)
                            .centerCrop()
                            .placeholder(R.drawable.ic_web)
                            .into(binding.flagImage)
                    binding.selectedServerNameTextView.text = ""
                }
        )
    }

    override fun onResume() {
        super.onResume()
        RxDisposableManager.unsubscribe(this)
    }

    private fun initiateServerSelection() {
        // Passes the current vpnStart flag to the selection screen. The result comes back in
        // onActivityResult under REQUEST_CODE_SERVER_SELECTION.
        startActivityForResult(ServerSelectionActivity.newIntent(requireContext(), vpnStart), REQUEST_CODE_SERVER_SELECTION)
    }

    override fun setStateString(state: String, connectionState: ConnectionState) {

        // Each state restyles the background, button tint and label. Only CONNECTED and
        // DISCONNECTED change viewModel.isConnected, so PREPARING and RECONNECTING leave its
        // previous value.
        when (connectionState) {
            ConnectionState.PREPARING -> {
                binding.topLayout.setBackgroundResource(R.drawable.disconnected_bg)
                binding.connectImageButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey), PorterDuff.Mode.SRC_IN)
                binding.connectionStateTextView.text = state
                binding.currentPercentage.setProgress(95, 9500)
                // Every PREPARING state starts a new expiry check, so an expired account reaches
                // the isExpired observer during connection.
                viewModel.checkPinExpiry(requireContext(), null, 1)
            }
            ConnectionState.RECONNECTING -> {
                binding.connectionStateTextView.text = state
                binding.topLayout.setBackgroundResource(R.drawable.disconnected_bg)
                binding.connectImageButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey), PorterDuff.Mode.SRC_IN)

            }
            ConnectionState.CONNECTED -> {
                Log.d("STATE_VPN", "connected state")
                viewModel.isConnected = true
                binding.connectImageButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.green), PorterDuff.Mode.SRC_IN)
                binding.connectionStateTextView.text = state
                binding.currentPercentage.setProgress(Integer.MAX_VALUE, 0)
                binding.topLayout.setBackgroundResource(R.drawable.connected_bg)


            }

            ConnectionState.DISCONNECTED -> {

                Log.d("STATE_VPN", "dis-connected state")
                viewModel.isConnected = false

                binding.currentPercentage.reset()
                binding.currentPercentage.visibility = View.INVISIBLE
                binding.connectionStateTextView.text = state
                binding.connectImageButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.switchIcon), PorterDuff.Mode.SRC_IN)
                binding.topLayout.setBackgroundResource(R.drawable.disconnected_bg)
            }
            else -> binding.connectionStateTextView.text = state
        }
    }

    private fun newServer(server: Server) {
        // Stores the server in the shared field before prepareVpn runs.
        this.server = server
        Glide.with(binding.flagImage.context)
            .load(server.flagUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_web)
            .into(binding.flagImage)
        initAnimation()
        val newServerName = server.country
        binding.selectedServerNameTextView.text = newServerName
        // A running tunnel is stopped first, so switching servers disconnects before the new
        // connection is prepared.
        if (vpnStart) {
            stopVpn()
        }
        binding.currentPercentage.visibility = View.VISIBLE
        prepareVpn()

        // Persistence is skipped when the fragment is detached and context is null.
        context?.let { context ->
            viewModel.saveConnectedServer(server, context)
            viewModel.saveLastSelectedServerToSharedPref(context, server)
        }

    }

    private fun initAnimation() {
        binding.currentPercentage.reset()
        binding.currentPercentage.visibility = View.VISIBLE
    }

    override fun updateConnectionStatus(duration: String, byteIn: String, byteOut: String) {
        binding.downloadSpeedTextView.text = byteIn
        binding.uploadSpeedTextView.text = byteOut
    }

    /**
     * Builds a Custom Tab with the accent toolbar colour, a share menu item and the page title,
     * and launches it.
     */
    private fun launchUrl(url: String) = CustomTabsIntent.Builder().apply {
        setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        addDefaultShareMenuItem()
        setShowTitle(true)
    }.build().launchUrl(requireContext(), Uri.parse(url))

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The server-selection result carries the server as JSON under EXTRA_SELECTED_SERVER,
        // written by getResultIntent.
        if (requestCode == REQUEST_CODE_SERVER_SELECTION) {
            if (resultCode == Activity.RESULT_OK) {
                val selectedServerString = data?.getStringExtra(EXTRA_SELECTED_SERVER)
                val server = Gson().fromJson(selectedServerString, Server::class.java)
                binding.currentPercentage.reset()

                newServer(server)

            }
        } else {
            // Any other request code is handled as a permission result: OK starts the VPN,
            // anything else shows a denial toast.
            if (resultCode == Activity.RESULT_OK) startVpn()
            else showToast("Permission Deny !!")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CabiActivityCommunicator)
            cabiActivityCommunicator = context
    }


    companion object {
        var TAG: String = CabiVPNFragment::class.java.simpleName

        /**
         * Shared by initiateServerSelection and onActivityResult to tell the selection result
         * apart from other results.
         */
        const val REQUEST_CODE_SERVER_SELECTION = 266
        /**
         * The same key is used by getResultIntent to write the extra and by onActivityResult to
         * read it.
         */
        const val EXTRA_SELECTED_SERVER = "selected_server_string"

        @JvmStatic
        fun newInstance(isFromLogin: Boolean): CabiVPNFragment {
            return CabiVPNFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_FROM_LOGIN, isFromLogin)
                }
            }
        }

        @JvmStatic
        fun getResultIntent(selectedServer: Server): Intent =
            Intent().apply {
                putExtra(EXTRA_SELECTED_SERVER, Gson().toJson(selectedServer))
            }
    }


}
