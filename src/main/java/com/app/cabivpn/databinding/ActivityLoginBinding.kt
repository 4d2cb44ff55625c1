/*
 * Binds the activity_login views, found once by id, and keeps pinEditText and viewModel.pin in
 * step both ways. Typing sets pin through the TextWatcher. A pin change comes back through the
 * slot-0 registration, onFieldChange and executeBindings. Setting viewModel moves that
 * registration and pushes the pin into the field at once.
 */
package com.app.cabivpn.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.app.cabivpn.R
import com.app.ui.login.LoginViewModel

/**
 * Binding of activity_login, written in the form the data-binding compiler generates:
 * pinEditText is bound two-way to viewModel.pin.
 */
class ActivityLoginBinding(root: View) : ViewDataBinding(null, root, 1) {
    val settingsImageView: ImageView = root.findViewById(R.id.settingsImageView)
    val pinEditText: EditText = root.findViewById(R.id.pinEditText)
    val visibilityImageView: ImageView = root.findViewById(R.id.visibilityImageView)
    val loginButton: Button = root.findViewById(R.id.loginButton)
    val gotoSupportTextView: TextView = root.findViewById(R.id.gotoSupportTextView)

    var viewModel: LoginViewModel? = null
        set(value) {
            field = value
            // Slot 0 matches the one observable field declared to the superclass; a null model
            // just drops the old registration.
            updateRegistration(0, value?.pin)
            executeBindings()
        }

    init {
        setRootTag(root)
        pinEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel?.pin?.set(s?.toString())
            }
        })
    }

    override fun executeBindings() {
        // The equality check ends the loop: setText fires afterTextChanged, which sets pin to the
        // same string, so the next pass writes nothing. A null model or pin shows as empty text.
        val pin = viewModel?.pin?.get() ?: ""
        if (pinEditText.text.toString() != pin) pinEditText.setText(pin)
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        executeBindings()
        return false
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun invalidateAll() = executeBindings()

    override fun hasPendingBindings(): Boolean = false
}
