package com.app.webservice

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * A Retrofit ApiService on the given base URL, or null when there is no URL.
     */
    fun getApiService(baseUrl: String?): ApiService? {
        if (baseUrl.isNullOrEmpty()) return null
        // A new Retrofit instance is built on every call. A base URL with a path must end with
        // '/', or Retrofit throws IllegalArgumentException.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
