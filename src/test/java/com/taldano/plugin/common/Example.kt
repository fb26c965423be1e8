/*
 * The host's part, under Robolectric: creates CommonPlugin, attaches it to the engine stand-in and
 * to an activity, invokes one method on its channel and prints the reply. Run it with
 *   mvn -q test -Dtest=Example -Dcall=<method> -Dargs='<JSON object of arguments>'
 */
package com.taldano.plugin.common

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playservices.AdvertisingIdService

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun main() {
        val json = JSONObject(System.getProperty("args") ?: "{}")
        val host = Host()
        println(host.call(System.getProperty("call"), json.keys().asSequence().associateWith { json.get(it) }))
        shadowOf(host.app).nextStartedActivity?.let { println("started ${it.toUri(0)}") }
    }
}

/** A success value, or an error's code and message. */
data class Reply(val value: Any?, val error: String? = null)

class Host {
    val app = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val advertisingIdService = AdvertisingIdService()
    private val messenger = BinaryMessenger()
    val plugin = CommonPlugin()
    /** Whether the last call replied before onMethodCall returned, that is, on the calling thread. */
    var repliedInCall = false

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.google.android.gms", "AdvertisingIdService"), advertisingIdService
        )
        plugin.apply {
            onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
            onAttachedToActivity(ActivityPluginBinding(activity))
        }
    }

    /**
     * Invokes method on the plugin's channel and idles the main looper until the reply comes, for
     * at most ten seconds. A reply off the main thread fails, as Flutter's channel refuses it.
     */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = CompletableFuture<Reply>()
        messenger.handlers["com.taldano.plugin/common"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer(Reply(result))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer(Reply(null, "$errorCode: $errorMessage"))
            }

            override fun notImplemented() {
                answer(Reply(null, "notImplemented"))
            }

            fun answer(value: Reply) {
                if (Looper.myLooper() == Looper.getMainLooper()) reply.complete(value)
                else reply.completeExceptionally(IllegalStateException("Replied off the main thread"))
            }
        })
        repliedInCall = reply.isDone
        val deadline = System.currentTimeMillis() + 10000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!reply.isDone && System.currentTimeMillis() < deadline)
        return reply.getNow(Reply(null, "no reply"))
    }
}
