/*
 * Callbacks for a screen's toasts and loading indicator.
 */
package com.app.core

interface BaseCommunicator {
    fun showToast(message: String)
    fun showLoader()
    fun hideLoader()
}
