/*
 * Gson model of one catalog page, holding sections and banners plus paging fields that default
 * when absent.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class CatalogResponse(
    @SerializedName("sections") val sections: List<CatalogSection> = emptyList(),
    @SerializedName("banners") val banners: List<MovieItem> = emptyList(),
    @SerializedName("page") val page: Int? = 1,
    @SerializedName("page_size") val pageSize: Int? = null,
    @SerializedName("total_sections") val totalSections: Int? = null,
    @SerializedName("has_more") val hasMore: Boolean? = false
)
