/*
 * Player listener that passes every audio session id change to AudioBoostHelper.attachToSession,
 * so the helper is given each new session id.
 */
package com.lanmeren.app.ui.player

import androidx.media3.common.Player
import com.lanmeren.app.util.AudioBoostHelper

class AudioSessionListener(
    private val audioBoostHelper: AudioBoostHelper
) : Player.Listener {
    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        audioBoostHelper.attachToSession(audioSessionId)
    }
}
