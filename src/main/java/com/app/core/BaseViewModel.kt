package com.app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.app.cabivpn.BuildConfig
import com.app.cabivpn.R
import com.app.util.SharedPrefUtil
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * BaseViewModel class, parent of the app's view models.
 * Use this class to add all viewModel base (last in super class) related methods
 * i.e. disposing RX request on onCleared.
 */
open class BaseViewModel : ViewModel() {

    /**
     * public live data variables.
     */
    val toastMessage by lazy { MutableLiveData<String>() }
    val showLoader by lazy { MutableLiveData<Boolean>() }
    val showDownloadingLoader by lazy { MutableLiveData<Boolean>() }

    /**
     * CompositeDisposable to hold reference of all RX based call which can be disposed after class get cleared.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * Dispose all RX requests once the view model is cleared
     * so that they won't hold reference of the activity.
     */
    override fun onCleared() {
        super.onCleared()
        // Disposing the composite also disposes any disposable added to it later, so no new work
        // outlives the view model.
        compositeDisposable.dispose()
    }

    /**
     * Add the given RX disposable to the composite disposable, ignoring null.
     *
     * @param disposable: observables according to business.
     */
    protected fun addDisposable(disposable: Disposable?) {
        // A null disposable is skipped rather than passed to the composite.
        disposable?.let { compositeDisposable.add(it) }
    }

    /**
     * Check Internet availability
     */
    protected fun checkNetwork(context: Context): Boolean {
        val networkStatus = isNetworkAvailable(context)
        // postValue makes this callable from any thread; the message reaches observers on the main
        // thread.
        if (!networkStatus) toastMessage.postValue(context.getString(R.string.check_internet_connection))
        return networkStatus
    }

    /**
     * Function made for setting up api base url:
     * picks the url following the saved index (or the first one) and saves it with its index
     */
    protected fun setUpBaseUrl(context: Context): String {
        val mapApiUrl: Map<String, String> = BuildConfig.API_URLS
        val totalSize = mapApiUrl.size
        // The saved index is 1-based; -1 means no choice yet, or a saved value that is past the
        // end.
        val savedIndex = getSelectedUrlIndex(totalSize, context)
        if (savedIndex == -1) {
            // With no saved index, the first entry in iteration order is chosen and saved as index
            // 1.
            for ((key) in mapApiUrl) {
                saveUrlWithIndex(context, 1, mapApiUrl[key]!!)
                return mapApiUrl[key]!!
            }
        } else {
            var count = 1
            // This picks the entry after the saved one. With 3 urls: saved 1 picks the second and
            // saves 2, saved 2 picks the third and saves 3, and saved 3 is reset to -1 so the next
            // call starts again at the first.
            for ((key) in mapApiUrl) {
                if (count > savedIndex) {
                    saveUrlWithIndex(context, count, mapApiUrl[key]!!)
                    return mapApiUrl[key]!!
                }
                count = count + 1
            }
        }
        // An empty url map reaches this line, so callers get an empty string.
        return ""
    }

    private fun saveUrlWithIndex(context: Context, index: Int, url: String) {
        SharedPrefUtil.putSelectedUrl(context, url)
        SharedPrefUtil.putSelectedUrlIndex(context, index)
    }

    private fun getSelectedUrlIndex(mapSize: Int, context: Context): Int {
        var index = SharedPrefUtil.getSelectedUrlIndex(context)
        // An index equal to the map size cannot advance further, so it is reset and stored as -1.
        if (index >= mapSize) {
            index = -1
            SharedPrefUtil.putSelectedUrlIndex(context, index)
        }
        return index
    }

    /**
     * Function Print Map
     */
    protected fun printMap() {
        val mapApiUrl: Map<String, String> = BuildConfig.API_URLS
        val totalSize = mapApiUrl.size
        Log.d("Map_URL", "Size $totalSize Count ${mapApiUrl.size}")
        for ((key) in mapApiUrl) {
            val url = mapApiUrl[key]!!
            Log.d("Map_URL", "Key $key value $url")
        }
    }

    /**
     * Function check if app has access of network or not.
     */
    private fun isNetworkAvailable(appContext: Context): Boolean {
        var result = false
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (null != networkCapabilities) {
                // From API 23 only cellular or Wi-Fi transports count as available; other
                // transports such as Ethernet give false.
                result = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                )
            }
        } else {
            // Below API 23 the deprecated NetworkInfo is used, and any connected network counts.
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null) {
                if (activeNetwork.isConnected) {
                    result = true
                }
            }
        }
        return result
    }

}
