/*
 * Describes one release choice, its language label, and whether it is current.
 */
package com.lanmeren.app.ui.player

data class DubbedReleaseOption(
    val title: String,
    val subjectId: String,
    val detailPath: String,
    val languageLabel: String,
    val isCurrent: Boolean,
)
