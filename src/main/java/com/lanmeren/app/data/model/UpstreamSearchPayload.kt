/*
 * Gson request body for a keyword search, asking for page 1 with 20 results unless told otherwise.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamSearchPayload(
    @SerializedName("keyword") val keyword: String,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("perPage") val perPage: Int = 20
)
