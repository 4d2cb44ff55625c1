package com.app.ui.cabi.callback

/**
 * Implemented by CabiVPNActivity, which puts the date into expiryDateTextView.
 */
interface CabiActivityCommunicator {
    fun setExpiryDate(expiryDate: String)
}
