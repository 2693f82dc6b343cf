/*
 * Lifecycle states of a download, where a new DownloadItem starts as DOWNLOADING rather than
 * QUEUED.
 */
package com.lanmeren.app.data.download

enum class DownloadStatus {
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED,
    PAUSED
}
