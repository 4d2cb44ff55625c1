/*
 * Response model holding one nullable string named data.
 */
package com.app.webservice.response

data class ApiCallback(val data: String?)
