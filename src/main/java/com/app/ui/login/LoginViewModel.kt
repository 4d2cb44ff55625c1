/*
 * Holds the PIN entered on the login screen and runs the login request against a list of base
 * URLs. login checks the PIN and the network, posts the loader flag and enqueues the call built
 * through ApiClient. On failure it moves to the next base URL and calls itself with a higher
 * counter. On a response it hides the loader and either stores the login and signals navigation or
 * posts a toast message. The activity reacts by observing showLoader, toastMessage and
 * performNavigation.
 */
package com.app.ui.login

import android.content.Context
import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData
import com.app.cabivpn.BuildConfig
import com.app.cabivpn.R
import com.app.core.BaseViewModel
import com.app.util.SharedPrefUtil
import com.app.webservice.ApiClient
import com.app.webservice.response.ApiCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginViewModel : BaseViewModel() {
    /**
     * Read by getFieldMap when the request is built, and saved after a successful login.
     */
    val pin = ObservableField<String?>()
    private val pinError = ObservableField<String?>()
    /**
     * Created lazily on first access, which is the activity's observe call.
     */
    val performNavigation: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    init {
        super.printMap()
    }

    fun getPreviousPin(context: Context) : String? {
        return SharedPrefUtil.getPin(context)
    }

    fun login(context: Context, androidId: String, callCounter : Int) {
        if (isInputOkay()) {
            // If the PIN check fails, the method returns with only pinError set: no loader and no
            // request.
            if (checkNetwork(context)) {
                showLoader.postValue(true)
                // The saved selected URL is used when present; otherwise setUpBaseUrl supplies
                // one.
                val call =
                    ApiClient.getApiService(SharedPrefUtil.getSelectedUrl(context)
                        ?: setUpBaseUrl(context))
                        ?.loginUser(getFieldMap(androidId))
                call?.enqueue(object : Callback<ApiCallback> {
                    override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                        // Each failed attempt sets up the next base URL and tries again, until every
                        // URL has been tried; then the loader is hidden and the error shown.
                        val nextCall = callCounter + 1
                        // With three API_URLS, attempts 1, 2 and 3 can each fail. The failure of
                        // attempt 3 gives nextCall 4, which is greater than 3, and ends the
                        // retries.
                        if (nextCall > BuildConfig.API_URLS.size) {
                            showLoader.postValue(false)
                            toastMessage.postValue(context.getString(R.string.login_error))
                            return
                        }
                        setUpBaseUrl(context)
                        login(context, androidId, nextCall)
                    }

                    override fun onResponse(
                        call: Call<ApiCallback>,
                        response: Response<ApiCallback>
                    ) {
                        // Any HTTP response ends the attempt sequence. A non-success status shows
                        // login_error without trying another URL.
                        showLoader.postValue(false)

                        if(response.isSuccessful) {
                            val item = response.body()
                            val data = item?.data
                            if (data != null) {
                                when {
                                    // Only this exact reply text counts as success. Any other data
                                    // string is shown as returned. A null body or null data posts
                                    // nothing beyond hiding the loader.
                                    data == "Login successfully" -> {
                                        SharedPrefUtil.putLoggedInStatus(context, true)
                                        // Stored so getPreviousPin can fill in the field on the
                                        // next launch.
                                        SharedPrefUtil.putPin(context, pin.get()!!)
                                        performNavigation.postValue(true)
                                    }
                                    else -> {
                                        toastMessage.postValue(data)
                                    }
                                }
                            }
                        } else {
                            toastMessage.postValue(context.getString(R.string.login_error))
                        }
                    }
                })
            }
        }
    }

    /**
     * Builds the form fields for loginUser. It relies on isInputOkay having already confirmed the
     * PIN is non-null.
     */
    private fun getFieldMap(androidId: String): HashMap<String, String> {
        val map = hashMapOf<String, String>()
        map["login_pin"] = pin.get()!!
        map["unique_key"] = androidId
        map["brand_name"] = "cabi-vpn"
        return map
    }

    private fun isInputOkay(): Boolean {
        hideAllError()
        // Null and empty both fail. The PIN is not trimmed, so a value of only spaces passes.
        val isOkay = pin.get() != null && pin.get()!!.isNotEmpty()
        if (!isOkay) {
            pinError.set("Enter a valid pin")
        }

        return isOkay
    }

    /**
     * Clears the error before each validation so an old message does not stay after a valid entry.
     */
    private fun hideAllError() {
        pinError.set(null)
    }
}
