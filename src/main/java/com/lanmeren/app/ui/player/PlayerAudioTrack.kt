/*
 * Describes one audio track by group and track index, language, name and selection.
 */
package com.lanmeren.app.ui.player

data class PlayerAudioTrack(
    val groupIndex: Int,
    val trackIndex: Int,
    val languageCode: String,
    val displayName: String,
    val isSelected: Boolean,
)
