/*
 * Holds one saved playback position for a title and derives the values used for progress bars and
 * labels: the watched fraction, a finished flag, an episode label and the remaining time.
 */
package com.lanmeren.app.data.history

data class WatchHistoryItem(
    val subjectId: String,
    val detailPath: String,
    val title: String,
    val posterUrl: String,
    val season: Int = 1,
    val episode: Int = 1,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
    val isShortTv: Boolean = false
) {
    /**
     * For example, 30000 of 120000 ms gives 0.25; a zero or negative duration gives 0.
     */
    val progressRatio: Float
        get() = if (durationMs > 0L) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }

    /**
     * Counts as finished within the last 20 seconds, so a 600000 ms item is finished from 580000
     * ms onward.
     */
    val isFinished: Boolean
        get() = durationMs > 0L && positionMs >= (durationMs - 20_000L)

    val subtitle: String
        get() = if (isShortTv) {
            "Short TV • EP $episode"
        } else {
            // A season or episode of 0 or less falls back to "Movie".
            if (season > 0) {
                if (episode > 0) "S${season} • E${episode}" else "Movie"
            } else {
                "Movie"
            }
        }

    val formattedRemainingTime: String
        get() {
            val remainingMs = (durationMs - positionMs).coerceAtLeast(0L)
            val totalMinutes = (remainingMs / 1000) / 60
            // 5,430,000 ms left is 90 minutes, which gives "1h 30m left"; exactly 60 minutes stays
            // "60m left".
            if (totalMinutes > 60) {
                val hours = totalMinutes / 60
                val mins = totalMinutes % 60
                return "${hours}h ${mins}m left"
            }
            return "${totalMinutes}m left"
        }
}
