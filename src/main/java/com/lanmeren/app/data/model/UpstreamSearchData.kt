/*
 * Gson model for search results, with subject lists and optional paging info.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * items and list are separate keys of the same element type, and either may be null independently.
 */
data class UpstreamSearchData(
    @SerializedName("items")
    val items: List<UpstreamSubject>? = null,
    @SerializedName("list")
    val list: List<UpstreamSubject>? = null,
    @SerializedName("pager")
    val pager: UpstreamPager? = null
)
