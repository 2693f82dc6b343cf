/*
 * Gson wrapper for a search reply; fields missing from the JSON default to code 0 and null data.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamSearchResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("data") val data: UpstreamSearchData? = null
)
