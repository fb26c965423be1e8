/*
 * Drives CommonPlugin through Host's channel under Robolectric, checking each method's Reply and
 * its side effects: the intent started, the dialog shown, and the files written to the cache and
 * Pictures directories. A failed call reads as "code: message". When a task throws, the code is
 * the exception's class name, and the tests often compare only that part before the colon.
 */
package com.taldano.plugin.common

import advertising.AdvertisingIdClient
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.os.Environment
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CommonPluginTest {
    private val host = Host()

    /**
     * Writes a width x height PNG to the cache and returns its path. Each pixel's color depends
     * only on its column (i % width), which allows solid fills and left/right splits.
     */
    private fun png(name: String, width: Int, height: Int, color: (x: Int) -> Int) = File(host.app.cacheDir, name).apply {
        outputStream().use {
            Bitmap.createBitmap(IntArray(width * height) { i -> color(i % width) }, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }.path

    /**
     * Pops the next intent the app started and renders it with toUri(0), so flags and extras
     * follow #Intent. Because it pops, each call in sendSmsOpensTheSmsApp sees its own intent.
     */
    private fun startedUri() = shadowOf(host.app).nextStartedActivity.toUri(0)

    @Test
    fun packageAndDeviceInfo() {
        assertEquals("com.taldano.plugin.common", (host.call("getPackageInfo").value as Map<*, *>)["packageName"])
        val device = host.call("getDeviceInfo").value as Map<*, *>
        assertEquals(35, device["androidSdkInt"])
        assertNotNull(device["webViewUserAgent"])
    }

    @Test
    fun gotoAppStoreOpensTheStorePage() {
        assertEquals(Reply(null), host.call("gotoAppStore", mapOf("applicationId" to "com.example")))
        assertEquals("https://play.google.com/store/apps/details?id=com.example#Intent;launchFlags=0x10000000;end", startedUri())
    }

    @Test
    fun sendSmsOpensTheSmsApp() {
        assertEquals(Reply(null), host.call("sendSms", mapOf("phone" to "555", "message" to "hi")))
        assertEquals("smsto:555#Intent;launchFlags=0x10000000;S.sms_body=hi;end", startedUri())
        host.call("sendSms", mapOf("message" to "hi"))
        // Without a phone, the URI falls back to the bare sms: scheme, and the body still goes in
        // the sms_body extra.
        assertEquals("sms:#Intent;launchFlags=0x10000000;S.sms_body=hi;end", startedUri())
    }

    @Test
    fun getAdvertisingIdAsksTheService() {
        assertEquals(Reply(host.advertisingIdService.id), host.call("getAdvertisingId"))
        shadowOf(host.app).declareActionUnbindable(AdvertisingIdClient.ACTION)
        assertEquals(Reply(null, "IOException: Google Play services not available"), host.call("getAdvertisingId"))
    }

    @Test
    fun isGooglePlayServicesAvailableShowsTheDialogOnlyWhenAsked() {
        // Play services report as unavailable here, so the answer is false both times; only
        // showDialog true leaves a dialog behind.
        assertEquals(Reply(false), host.call("isGooglePlayServicesAvailable", mapOf("showDialog" to false)))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(Reply(false), host.call("isGooglePlayServicesAvailable", mapOf("showDialog" to true)))
        assertNotNull(ShadowDialog.getLatestDialog())
        // a configuration change recreates the activity, and the dialog goes on the new one
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.plugin.onDetachedFromActivityForConfigChanges()
        host.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(recreated))
        host.call("isGooglePlayServicesAvailable", mapOf("showDialog" to true))
        // ownerActivity shows that the plugin replaced its held activity on reattach rather than
        // keeping the old one.
        assertSame(recreated, ShadowDialog.getLatestDialog().ownerActivity)
    }

    @Test
    fun saveAlbumCopiesIntoPictures() {
        val photo = png("photo.png", 2, 2) { Color.RED }
        // albumName becomes a folder under the public Pictures directory, and the copy keeps the
        // source's file name.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trips/photo.png")
        assertEquals(Reply(saved.path), host.call("saveAlbum", mapOf("albumName" to "Trips", "filePath" to photo)))
        assertArrayEquals(File(photo).readBytes(), saved.readBytes())
        // The missing source makes kotlin.io's copyTo throw NoSuchFileException before any folder
        // is chosen.
        assertEquals("NoSuchFileException", host.call("saveAlbum", mapOf("filePath" to "$photo.x")).error?.substringBefore(":"))
    }

    @Test
    fun cropImageWritesTheCroppedPart() {
        val source = png("source.png", 40, 20) { x -> if (x < 20) Color.RED else Color.BLUE }
        val target = File(host.app.cacheDir, "crop.png").path
        val edges = mapOf("left" to 10.0, "top" to 5.0, "right" to 30.0, "bottom" to 15.0, "targetPath" to target)
        assertEquals(Reply(target), host.call("cropImage", edges + ("sourcePath" to source)))
        val crop = BitmapFactory.decodeFile(target)
        // Columns 0 to 19 are red and 20 to 39 are blue. The crop spans columns 10 to 29, so its
        // pixel (0, 0) is red and (19, 9) is blue.
        assertEquals(listOf(20, 10, Color.RED, Color.BLUE), listOf(crop.width, crop.height, crop.getPixel(0, 0), crop.getPixel(19, 9)))
        // Here the missing source is opened through the content resolver, which throws
        // FileNotFoundException rather than saveAlbum's NoSuchFileException.
        assertEquals("FileNotFoundException", host.call("cropImage", edges + ("sourcePath" to "$source.x")).error?.substringBefore(":"))
        // Without sourcePath the call is refused with code -1 before any image work.
        assertEquals(Reply(null, "-1: Argument invalid"), host.call("cropImage", edges))
    }

    @Test
    fun addImageWatermarkPlacesTheScaledWatermark() {
        val source = png("source.png", 100, 50) { Color.WHITE }
        val watermark = png("mark.png", 10, 5) { Color.RED }
        val target = File(host.app.cacheDir, "out.png").path
        // ratio 0.2 of 100 gives a 20 x 10 watermark, offset 5 from the edges
        val corners = mapOf("topLeft" to (5 to 5), "topRight" to (75 to 5), "bottomLeft" to (5 to 35), "bottomRight" to (75 to 35), "center" to (40 to 20))
        for ((location, corner) in corners) {
            val arguments = mapOf("srcPath" to source, "watermarkPath" to watermark, "ratio" to 0.2, "location" to location, "offset" to 5, "targetPath" to target)
            // Success here is the value 0, not the path that the task's TaskResult carries.
            assertEquals(Reply(0), host.call("addImageWatermark", arguments))
            val image = BitmapFactory.decodeFile(target)
            val red = (0 until 100).flatMap { x -> (0 until 50).filter { y -> image.getPixel(x, y) == Color.RED }.map { y -> x to y } }
            // Red pixels are collected column by column, so the first must be the expected corner
            // and the last 19 and 9 past it, with 20 x 10 = 200 in all. bottomRight is 100 - 20 -
            // 5 = 75 and 50 - 10 - 5 = 35; center is (100 - 20) / 2 = 40 and (50 - 10) / 2 = 20,
            // where offset plays no part.
            assertEquals(location, listOf(corner, corner.first + 19 to corner.second + 9, 200), listOf(red.first(), red.last(), red.size))
        }
        val jpeg = mapOf("srcPath" to source, "watermarkPath" to watermark, "ratio" to 0.2, "location" to "center", "offset" to 5, "targetPath" to "$target.jpg")
        assertEquals(Reply(0), host.call("addImageWatermark", jpeg))
        // A .jpg target switches the output to JPEG, which is checked through the decoder's
        // reported MIME type rather than the extension.
        assertEquals("image/jpeg", BitmapFactory.Options().also { BitmapFactory.decodeFile("$target.jpg", it) }.outMimeType)
        // An unknown location fails inside the task, so the code is the thrown exception's class
        // name, not -1.
        assertEquals("IllegalArgumentException: Unknown location middle", host.call("addImageWatermark", jpeg + ("location" to "middle")).error)
        // Removing the ratio key fails the argument check, which answers with code -1.
        assertEquals(Reply(null, "-1: Argument invalid"), host.call("addImageWatermark", jpeg - "ratio"))
    }

    @Test
    fun extractAudioFromVideoCopiesTheAudioTrack() {
        val video = File(host.app.cacheDir, "video.mp4").path
        val audio = byteArrayOf(1, 2, 3, 4)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat("video/avc", 16, 16), byteArrayOf(9, 9))
        // ShadowMediaExtractor serves the video path as one video track and one audio track; the
        // output must be an .m4a holding exactly the audio track's bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio)
        val path = host.call("extractAudioFromVideo", mapOf("inputFilePath" to video)).value as String
        // If onMethodCall had finished the extraction and replied before returning, repliedInCall
        // would be true.
        assertFalse("extracted on the platform thread", host.repliedInCall)
        assertEquals(listOf("m4a", audio.toList()), listOf(File(path).extension, File(path).readBytes().toList()))
        assertEquals(Reply(null, "-1: Argument invalid"), host.call("extractAudioFromVideo"))
        val silent = File(host.app.cacheDir, "silent.mp4").path
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent), MediaFormat.createVideoFormat("video/avc", 16, 16), byteArrayOf(9))
        // A source with only a video track is answered with code -1 and its own message.
        assertEquals(Reply(null, "-1: Not found audio track"), host.call("extractAudioFromVideo", mapOf("inputFilePath" to silent)))
    }
}
