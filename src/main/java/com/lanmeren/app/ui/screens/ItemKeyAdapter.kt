/*
 * Turns a per-item key function into an index-based lookup over a fixed download list.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.download.DownloadItem

internal class ItemKeyAdapter(
    private val key: (DownloadItem) -> Any?,
    private val items: List<DownloadItem>,
) {
    operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
