/*
 * Gson-mapped episode record exposing a single display title.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class EpisodeInfo(
    @SerializedName("ep") val ep: Int = 1,
    @SerializedName("episode_number") val episodeNumber: Int = 1,
    @SerializedName("title") val title: String? = null,
    @SerializedName("name") val name: String? = null
) {
    /**
     * Tries title, then name, then "Episode " plus ep (ep 3 gives "Episode 3"); episodeNumber is
     * not consulted.
     */
    val displayTitle: String get() = title ?: name ?: "Episode $ep"
}
