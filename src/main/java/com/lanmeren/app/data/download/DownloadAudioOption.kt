package com.lanmeren.app.data.download

/**
 * Represents an audio/language option for downloading.
 */
data class DownloadAudioOption(
    val languageLabel: String,
    val subjectId: String,
    val detailPath: String,
    val isDefault: Boolean = false
)
