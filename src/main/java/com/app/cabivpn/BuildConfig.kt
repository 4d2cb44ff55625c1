package com.app.cabivpn

/**
 * linkedMapOf keeps insertion order, so the 1-based index UrlPickerDialog saves points to the same
 * entry on every run.
 */
object BuildConfig {
    /**
     * Name to API base URL, in the order that BaseViewModel.setUpBaseUrl rotates through.
     * The hosts are placeholders; UrlPickerDialog's choice is saved in SharedPrefUtil.
     */
    @JvmField
    val API_URLS: Map<String, String> = linkedMapOf(
        "Main" to "http://api1.example/",
        "Backup" to "http://api2.example/",
        "Reserve" to "http://api3.example/"
    )
}
