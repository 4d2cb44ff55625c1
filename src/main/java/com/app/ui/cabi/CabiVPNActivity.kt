/*
 * Hosts CabiVPNFragment in R.id.container and connects it with CabiViewModel and the toolbar.
 * onCreate observes the model's downloading-loader and logout flags. It then reuses the fragment
 * the FragmentManager restored, or adds a new one. onPostCreate asks that fragment to restore its
 * initial state when isDirectoryExists is false. The logout menu item only shows an alert;
 * onLogOut calls the model, and a true logoutSuccess opens login.
 */
package com.app.ui.cabi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.app.cabivpn.R
import com.app.core.BaseActivity
import com.app.core.widget.BaseFragment
import com.app.ui.cabi.callback.CabiActivityCommunicator

/**
 * The VPN screen: a toolbar with the logout menu, the PIN's expiry date and CabiVPNFragment.
 */
class CabiVPNActivity : BaseActivity(), CabiActivityCommunicator {
    private lateinit var viewModel: CabiViewModel
    private lateinit var expiryDateTextView: TextView
    private lateinit var fragment: CabiVPNFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cabi_vpn)
        initToolBar(findViewById(R.id.toolbar), getString(R.string.app_name))
        expiryDateTextView = findViewById(R.id.expiryDateTextView)
        // Activity-scoped, so a recreated activity gets the same model, and its LiveData hands the
        // latest values to these new observers.
        viewModel = ViewModelProviders.of(this).get(CabiViewModel::class.java)
        viewModel.showDownloadingLoader.observe(this, Observer {
            if (it) showDownloadingLoader() else hideDownloadingLoader()
        })
        viewModel.logoutSuccess.observe(this, Observer {
            if (it) navigateToLogin()
        })

        // After recreation the FragmentManager has already restored the fragment, so it is reused
        // rather than added twice. commitNow attaches a new one before onCreate returns, so
        // onPostCreate can use it.
        fragment = supportFragmentManager.findFragmentById(R.id.container) as? CabiVPNFragment
            ?: CabiVPNFragment.newInstance(intent.getBooleanExtra(BaseFragment.ARG_IS_FROM_LOGIN, false)).also {
                supportFragmentManager.beginTransaction().replace(R.id.container, it).commitNow()
            }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The fragment's view exists from onStart on; without profiles they are downloaded.
        if (!isDirectoryExists()) fragment.restoreInitialState()
    }

    override fun setExpiryDate(expiryDate: String) {
        expiryDateTextView.text = expiryDate
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cabi_vpn, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Logout only shows the alert here; every other item goes to the superclass.
        if (item.itemId == R.id.logout) {
            showLogoutAlert()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onLogOut() {
        viewModel.logout(context, 1)
    }

    companion object {
        /**
         * isFromLogin is read only when the fragment is newly created, not when a restored one is
         * reused.
         */
        fun newIntent(context: Context, isFromLogin: Boolean): Intent =
            Intent(context, CabiVPNActivity::class.java).putExtra(BaseFragment.ARG_IS_FROM_LOGIN, isFromLogin)
    }
}
