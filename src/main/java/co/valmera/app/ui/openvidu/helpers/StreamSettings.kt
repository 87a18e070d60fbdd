package co.valmera.app.ui.openvidu.helpers

import android.content.Context

/** What the call publishes, and the size of the media area (the screen's). */
class StreamSettings(private val context: Context) {
    var isAudioPublishing = false
    var isVideoPublishing = false
    var width = 0
    var height = 0

    fun initialize() {
        val metrics = context.resources.displayMetrics
        width = metrics.widthPixels
        height = metrics.heightPixels
        reset()
    }

    fun reset() {
        isAudioPublishing = true
        isVideoPublishing = true
    }
}
