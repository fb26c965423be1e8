/*
 * Stand-in for Flutter's method channels, which no registry serves: only what CommonPlugin uses.
 * The host reaches a plugin through the handler that its channel registered with the messenger.
 */
package io.flutter.plugin.common

/** The engine's side of the channels: each channel's handler, by the channel's name. */
class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
}

/** One call from Dart: the method's name and its arguments, a map of named values. */
class MethodCall(val method: String, val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The one reply a call gets. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
