/*
 * Keeps the app's URL choice, PIN, expiry date, profile version and server data in one private
 * preferences file, with objects stored as Gson JSON strings. Every write uses apply, so readers
 * in this process see the value at once while the disk write happens later. clear wipes all keys,
 * the selected URL included.
 */
package com.app.util

import android.content.Context
import android.content.SharedPreferences
import com.app.cabivpn.model.Server
import com.app.webservice.response.OVPNFilesResponse
import com.google.gson.Gson

object SharedPrefUtil {
    private const val PREF_NAME = "cabi_vpn_pref"
    private const val SELECTED_URL = "selected_url"
    private const val SELECTED_URL_INDEX = "selected_url_index"
    private const val PIN = "pin"
    private const val LOGGED_IN = "logged_in"
    private const val EXPIRY_DATE = "expiry_date"
    private const val VERSION = "version"
    private const val FILES_RESPONSE = "files_response"
    private const val LAST_SELECTED_SERVER = "last_selected_server"
    private const val SERVER = "server"

    private val gson = Gson()

    /**
     * Looked up by name on each call; Android returns the same cached instance for a given name.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * A null value removes the key, so putVersion(null) or putLastSelectedServer(null) make the
     * matching getter return null.
     */
    private fun putString(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()

    fun getSelectedUrl(context: Context): String? = prefs(context).getString(SELECTED_URL, null)

    fun putSelectedUrl(context: Context, url: String) = putString(context, SELECTED_URL, url)

    /** The 1-based index of the selected URL in BuildConfig.API_URLS, -1 when none. */
    fun getSelectedUrlIndex(context: Context): Int = prefs(context).getInt(SELECTED_URL_INDEX, -1)

    /**
     * The default -1 from getSelectedUrlIndex means none was picked; UrlPickerDialog stores which
     * + 1, so the first entry is 1.
     */
    fun putSelectedUrlIndex(context: Context, index: Int) =
        prefs(context).edit().putInt(SELECTED_URL_INDEX, index).apply()

    fun getPin(context: Context): String? = prefs(context).getString(PIN, null)

    fun putPin(context: Context, pin: String) = putString(context, PIN, pin)

    fun putLoggedInStatus(context: Context, loggedIn: Boolean) =
        prefs(context).edit().putBoolean(LOGGED_IN, loggedIn).apply()

    fun getExpiryDate(context: Context): String? = prefs(context).getString(EXPIRY_DATE, null)

    fun putExpiryDate(context: Context, expiryDate: String) = putString(context, EXPIRY_DATE, expiryDate)

    fun getVersion(context: Context): String? = prefs(context).getString(VERSION, null)

    fun putVersion(context: Context, version: String?) = putString(context, VERSION, version)

    /**
     * Gson returns null for a null string, so an absent key reads as null rather than failing.
     */
    fun getFilesResponse(context: Context): OVPNFilesResponse? =
        gson.fromJson(prefs(context).getString(FILES_RESPONSE, null), OVPNFilesResponse::class.java)

    fun putFilesResponse(context: Context, response: OVPNFilesResponse) =
        putString(context, FILES_RESPONSE, gson.toJson(response))

    fun getLastSelectedServer(context: Context): Server? =
        gson.fromJson(prefs(context).getString(LAST_SELECTED_SERVER, null), Server::class.java)

    fun putLastSelectedServer(context: Context, server: Server?) =
        putString(context, LAST_SELECTED_SERVER, server?.let { gson.toJson(it) })

    /**
     * Written under its own key, separate from LAST_SELECTED_SERVER.
     */
    fun putServer(context: Context, server: Server) = putString(context, SERVER, gson.toJson(server))

    fun clear(context: Context) = prefs(context).edit().clear().apply()
}
