/*
 * Carries a stream lookup result: a resource flag, two source lists (sources and hls), an untyped
 * free_episodes value and an optional note.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class StreamResponse(
    @SerializedName("has_resource") val hasResource: Boolean = false,
    @SerializedName("sources") val sources: List<StreamSource> = emptyList(),
    @SerializedName("hls") val hls: List<StreamSource> = emptyList(),
    @SerializedName("free_episodes") val freeEpisodes: Any? = null,
    @SerializedName("note") val note: String? = null
)
