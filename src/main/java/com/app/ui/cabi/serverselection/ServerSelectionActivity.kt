/*
 * Lists the servers from the stored files response whose .ovpn file exists in the profile folder,
 * and returns the tapped one as the activity result. The list is built at once from what is
 * stored. It is rebuilt whenever the shared CabiViewModel signals refreshData.
 */
package com.app.ui.cabi.serverselection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.app.cabivpn.R
import com.app.core.BaseActivity
import com.app.ui.cabi.CabiVPNFragment
import com.app.ui.cabi.CabiViewModel
import com.app.util.FileUtil
import com.app.util.SharedPrefUtil
import java.io.File

/**
 * Lists the downloaded servers by country; the tapped one goes back as the result.
 */
class ServerSelectionActivity : BaseActivity() {
    private lateinit var viewModel: CabiViewModel
    private lateinit var serverListView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_selection)
        serverListView = findViewById(R.id.serverListView)
        // Registered before checkVersionStatus starts, so its loader and refresh updates reach
        // this screen.
        viewModel = ViewModelProviders.of(this).get(CabiViewModel::class.java)
        viewModel.showLoader.observe(this, Observer {
            if (it) showLoader() else hideLoader()
        })
        viewModel.refreshData.observe(this, Observer { showServers() })
        showServers()
        viewModel.checkVersionStatus(context, 1)
    }

    private fun showServers() {
        val profileDir = FileUtil.getProfileDir(context)
        val servers = SharedPrefUtil.getFilesResponse(context)?.files.orEmpty()
            .map { it.toServer(profileDir) }
            .filter { File(it.ovpn).isFile }
        serverListView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, servers.map { it.country })
        // Set again on every refresh, so positions index the servers list that built the current
        // adapter.
        serverListView.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, CabiVPNFragment.getResultIntent(servers[position]))
            finish()
        }
    }

    companion object {
        private const val EXTRA_VPN_START = "vpn_start"

        fun newIntent(context: Context, vpnStart: Boolean): Intent =
            Intent(context, ServerSelectionActivity::class.java).putExtra(EXTRA_VPN_START, vpnStart)
    }
}
