package com.taldano.plugin.common

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File

/**
 * Copies a file into the shared Pictures directory, in the folder albumName (straight into
 * Pictures when it is null), keeping its file name, and has the media scanner index the copy.
 */
class AlbumSaver(private val context: Context, private val albumName: String?, private val filePath: String?) {

    fun execute(): TaskResult = try {
        val source = File(requireNotNull(filePath) { "filePath is null" })
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val album = if (albumName != null) File(pictures, albumName) else pictures
        val saved = source.copyTo(File(album, source.name), overwrite = true)
        MediaScannerConnection.scanFile(context, arrayOf(saved.path), null, null)
        TaskResult(saved.path)
    } catch (e: Exception) {
        TaskResult(null, e)
    }
}
