/*
 * Declares the Retrofit endpoints for listing files, checking PIN expiry, logging in and out by
 * form POST, and downloading a file; each method returns an unexecuted Call that the caller must
 * execute or enqueue.
 */
package com.app.webservice

import com.app.webservice.response.ApiCallback
import com.app.webservice.response.OVPNFilesResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {
    @GET("profile/settings/cabi/index.php")
    fun getFiles(): Call<OVPNFilesResponse>

    @POST("billing/api/check/pin")
    @FormUrlEncoded
    fun checkPinExpiry(@Field("login_pin") pin: String): Call<ApiCallback?>

    /**
     * Every map entry is sent as a form field, so the caller chooses the field names.
     */
    @POST("billing/api/user/login")
    @FormUrlEncoded
    fun loginUser(@FieldMap fields: Map<String, String>): Call<ApiCallback>

    @POST("billing/api/user/logout")
    @FormUrlEncoded
    fun logoutUser(@Field("login_pin") pin: String): Call<ApiCallback?>

    /**
     * The URL argument replaces the relative path and may be absolute.
     */
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
