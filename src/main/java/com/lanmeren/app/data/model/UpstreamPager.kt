/*
 * Paging metadata for search results; totalCount stays null when the key is omitted.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamPager(
    @SerializedName("totalCount")
    val totalCount: Int? = null
)
