/*
 * Crops a rectangle out of an image read through the content resolver and writes it back through
 * the resolver, with decodeBitmap and writeBitmap shared with WatermarkTask. execute catches any
 * failure, such as a null stream or undecodable data, and returns it in a TaskResult instead of
 * throwing.
 */
package com.taldano.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import java.io.IOException

/** Cuts cropRect out of the source image and writes it to the target in the given format. */
class ImageCropper(
    private val context: Context,
    private val sourceUri: Uri,
    private val cropRect: RectF,
    private val targetUri: Uri,
    private val format: Bitmap.CompressFormat,
    private val quality: Int
) {

    fun execute(): TaskResult = try {
        val source = decodeBitmap(context, sourceUri)
        // toInt truncates each edge, so left 10.0, top 5.0, right 30.0, bottom 15.0 gives a 20 x
        // 10 bitmap from (10, 5); a rect past the source's bounds makes createBitmap throw, which
        // ends as an error result.
        val crop = cropRect.run { Bitmap.createBitmap(source, left.toInt(), top.toInt(), width().toInt(), height().toInt()) }
        writeBitmap(context, crop, targetUri, format, quality)
        TaskResult(targetUri.path)
    } catch (e: Exception) {
        TaskResult(null, e)
    }
}

internal fun decodeBitmap(context: Context, uri: Uri): Bitmap =
    context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("Cannot decode $uri")

internal fun writeBitmap(context: Context, bitmap: Bitmap, uri: Uri, format: Bitmap.CompressFormat, quality: Int) {
    context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(format, quality, it) }
}
