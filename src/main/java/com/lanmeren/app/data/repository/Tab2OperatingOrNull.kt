/*
 * Same nullable pattern for nativeApi.getTabOperating with tab 2, so callers check for null rather
 * than handle exceptions.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.UpstreamOperatingResponse

internal suspend fun MovieRepository.tab2OperatingOrNull(): UpstreamOperatingResponse? =
    // Fetch the operating payload for tab 2; any failure yields null.
    runCatching { nativeApi.getTabOperating(2) }.getOrNull()
