/*
 * Contract for fetching the profile list and downloading one profile, each against a base URL
 * given per call.
 */
package com.app.repository

import android.content.Context
import com.app.webservice.response.OVPNFileResponse
import com.app.webservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File

interface FileRepository {
    fun getOVPNFiles(url: String?): Observable<OVPNFilesResponse>

    fun downloadFile(url: String?, file: OVPNFileResponse, context: Context): Single<File>
}
