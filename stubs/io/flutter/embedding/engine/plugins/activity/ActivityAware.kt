/*
 * Stand-in for Flutter's embedding, which no registry serves: only what CommonPlugin uses.
 */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/** What the host hands an ActivityAware plugin: the activity it runs in. */
class ActivityPluginBinding(val activity: Activity)
