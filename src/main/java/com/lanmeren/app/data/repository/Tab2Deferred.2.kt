/*
 * Fetches operating data for upstream tab 2, returning null on any throwable.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.UpstreamOperatingResponse

suspend fun MovieRepository.tab2Deferred(): UpstreamOperatingResponse? {
    return try { nativeApi.getTabOperating(2) } catch (_: Throwable) { null }
}
