/*
 * Holds a search result list, which is empty when the JSON has no items.
 */
package com.lanmeren.app.data.model

data class SearchResponse(
    val items: List<MovieItem> = emptyList()
)
