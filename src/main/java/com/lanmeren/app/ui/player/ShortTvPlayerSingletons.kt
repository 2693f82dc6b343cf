/*
 * Holds seven composable lambdas as top-level values, each created once and each only calling one
 * short-TV piece, so callers can pass a stable instance into composable slots.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

/**
 * Only retryEpisodeLabel takes a RowScope receiver, so it fits only slots whose content runs
 * inside a Row.
 */
internal val retryEpisodeLabel: @Composable RowScope.() -> Unit = { shortTvRetryEpisodeLabel() }

internal val episodesSheetDragHandle: @Composable () -> Unit = { shortTvEpisodesSheetDragHandle() }

internal val episodesSheetCloseIcon: @Composable () -> Unit = { shortTvEpisodesSheetCloseIcon() }

internal val qualitySheetDragHandle: @Composable () -> Unit = { ShortTvQualitySheetDragHandle() }

internal val qualitySheetCloseIcon: @Composable () -> Unit = { ShortTvQualitySheetCloseIcon() }

internal val sheetDragHandle: @Composable () -> Unit = { ShortTvSheetDragHandle() }

internal val playerCloseIcon: @Composable () -> Unit = { ShortTvPlayerCloseIcon() }
