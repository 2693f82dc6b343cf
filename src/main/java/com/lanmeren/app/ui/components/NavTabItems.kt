/*
 * Adds one lazy-list item per NavTab, in declaration order, each drawn at full height and flagged
 * when it equals the selected tab.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal fun LazyListScope.navTabItems(
    selectedTab: NavTab,
    onTabSelected: (NavTab) -> Unit
) {
    items(NavTab.values()) { tab ->
        val isSelected = tab == selectedTab
        // Keying remember on the callback and the tab keeps the same click lambda across
        // recompositions until either one changes.
        val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
        NavTabItem(tab, isSelected, onClick, Modifier.fillMaxHeight())
    }
}
