/*
 * Answers from the active network only; with none, activeNetworkInfo is null and the result is
 * false.
 */
package com.app.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Whether a connected network is there.
 */
@Suppress("DEPRECATION")
fun Context.hasInternetConnection(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
