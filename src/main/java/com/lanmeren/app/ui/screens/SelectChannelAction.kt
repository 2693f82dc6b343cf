/*
 * Click callback that stores its captured channel as the selected one, replacing any earlier
 * selection.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmeren.app.data.model.LiveChannel

class SelectChannelAction(
    private val channel: LiveChannel,
    private val selectedChannel: MutableState<LiveChannel?>
) : () -> Unit {
    override operator fun invoke() {
        selectedChannel.value = channel
    }
}
