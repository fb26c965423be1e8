package com.taldano.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.net.Uri

/**
 * Draws the watermark over the source, scaled to ratio of the source's width with its aspect kept,
 * offset pixels from the edges at location (topLeft, topRight, bottomLeft, bottomRight or center),
 * and writes the target: JPEG for .jpg and .jpeg, else PNG, at quality 90.
 */
class WatermarkTask(
    private val context: Context,
    private val srcUri: Uri,
    private val watermarkUri: Uri,
    private val ratio: Float,
    private val location: String,
    private val offset: Int,
    private val targetUri: Uri
) {

    fun execute(): TaskResult = try {
        val image = decodeBitmap(context, srcUri).copy(Bitmap.Config.ARGB_8888, true)
        val watermark = decodeBitmap(context, watermarkUri)
        val width = image.width * ratio
        val height = width * watermark.height / watermark.width
        val right = image.width - width - offset
        val bottom = image.height - height - offset
        val (x, y) = when (location) {
            "topLeft" -> offset.toFloat() to offset.toFloat()
            "topRight" -> right to offset.toFloat()
            "bottomLeft" -> offset.toFloat() to bottom
            "bottomRight" -> right to bottom
            "center" -> (image.width - width) / 2 to (image.height - height) / 2
            else -> throw IllegalArgumentException("Unknown location $location")
        }
        Canvas(image).drawBitmap(watermark, null, RectF(x, y, x + width, y + height), null)
        val jpeg = targetUri.path!!.lowercase().run { endsWith(".jpg") || endsWith(".jpeg") }
        writeBitmap(context, image, targetUri, if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 90)
        TaskResult(targetUri.path)
    } catch (e: Exception) {
        TaskResult(null, e)
    }
}
