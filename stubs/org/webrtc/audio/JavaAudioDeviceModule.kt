// Stand-in for org.webrtc's audio device module (see ../WebRtc.kt): it only carries its settings.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor(val sprzetoweAec: Boolean, val sprzetoweNs: Boolean) : AudioDeviceModule {
    class Builder internal constructor(private val kontekst: Context) {
        private var aec = false
        private var ns = false
        /**
         * Kept as given; WebRTC turns it off where unsupported.
         */
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { aec = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean) = apply { ns = use }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(aec, ns)
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}
