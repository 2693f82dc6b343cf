/*
 * Categories for grouping live channels, each value carrying a display label and an emoji icon.
 */
package com.lanmeren.app.data.model

enum class LiveTvCategory(val displayName: String, val iconEmoji: String) {
    ALL("All Channels", "✨"),
    SPORTS("Sports & Cricket", "🏏"),
    NEWS("News", "📰"),
    MUSIC("Music", "🎵"),
    ENTERTAINMENT("Entertainment", "🍿"),
    MOVIES("Movies", "🎬")
}
