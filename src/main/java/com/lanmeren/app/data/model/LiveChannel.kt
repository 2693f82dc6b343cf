/*
 * Describes one live TV stream; quality, language and description get defaults when omitted.
 */
package com.lanmeren.app.data.model

data class LiveChannel(
    val id: String,
    val name: String,
    val logoUrl: String,
    val streamUrl: String,
    val category: LiveTvCategory,
    val quality: String = "1080p",
    val language: String = "Hindi",
    val description: String = ""
)
