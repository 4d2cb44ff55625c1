/*
 * Profile list with its version; SharedPrefUtil stores it as JSON.
 */
package com.app.webservice.response

data class OVPNFilesResponse(val version: String?, val files: List<OVPNFileResponse>?)
