/*
 * Runs a channel sync through the repository while isSyncing is raised, then reloads the list for
 * the current category and search text.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmeren.app.data.model.LiveChannel
import com.lanmeren.app.data.model.LiveTvCategory
import com.lanmeren.app.data.repository.LiveTvRepository

suspend fun syncAndLoadChannels(
    repository: LiveTvRepository,
    isSyncing: MutableState<Boolean>,
    activeCategory: MutableState<LiveTvCategory>,
    searchQuery: MutableState<String>,
    channels: MutableState<List<LiveChannel>>
) {
    isSyncing.value = true
    val result = repository.syncIptvOrgChannels()
    // Reload the visible list only when the sync succeeded
    if (result.isSuccess) {
        // On failure the list already shown is left unchanged.
        channels.value = repository.getChannels(activeCategory.value, searchQuery.value)
    }
    isSyncing.value = false
}
