package com.app.util

import android.content.Context
import java.io.File

object FileUtil {
    /** The folder of the downloaded .ovpn files. */
    fun getProfileDir(context: Context) = File(context.cacheDir, "profile")

    fun deleteFiles(context: Context) {
        // Deletes the folder itself too. A missing folder is not an error.
        getProfileDir(context).deleteRecursively()
    }
}
