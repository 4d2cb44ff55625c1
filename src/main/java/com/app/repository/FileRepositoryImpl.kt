/*
 * Runs each Retrofit call synchronously inside an Rx callable. Any failure therefore reaches the
 * subscriber as an error, including the !! on a null service from an empty url.
 */
package com.app.repository

import android.content.Context
import com.app.util.FileUtil
import com.app.webservice.ApiClient
import com.app.webservice.response.OVPNFileResponse
import com.app.webservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.HttpException
import java.io.File

class FileRepositoryImpl : FileRepository {

    override fun getOVPNFiles(url: String?): Observable<OVPNFilesResponse> =
        Observable.fromCallable { execute(ApiClient.getApiService(url)!!.getFiles()) }

    /**
     * Downloads the file into the profile directory, keeping the name its URL ends with.
     */
    override fun downloadFile(url: String?, file: OVPNFileResponse, context: Context): Single<File> =
        Single.fromCallable {
            val body = execute(ApiClient.getApiService(url)!!.downloadFile(file.url))
            val dir = FileUtil.getProfileDir(context).apply { mkdirs() }
            // Overwrites any existing file; if the profile path is a plain file, mkdirs fails and
            // the write throws.
            File(dir, file.fileName).apply { body.use { writeBytes(it.bytes()) } }
        }

    private fun <T> execute(call: Call<T>): T {
        val response = call.execute()
        // Retrofit gives no body for non-2xx or empty responses, so these become an HttpException.
        return response.body() ?: throw HttpException(response)
    }
}
