/*
 * Reports network connectivity; a null context always yields false.
 */
package com.app.cabivpn

import android.content.Context
import com.app.util.hasInternetConnection

class CheckInternetConnection {
    fun netCheck(context: Context?): Boolean = context?.hasInternetConnection() ?: false
}
