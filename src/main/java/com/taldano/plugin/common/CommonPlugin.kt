/*
 * Exposes package, device, store, advertising, Play services, album, image, SMS and audio
 * utilities to Flutter over one method channel. Each call is routed by name to a private handler,
 * which reads its named arguments and replies through the Result. Quick lookups and SMS run on the
 * calling thread. Advertising ID, album saving, cropping, watermarking and audio extraction run in
 * GlobalScope coroutines and reply through the main thread. The context is set on engine attach and
 * must exist before any call, while the activity is used only for the Play services branch.
 */
package com.taldano.plugin.common

import advertising.AdvertisingIdClient
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.WebSettings
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CommonPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Assigned in onAttachedToEngine; because it is lateinit, reading it in a handler before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Set by onAttachedToActivity and onReattachedToActivityForConfigChanges, and cleared by both
     * detach callbacks, so a recreated activity replaces the destroyed one.
     */
    private var activity: Activity? = null
    /** The channel takes replies on the main thread only, so background work posts them here. */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // Routes every call on CHANNEL_NAME to onMethodCall, so the Dart side must use the same
        // channel string.
        MethodChannel(binding.binaryMessenger, CHANNEL_NAME).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPackageInfo" -> getPackageInfo(result)
            "getDeviceInfo" -> getDeviceInfo(result)
            "gotoAppStore" -> gotoAppStore(call, result)
            "getAdvertisingId" -> getAdvertisingId(result)
            "isGooglePlayServicesAvailable" -> isGooglePlayServicesAvailable(call, result)
            "saveAlbum" -> saveAlbum(call, result)
            "cropImage" -> cropImage(call, result)
            "addImageWatermark" -> addImageWatermark(call, result)
            "sendSms" -> sendSms(call, result)
            "extractAudioFromVideo" -> GlobalScope.launch(Dispatchers.IO) {
                try {
                    extractAudioFromVideo(call, result)
                } catch (e: Exception) {
                    mainHandler.post { result.error(e.javaClass.simpleName, e.message, null) }
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    private fun getPackageInfo(result: Result) {
        val pm = context.packageManager
        // Flag 0 requests only the base PackageInfo fields, which are all that is read below.
        val packageInfo = pm.getPackageInfo(context.packageName, 0)
        result.success(
            mapOf(
                "appName" to packageInfo.applicationInfo!!.loadLabel(pm),
                "packageName" to packageInfo.packageName,
                "versionName" to packageInfo.versionName,
                "buildNumber" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            )
        )
    }

    private fun getDeviceInfo(result: Result) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The http.agent system property may be null, so userAgent can reach Dart as null, while
        // webViewUserAgent comes from WebView defaults.
        val userAgent = System.getProperty("http.agent")
        result.success(
            mapOf(
                "deviceId" to deviceId,
                "userAgent" to userAgent,
                "webViewUserAgent" to WebSettings.getDefaultUserAgent(context),
                "androidSdkInt" to Build.VERSION.SDK_INT
            )
        )
    }

    private fun gotoAppStore(call: MethodCall, result: Result) {
        try {
            val applicationId = call.argument<String>("applicationId")
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=$applicationId")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK is required because the activity is started from the application
                // context rather than an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            result.success(null)
        } catch (e: Exception) {
            // Failures such as ActivityNotFoundException are reported with the exception's simple
            // class name as the error code.
            result.error(e.javaClass.simpleName, e.message, null)
        }
    }

    private fun getAdvertisingId(result: Result) {
        // AdvertisingIdClient.getInfo blocks, so it runs on the IO dispatcher instead of the
        // platform thread.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val info = AdvertisingIdClient.getInfo(context)
                val adId = info.id
                // Success is posted through the main thread, with or without an attached activity.
                mainHandler.post { result.success(adId) }
            } catch (e: Exception) {
                mainHandler.post { result.error(e.javaClass.simpleName, e.message, null) }
            }
        }
    }

    private fun isGooglePlayServicesAvailable(call: MethodCall, result: Result) {
        // Only an explicit true enables the dialog branch; a missing or null argument counts as
        // false.
        val dialog = call.argument<Boolean>("showDialog") == true
        val instance = GoogleApiAvailability.getInstance()
        val statusCode = instance.isGooglePlayServicesAvailable(context)
        // The branch runs only with an attached activity, a non-SUCCESS status and showDialog
        // true, passing the activity, status code and REQUEST_CODE.
        activity?.let {
            if (statusCode != ConnectionResult.SUCCESS && dialog) {
                GoogleApiAvailability.getInstance()
                    .showErrorDialogFragment(it, statusCode, REQUEST_CODE)
            }
        }
        // The reply is true only for ConnectionResult.SUCCESS; any other status code yields false.
        result.success(statusCode == ConnectionResult.SUCCESS)
    }

    private fun saveAlbum(call: MethodCall, result: Result) {
        val albumName = call.argument<String>("albumName")
        val filePath = call.argument<String>("filePath")
        // Arguments are read on the calling thread and passed to AlbumSaver as they are, possibly
        // null; the save itself runs on the IO dispatcher.
        GlobalScope.launch(Dispatchers.IO) {
            val saveResult = AlbumSaver(context, albumName, filePath).execute()
            if (saveResult != null) {
                if (saveResult.isSuccess) {
                    mainHandler.post { result.success(saveResult.path) }
                } else if (saveResult.error != null) {
                    val error = saveResult.error!!
                    mainHandler.post { result.error(error.javaClass.simpleName, error.message, null) }
                }
            }
        }
    }

    private fun cropImage(call: MethodCall, result: Result) {
        // Dart doubles arrive as Double and are narrowed to Float. For example, left 10, top 20,
        // right 110 and bottom 220 give a 100 by 200 RectF, and a missing edge throws at the !!
        // below.
        val left = call.argument<Double>("left")
        val top = call.argument<Double>("top")
        val right = call.argument<Double>("right")
        val bottom = call.argument<Double>("bottom")
        val srcPath = call.argument<String>("sourcePath")
        val imagePath = call.argument<String>("targetPath")
        if (srcPath == null || imagePath == null) {
            result.error("-1", "Argument invalid", null)
            return
        }
        val cropRect = RectF(
            left!!.toFloat(), top!!.toFloat(), right!!.toFloat(), bottom!!.toFloat()
        )
        GlobalScope.launch(Dispatchers.IO) {
            // Output is PNG, which is lossless, so Bitmap.compress ignores the quality value 90.
            val compressResult = ImageCropper(
                context,
                Uri.fromFile(File(srcPath)),
                cropRect,
                Uri.fromFile(File(imagePath)),
                Bitmap.CompressFormat.PNG,
                90
            ).execute()
            if (compressResult != null) {
                if (compressResult.path != null) {
                    // The reply is the requested targetPath; compressResult.path is checked only
                    // for being non-null.
                    mainHandler.post { result.success(imagePath) }
                } else if (compressResult.error != null) {
                    val error = compressResult.error!!
                    mainHandler.post { result.error(error.javaClass.simpleName, error.message, null) }
                }
            }
        }
    }

    private fun addImageWatermark(call: MethodCall, result: Result) {
        val srcPath = call.argument<String>("srcPath")
        val watermarkPath = call.argument<String>("watermarkPath")
        val ratio = call.argument<Double>("ratio")
        val location = call.argument<String>("location")
        val offset = call.argument<Int>("offset")
        val filePath = call.argument<String>("targetPath")
        if (srcPath == null || watermarkPath == null || ratio == null || location == null || offset == null || filePath == null) {
            result.error("-1", "Argument invalid", null)
            return
        }
        // With no dispatcher given, GlobalScope runs on Dispatchers.Default.
        GlobalScope.launch {
            val watermarkResult = WatermarkTask(
                context,
                Uri.fromFile(File(srcPath)),
                Uri.fromFile(File(watermarkPath)),
                ratio.toFloat(),
                location,
                offset,
                Uri.fromFile(File(filePath))
            ).execute()
            if (watermarkResult != null) {
                if (watermarkResult.isSuccess) {
                    // Success is signalled with the integer 0 rather than a path.
                    mainHandler.post { result.success(0) }
                } else if (watermarkResult.error != null) {
                    val error = watermarkResult.error!!
                    mainHandler.post { result.error(error.javaClass.simpleName, error.message, null) }
                }
            }
        }
    }

    private fun sendSms(call: MethodCall, result: Result) {
        val phone = call.argument<String>("phone")
        val message = call.argument<String>("message")
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // With a number the URI is smsto:<phone>; without one it is plain sms:, leaving
                // the recipient to the SMS app.
                data = Uri.parse(if (phone != null) "smsto:$phone" else "sms:")
                // The sms_body extra pre-fills the message text, and a null message puts a null
                // extra.
                putExtra("sms_body", message)
            }
            context.startActivity(intent)
            result.success(null)
        } catch (e: Exception) {
            result.error(e.javaClass.simpleName, e.message, null)
        }
    }

    /**
     * Runs entirely on the IO dispatcher. It copies the encoded samples of the first audio track
     * into a new cache file without decoding or re-encoding them.
     */
    private fun extractAudioFromVideo(call: MethodCall, result: Result) {
        val inputFilePath = call.argument<String>("inputFilePath")
        if (inputFilePath == null) {
            mainHandler.post { result.error("-1", "Argument invalid", null) }
            return
        }
        //分配音频提取器
        val extractor = MediaExtractor()
        //设置文件路径
        extractor.setDataSource(inputFilePath)
        //获取媒体的轨道数量
        val trackCount = extractor.trackCount
        //找到音轨的序号
        var audioTrackIndex = -1
        var mimeType: String? = null
        var audioTrackFormat: MediaFormat? = null
        // The first track whose MIME starts with audio/ wins. For tracks [video/avc,
        // audio/mp4a-latm], the index becomes 1, and mimeType and audioTrackFormat keep that
        // track's values after the break.
        for (i in 0 until trackCount) {
            //获取指定轨道的MediaFormat
            audioTrackFormat = extractor.getTrackFormat(i)
            mimeType = audioTrackFormat.getString(MediaFormat.KEY_MIME)
            if (mimeType != null && mimeType.startsWith("audio/")) {
                audioTrackIndex = i
                break
            }
        }
        //若音轨查找失败则返回
        if (audioTrackIndex == -1) {
            extractor.release()
            mainHandler.post { result.error("-1", "Not found audio track", null) }
            return
        }
        //选择目标音轨
        extractor.selectTrack(audioTrackIndex)
        //获取格式
        var destFileExtension = "wav";
        var destFormat: Int? = null;
        // Chooses the file extension and muxer format from the MIME type. A null destFormat later
        // falls back to MPEG_4, as it does for FLAC, MP3, AMR before API 26, Vorbis before API 29
        // and any unlisted type, which keeps the wav extension.
        when (mimeType) {
            //aac
            MediaFormat.MIMETYPE_AUDIO_AAC, "audio/mp4" -> {
                destFileExtension = "m4a";
                destFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            }
            //flac
            MediaFormat.MIMETYPE_AUDIO_FLAC -> {
                destFileExtension = "flac";
            }
            //mp3
            MediaFormat.MIMETYPE_AUDIO_MPEG -> {
                destFileExtension = "mp3";
            }
            //opus
            MediaFormat.MIMETYPE_AUDIO_OPUS -> {
                destFileExtension = "opus";
                destFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
            }

            //amr
            MediaFormat.MIMETYPE_AUDIO_AMR_WB, MediaFormat.MIMETYPE_AUDIO_AMR_NB -> {
                destFileExtension = "3gp";
                destFormat =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP else null
            }

            MediaFormat.MIMETYPE_AUDIO_VORBIS, "audio/ogg" -> {
                destFileExtension = "ogg";
                destFormat =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG else null
            }
        }
        //创建输出文件
        val destFilePath: String =
            "${context.cacheDir.path}/${System.currentTimeMillis()}.$destFileExtension";
        //创建合成器
        val mediaMuxer = MediaMuxer(destFilePath, destFormat ?: MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Non-null here because a found audio track means the loop assigned its format, and
        // addTrack must come before start.
        val trackIndex = mediaMuxer.addTrack(audioTrackFormat!!)
        //必须在AddTrack()后调用Start()
        mediaMuxer.start()
        //对流进行相应的读取和写入操作
        val byteBuffer = ByteBuffer.allocate(1024 * 100)
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            bufferInfo.offset = 0
            // readSampleData returns a negative size at end of stream, which ends the loop; offset
            // is reset to 0 on every pass.
            bufferInfo.size = extractor.readSampleData(byteBuffer, bufferInfo.offset)
            if (bufferInfo.size < 0) {
                break
            }
            bufferInfo.presentationTimeUs = extractor.sampleTime
            // The extractor's sample time and flags are copied unchanged, so timing and sync
            // markers carry over to the muxed track.
            bufferInfo.flags = extractor.sampleFlags
            mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo)
            extractor.advance()
        }
        // stop writes out the container, and it must come after the last writeSampleData and
        // before release.
        mediaMuxer.stop()
        mediaMuxer.release()
        extractor.release()
        // The reply is the cache file path, and nothing here deletes that file later.
        mainHandler.post { result.success(destFilePath) }
    }

    companion object {
        private const val CHANNEL_NAME = "com.taldano.plugin/common"
        /**
         * Passed with the Play services call in isGooglePlayServicesAvailable.
         */
        private const val REQUEST_CODE = 1000
    }
}
