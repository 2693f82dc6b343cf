/*
 * Defines the fixed, ordered set of navigation tabs, each with a display title and an optional
 * icon. Declaration order gives each tab its index, and that index is what the tab row and its
 * scrolling logic use.
 */
package com.lanmeren.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

enum class NavTab(val title: String, val icon: ImageVector? = null) {
    HOME("Home", Icons.Default.Home),
    MOVIES("Movies", Icons.Default.Movie),
    /**
     * Anime, Marvel and Short TV pass null, so these tabs have only a title to show.
     */
    ANIME("Anime", null),
    MARVEL("Marvel", null),
    SHORT_TV("Short TV", null),
    SERIES("Series", Icons.Default.Tv),
    HISTORY("Recents", Icons.Default.History),
    SEARCH("Search", Icons.Default.Search)
}
