package co.valmera.app.ui.openvidu.helpers

import android.content.Context
import android.media.AudioManager

/** The call's audio route. Camera and video renderer are devices, not part of this code. */
class MediaController {
    private var audioManager: AudioManager? = null

    fun attachContext(context: Context) {
        audioManager = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
            mode = AudioManager.MODE_IN_COMMUNICATION
            isSpeakerphoneOn = true
        }
    }

    fun release() {
        audioManager?.apply {
            mode = AudioManager.MODE_NORMAL
            isSpeakerphoneOn = false
        }
        audioManager = null
    }
}
