package com.app.ui.urlpickerdialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.app.cabivpn.BuildConfig
import com.app.cabivpn.R
import com.app.util.SharedPrefUtil

/**
 * Lists the names of BuildConfig.API_URLS; the picked URL and its 1-based index are saved, so the
 * next request uses it.
 */
class UrlPickerDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // entries keep the map's insertion order, so which indexes the same list that was shown.
        val urls = BuildConfig.API_URLS.entries.toList()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_url)
            .setItems(urls.map { it.key }.toTypedArray()) { _, which ->
                SharedPrefUtil.putSelectedUrl(requireContext(), urls[which].value)
                // Stored 1-based, while getSelectedUrlIndex returns -1 when nothing was picked.
                SharedPrefUtil.putSelectedUrlIndex(requireContext(), which + 1)
            }
            .create()
    }

    companion object {
        val TAG: String = UrlPickerDialog::class.java.simpleName

        fun getInstance() = UrlPickerDialog()
    }
}
