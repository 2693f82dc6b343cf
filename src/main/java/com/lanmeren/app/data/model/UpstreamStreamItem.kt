/*
 * Gson model of one playable stream; every field is nullable, and resolutions is typed as Any, so
 * whatever JSON shape arrives is kept as Gson parses it.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamStreamItem(
    @SerializedName("format") val format: String? = null,
    @SerializedName("id") val id: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("resolutions") val resolutions: Any? = null,
    @SerializedName("size") val size: String? = null,
    @SerializedName("duration") val duration: Long? = null,
    @SerializedName("codecName") val codecName: String? = null
)
