/*
 * Stops playback on the wrapped audio session when Compose disposes the effect that returned this
 * object.
 */
package com.garnovo.postspeak.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.garnovo.postspeak.service.AudioSessionService

class AudioSessionDisposable(val audioSession: AudioSessionService) : DisposableEffectResult {

    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        audioSession.stopPlayback()
    }

}
