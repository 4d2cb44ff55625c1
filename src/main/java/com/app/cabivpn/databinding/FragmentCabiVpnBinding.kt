/*
 * Binds the fragment_cabi_vpn views, each found once by id when the binding is built, so a layout
 * lacking one of these ids fails there. Nothing is bound automatically: executeBindings,
 * onFieldChange and invalidateAll are empty, so every view update must come from code that uses
 * the exposed views.
 */
package com.app.cabivpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.databinding.ViewDataBinding
import com.app.cabivpn.R
import com.app.core.widget.PercentageView
import com.app.ui.cabi.CabiViewModel

/**
 * Binding of fragment_cabi_vpn, written in the form the data-binding compiler generates.
 */
class FragmentCabiVpnBinding(root: View) : ViewDataBinding(null, root, 0) {
    val flagImage: ImageView = root.findViewById(R.id.flagImage)
    val selectedServerNameTextView: TextView = root.findViewById(R.id.selectedServerNameTextView)
    val connectImageButton: ImageButton = root.findViewById(R.id.connectImageButton)
    val connectionStateTextView: TextView = root.findViewById(R.id.connectionStateTextView)
    val currentPercentage: PercentageView = root.findViewById(R.id.currentPercentage)
    val gotoSupportTextView: TextView = root.findViewById(R.id.gotoSupportTextView)
    val connectionStatusCardView: CardView = root.findViewById(R.id.connectionStatusCardView)
    val topLayout: View = root.findViewById(R.id.topLayout)
    val downloadSpeedTextView: TextView = root.findViewById(R.id.downloadSpeedTextView)
    val uploadSpeedTextView: TextView = root.findViewById(R.id.uploadSpeedTextView)

    /**
     * Only held; the 0 given to ViewDataBinding declares no observable fields, so setting this
     * changes no view.
     */
    var viewModel: CabiViewModel? = null

    init {
        setRootTag(root)
    }

    override fun executeBindings() {}

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun invalidateAll() {}

    override fun hasPendingBindings(): Boolean = false

    companion object {
        /**
         * Inflates with no parent and without attaching, so the caller adds the root itself;
         * without a parent, the root's layout_ attributes are not turned into layout params.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentCabiVpnBinding =
            FragmentCabiVpnBinding(inflater.inflate(R.layout.fragment_cabi_vpn, null, false))
    }
}
