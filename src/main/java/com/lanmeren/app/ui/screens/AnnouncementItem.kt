/*
 * Shows an announcement banner as one padded lazy-list item, where dismissing it both flips the
 * caller's shared flag and records the dismissal through the config manager.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmeren.app.data.config.AnnouncementConfig
import com.lanmeren.app.data.config.AppConfigManager
import com.lanmeren.app.ui.components.AnnouncementBanner

@Composable
fun LazyItemScope.AnnouncementItem(
    config: AnnouncementConfig,
    isNoticeDismissed: MutableState<Boolean>
) {
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
        AnnouncementBanner(
            config,
            {
                // Writing the shared state lets whatever reads it recompose and hide the banner.
                isNoticeDismissed.value = true
                // An announcement with no id falls back to the key "notice", so all such
                // announcements share one dismissal key.
                AppConfigManager.dismissAnnouncement(config.id ?: "notice")
            }
        )
    }
}
