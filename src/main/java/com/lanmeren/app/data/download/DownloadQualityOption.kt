/*
 * One selectable download choice, where the stream source may be null and the format defaults to
 * MP4.
 */
package com.lanmeren.app.data.download

import com.lanmeren.app.data.model.StreamSource

data class DownloadQualityOption(
    val resolutionLabel: String,
    val qualityTag: String,
    val streamSource: StreamSource?,
    val estimatedSize: String,
    val format: String = "MP4"
)
