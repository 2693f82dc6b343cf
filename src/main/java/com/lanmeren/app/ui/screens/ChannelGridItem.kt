/*
 * Renders one grid cell by index, marking the channel selected by id and passing ChannelCard a
 * click action.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanmeren.app.data.model.LiveChannel

class ChannelGridItem(
    private val items: List<LiveChannel>,
    private val selectedChannel: MutableState<LiveChannel?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        // Matching by id keeps a reloaded channel object selected; a null selection marks no card.
        val isSelected = selectedChannel.value?.id == channel.id
        // Click handler is kept across recompositions for the same channel
        val onClick = remember(channel) { SelectChannelAction(channel, selectedChannel) }
        ChannelCard(channel, isSelected, onClick)
    }
}
