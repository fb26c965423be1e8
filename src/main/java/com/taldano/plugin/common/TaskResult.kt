package com.taldano.plugin.common

/**
 * What AlbumSaver, ImageCropper and WatermarkTask give back: the written file's path on success,
 * else the exception that stopped them.
 */
class TaskResult(val path: String?, val error: Exception? = null) {
    val isSuccess get() = error == null
}
