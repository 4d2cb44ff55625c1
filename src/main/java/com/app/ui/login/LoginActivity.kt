/*
 * Runs the PIN login screen. It binds a LoginViewModel to the layout, fills in the PIN saved from
 * an earlier login, and sends each login tap with the device's Android ID and an attempt counter
 * of 1. Results come back through the LiveData observers registered in setUpObservers. Toast text
 * is shown, the loader flag shows or hides a loader, and a true navigation flag starts
 * CabiVPNActivity and finishes this screen. Separate click listeners open the URL picker dialog,
 * switch the PIN between masked and plain text, and open an order page in a Custom Tab.
 */
package com.app.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.app.cabivpn.R
import com.app.cabivpn.databinding.ActivityLoginBinding
import com.app.core.BaseActivity
import com.app.ui.cabi.CabiVPNActivity
import com.app.ui.urlpickerdialog.UrlPickerDialog

class LoginActivity : BaseActivity() {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var viewModel: LoginViewModel
    /**
     * False means the PIN is masked. Each tap on the visibility icon swaps the transformation and
     * then flips this flag.
     */
    private var passVisibility = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(activity, R.layout.activity_login)
        viewModel = LoginViewModel()
        binding.viewModel = viewModel
        setUpObservers()

        binding.settingsImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = UrlPickerDialog.getInstance()

                fragment.isCancelable = true
                fragment.show(supportFragmentManager, UrlPickerDialog.TAG)
            }
        })

        binding.loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The counter 1 marks the first base URL attempt. LoginViewModel.login raises it
                // on each failure until every configured URL has been tried.
                viewModel.login(context, getAndroidId(), 1)
            }
        })

        // A PIN is stored only after a successful login. With none stored this returns null and
        // the field stays as the layout set it.
        val pin = viewModel.getPreviousPin(context)
        if (pin != null) {
            viewModel.pin.set(pin)
        }

        binding.visibilityImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!passVisibility) {
                    binding.pinEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    binding.visibilityImageView.setImageResource(R.drawable.ic_visibility_off)
                } else {
                    binding.pinEditText.transformationMethod = PasswordTransformationMethod.getInstance()
                    binding.visibilityImageView.setImageResource(R.drawable.ic_visibility)
                }
                // Changing the transformation method can move the cursor, so it is placed after
                // the text. The length is taken after trimming, so "1234 " puts the cursor at 4.
                val pin = binding.pinEditText.text?.trim().toString()
                if (pin.length > 0)
                    binding.pinEditText.setSelection(pin.length)

                // The flag is flipped last, so the branch above follows the state before this tap.
                // The first tap, from false, shows the PIN.
                passVisibility = !passVisibility
            }
        })

        binding.gotoSupportTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                launchUrl("http://shop.example/order/")
            }
        })
    }


    /**
     * Opens the URL in a Custom Tab from this activity, with an accent-coloured toolbar, the page
     * title and the default share menu item.
     */
    private fun launchUrl(url: String) {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorAccent))
        builder.addDefaultShareMenuItem()
        builder.setShowTitle(true)

        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(this, Uri.parse(url))
    }

    private fun getAndroidId(): String {
        // This value is sent as unique_key in the login request.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun setUpObservers() {
        viewModel.toastMessage.observe(activity, object : Observer<String> {
            override fun onChanged(it: String?) {
                it?.let { showToast(it) }
            }
        })
        viewModel.showLoader.observe(activity, object : Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                // The view model posts true before enqueueing a request and false once a response
                // arrives or every URL has failed.
                if (it!!) showLoader() else hideLoader()
            }
        })
        viewModel.performNavigation.observe(activity, object : Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                // Only true navigates. Calling finish removes the login screen, so Back does not
                // return to it.
                if (it!!) {
                    startActivity(CabiVPNActivity.newIntent(context, true))
                    finish()
                }
            }
        })
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }
}
