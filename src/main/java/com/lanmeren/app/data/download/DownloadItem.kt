/*
 * Holds one download record: fixed metadata about the title, its source URL and its target file,
 * plus mutable status, progress, byte counts and speed that are updated in place while the
 * transfer runs. Getters derive a kind label and a display size from these fields.
 */
package com.lanmeren.app.data.download

import java.util.Locale

data class DownloadItem(
    val id: String,
    val subjectId: String,
    val detailPath: String,
    val title: String,
    val posterUrl: String,
    val season: Int = 0,
    val episode: Int = 0,
    val episodeTitle: String = "",
    val quality: String = "1080p",
    val audioTrack: String = "Original",
    val downloadUrl: String,
    val referer: String? = null,
    val localFilePath: String,
    var downloadId: Long = -1L,
    var status: DownloadStatus = DownloadStatus.DOWNLOADING,
    var progress: Int = 0,
    var totalBytes: Long = 0,
    var downloadedBytes: Long = 0,
    var downloadSpeed: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val isShortTv: Boolean = false
) {
    /**
     * Any positive season or episode makes the item a non-movie, and a short TV item is never a
     * movie even at season and episode zero.
     */
    val isMovie: Boolean get() = !isShortTv && season <= 0 && episode <= 0

    val subtitle: String get() = when {
        isShortTv -> "Short TV • Episode $episode"
        season > 0 && episode > 0 -> "Season $season • Episode $episode"
        else -> "Full Movie"
    }

    // Falls back to the downloaded byte count while the total size is unknown
    val formattedSize: String get() {
        val b = if (totalBytes > 0) totalBytes else downloadedBytes
        if (b <= 0) return "0 MB"
        val mb = b / (1024.0 * 1024.0)
        // Example: 1,610,612,736 bytes is 1536 MB, which is at least 1024, so it shows as 1.5 GB,
        // while 524,288,000 bytes shows as 500 MB.
        return if (mb >= 1024) String.format(Locale.US, "%.1f GB", mb / 1024.0)
               else String.format(Locale.US, "%.0f MB", mb)
    }
}
