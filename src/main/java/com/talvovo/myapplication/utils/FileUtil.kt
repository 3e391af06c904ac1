package com.talvovo.myapplication.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Copies what a content or file Uri points at into the app's cache folder.
 */
object FileUtil {

    /**
     * The copy is named after the Uri's last path segment, so picking the same Uri again
     * overwrites it. Throws IOException without a context or when the Uri cannot be opened.
     */
    @Throws(IOException::class)
    fun from(context: Context?, uri: Uri): File {
        if (context == null) throw IOException("No context")
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        val file = File(context.cacheDir, uri.lastPathSegment?.substringAfterLast('/') ?: "file")
        input.use { source ->
            FileOutputStream(file).use { source.copyTo(it) }
        }
        return file
    }
}
