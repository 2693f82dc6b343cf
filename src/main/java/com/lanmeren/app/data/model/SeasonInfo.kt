/*
 * Describes one season: the se and season_number values, a maxEp count and its episode list.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class SeasonInfo(
    @SerializedName("se") val se: Int = 1,
    @SerializedName("season_number") val seasonNumber: Int = 1,
    val maxEp: Int = 0,
    @SerializedName("episodes") val episodes: List<EpisodeInfo> = emptyList()
)
