package com.app.ui.cabi

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.app.cabivpn.BuildConfig
import com.app.cabivpn.R
import com.app.cabivpn.model.Server
import com.app.core.BaseViewModel
import com.app.events.VersionChangedEvent
import com.app.repository.FileRepository
import com.app.repository.FileRepositoryImpl
import com.app.util.FileUtil
import com.app.util.SharedPrefUtil
import com.app.util.hasInternetConnection
import com.app.webservice.ApiClient
import com.app.webservice.ApiService
import com.app.webservice.response.ApiCallback
import com.app.webservice.response.OVPNFileResponse
import com.app.webservice.response.OVPNFilesResponse
import com.michaelflisar.rxbus2.RxBus

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CabiViewModel : BaseViewModel() {

    var isConnected: Boolean = false
    private lateinit var fileRepository: FileRepository
    val logoutSuccess: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val expiryDate: MutableLiveData<String> by lazy { MutableLiveData() }
    val isExpired: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val refreshData: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val selectedServer: MutableLiveData<Server> by lazy { MutableLiveData() }

    init {
        // The repository is created once per view model and reused by getOVPNFiles and every
        // download.
        fileRepository = FileRepositoryImpl()
    }

    /*
        This method will return the last selected vpn server.
     */
    fun getSavedServer(context: Context) = SharedPrefUtil.getLastSelectedServer(context)

    /*
        This method will only save the last selected server.
     */
    fun saveLastSelectedServerToSharedPref(context: Context, server: Server?) {
        SharedPrefUtil.putLastSelectedServer(context, server)
    }

    /*
        This method will save the last connected server.
     */
    fun saveConnectedServer(server: Server, context: Context) = SharedPrefUtil.putServer(context, server)

    /*
        This method will return the expiry date in string format to set in view.
     */
    fun getSavedExpiryDate(context: Context): String? = SharedPrefUtil.getExpiryDate(context)

    /*
        This method will check the version from server. If the version has
        changed, the files will be downloaded again, otherwise the flow
        will proceed as it is.
     */
    fun checkVersionStatus(context: Context, callCounter: Int) {
        // Every request resolves the base url from shared preferences at call time, so a url
        // changed by setUpBaseUrl is used by the next retry.
        val url = SharedPrefUtil.getSelectedUrl(context)
        val apiService = ApiClient.getApiService(url)
        val call = apiService?.getFiles()
        // The loader is hidden before the request goes out and is shown again only when a new
        // version triggers a download.
        showLoader.postValue(false)
        call?.enqueue(object : Callback<OVPNFilesResponse?> {
            // A failure sets up the next base url and calls again, until every url has been tried.
            override fun onFailure(call: Call<OVPNFilesResponse?>, t: Throwable) {
                var count = callCounter
                count++
                if (count > BuildConfig.API_URLS.size) return
                setUpBaseUrl(context)
                checkVersionStatus(context, count)
            }

            override fun onResponse(
                call: Call<OVPNFilesResponse?>,
                response: Response<OVPNFilesResponse?>
            ) {
                val body = response.body()
                body?.also {
                    it.version?.also { version ->
                        val oldVersion = SharedPrefUtil.getVersion(context)
                        // A matching version only hides the loader. Files are downloaded again
                        // only when the server version differs from the stored one.
                        if (version == oldVersion){
                            showLoader.postValue(false)
                        }else{
                            // The new version is stored before the download starts; a failed
                            // download clears it, so a later check downloads again.
                            SharedPrefUtil.putVersion(context, it.version)
                            proceedToDownload(context, it)
                            RxBus.get().send(VersionChangedEvent())
                            showLoader.postValue(!it.files.isNullOrEmpty())
                        }
                    }
                }
            }
        })

    }


    /* Deleting Files and downloading again to local */
    private fun proceedToDownload(context: Context, filesResponse: OVPNFilesResponse) {
        // Existing files are deleted even when the new list turns out to be null or empty, in
        // which case no download follows.
        FileUtil.deleteFiles(context)
        val fileList = filesResponse.files
        if (!fileList.isNullOrEmpty()) {
            downloadUsingRx(
                fileList,
                filesResponse,
                context
            )
        }
    }


    /* This method will fetch the files response from server to find out all latest file info. */
    fun getOVPNFiles(context: Context, callCounter: Int) {
        val url = SharedPrefUtil.getSelectedUrl(context)
        val disposable = fileRepository.getOVPNFiles(url)
            .observeOn(Schedulers.io())
            .doOnSubscribe{
                // The downloading loader is shown on subscription and stays visible until
                // downloadUsingRx finishes or fails, or every url has failed.
                showDownloadingLoader.postValue(true)
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ fileResponse ->
                fileResponse?.also { body ->
                    SharedPrefUtil.putVersion(context, body.version)
                    body.files?.also {
                        if (it.isNotEmpty()) {
                            downloadUsingRx(it, body, context)
                        }
                    }
                    if (body.files.isNullOrEmpty()) showDownloadingLoader.postValue(false)
                }
            }, {
                // Same retry rule as the version check; once every url has failed the downloading
                // loader is hidden and the error shown.
                var count = callCounter
                count++
                if (count > BuildConfig.API_URLS.size) {
                    showDownloadingLoader.postValue(false)
                    toastMessage.postValue(context.getString(R.string.error_file_downloading))
                    return@subscribe
                }
                setUpBaseUrl(context)
                getOVPNFiles(context, count)
            })
        addDisposable(disposable)
    }

    /*
        This method will download all files using RxJava and save the
        files response once every download has finished.
     */
    private fun downloadUsingRx(
        fileList: List<OVPNFileResponse>,
        body: OVPNFilesResponse,
        context: Context
    ) {
        val url = SharedPrefUtil.getSelectedUrl(context)
        val disposable = Observable.fromIterable(fileList)
            // Errors are delayed until every download has ended, so only one of them reaches
            // the error handler below.
            .flatMapSingle({
                fileRepository.downloadFile(url, it, context)
                    .subscribeOn(Schedulers.io())
            }, true)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .toList()
            .subscribe({
                SharedPrefUtil.putVersion(context, body.version)
                SharedPrefUtil.putFilesResponse(context, body)
                showLoader.postValue(false)
                showDownloadingLoader.postValue(false)
                refreshData.postValue(true)
            }, {
                // The version is cleared so that the next check downloads the files again.
                SharedPrefUtil.putVersion(context, null)
                showLoader.postValue(false)
                showDownloadingLoader.postValue(false)
                toastMessage.postValue(context.getString(R.string.error_file_downloading))
            })

        addDisposable(disposable)
    }


    /* This method will check the pin expiry */
    fun checkPinExpiry(context: Context, server: Server?, callCounter: Int) {
        // With no network, or with no stored PIN, this method returns without posting anything.
        val isNetworkConnected = checkNetwork(context)
        if (isNetworkConnected) {
            val pin = SharedPrefUtil.getPin(context)
            pin?.also {
                val url: String? = SharedPrefUtil.getSelectedUrl(context)
                val apiService: ApiService? = ApiClient.getApiService(url)
                val call: Call<ApiCallback?>? = apiService?.checkPinExpiry(pin)
                call?.enqueue(object : Callback<ApiCallback?> {
                    override fun onResponse(
                        call: Call<ApiCallback?>,
                        response: Response<ApiCallback?>
                    ) {
                        // The loader is hidden for every response, including unsuccessful ones,
                        // which are otherwise ignored.
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            val body = response.body()
                            body?.also { responseBody ->
                                responseBody.data?.also {
                                    // The prefixes are checked top to bottom, and the first match
                                    // wins. Any data that matches none of them is taken as the
                                    // expiry date string itself.
                                    val errorMessage = when {
                                        it.startsWith("Pin expired") -> {
                                            "Your PIN has expired"
                                        }
                                        it.startsWith("PIN is blocked") -> {
                                            "Your PIN is blocked"
                                        }
                                        it.startsWith("PIN not found") -> {
                                            "Your PIN not found"
                                        }
                                        it.startsWith("Reseller blocked") -> {
                                            "Your Reseller blocked"
                                        }
                                        it.startsWith("Parent reseller blocked") -> {
                                            "Your Parent reseller blocked"
                                        }
                                        it.startsWith("IMI blank") -> {
                                            "Your device ID Removed"
                                        }
                                        else -> {
                                            // The raw response text is saved and shown as the
                                            // expiry date without any parsing.
                                            SharedPrefUtil.putExpiryDate(context, it)
                                            expiryDate.postValue(it)
                                            server?.also {
                                                // The selected server is published only after the
                                                // PIN has been confirmed as valid.
                                                selectedServer.postValue(it)
                                            }
                                            null
                                        }
                                    }

                                    // A non-null message means the PIN is no longer usable, so
                                    // local files and all shared preferences are wiped before
                                    // isExpired is raised.
                                    errorMessage?.also { message ->
                                        toastMessage.postValue(it)
                                        FileUtil.deleteFiles(context)
                                        SharedPrefUtil.clear(context)
                                        // The friendly message is posted after the server's original
                                        // text, so it is the one that the toast shows.
                                        toastMessage.postValue(message)
                                        isExpired.postValue(true)
                                    }
                                }
                            }
                        }
                    }

                    // Network failures are retried with the same counter rule as the other calls.
                    override fun onFailure(call: Call<ApiCallback?>, t: Throwable) {
                        var count = callCounter
                        count++
                        if (count > BuildConfig.API_URLS.size) return
                        setUpBaseUrl(context)
                        checkPinExpiry(context, server, count)
                    }
                })
            }
        }
    }


    /* This method will call api and logout from server. */
    fun logout(context: Context, callCounter: Int) {
        val isNetworkConnected = context.hasInternetConnection()
        if (isNetworkConnected) {
            val pin = SharedPrefUtil.getPin(context)
            pin?.also {
                // The loader is shown only once a PIN exists and the request is about to be made.
                showLoader.postValue(true)
                val url: String? = SharedPrefUtil.getSelectedUrl(context)
                val apiService: ApiService? = ApiClient.getApiService(url)
                val call: Call<ApiCallback?>? = apiService?.logoutUser(it)
                call?.enqueue(object : Callback<ApiCallback?> {
                    override fun onResponse(
                        call: Call<ApiCallback?>,
                        response: Response<ApiCallback?>
                    ) {
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            val body = response.body()
                            body?.also { callback ->
                                callback.data?.also { data ->
                                    if (data == "Logout successfully") {
                                        // Files are deleted before preferences are cleared,
                                        // matching the order used when a PIN expires.
                                        FileUtil.deleteFiles(context)
                                        SharedPrefUtil.clear(context)
                                        toastMessage.postValue(data)
                                        logoutSuccess.postValue(true)
                                    }
                                }
                            }
                        }
                    }

                    // A failed logout is retried with the same counter rule, reusing the stored
                    // PIN.
                    override fun onFailure(call: Call<ApiCallback?>, t: Throwable) {
                        var count = callCounter
                        count++
                        if (count > BuildConfig.API_URLS.size) {
                            showLoader.postValue(false)
                            return
                        }
                        setUpBaseUrl(context)
                        logout(context, count)
                    }
                })
            }
        }
    }

}
