/*
 * Turns a per-item content-type function into an index-based lookup over a fixed download list.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.download.DownloadItem

internal class ItemContentTypeAdapter(
    private val contentType: (DownloadItem) -> Any?,
    private val items: List<DownloadItem>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
