/*
 * Suspends while the tab row animates toward the selected tab's position.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.lazy.LazyListState

// Keeps the selected tab in view on narrow screens, leaving one tab visible before it.
internal suspend fun scrollToSelectedTab(
    selectedTab: NavTab,
    isWideScreen: Boolean,
    listState: LazyListState
) {
    // The index comes from enum declaration order, so it matches the row only if the row lists
    // NavTab.values().
    val index = NavTab.values().indexOf(selectedTab)
    if (index >= 0 && !isWideScreen) {
        // Example: SERIES at index 5 scrolls to item 4, while HOME at index 0 is clamped to 0
        // rather than -1.
        listState.animateScrollToItem(maxOf(0, index - 1))
    }
}
