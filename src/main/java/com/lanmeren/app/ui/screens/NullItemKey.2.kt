/*
 * Key function that ignores its download item and always returns null.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.download.DownloadItem

internal object NullItemKey {
    operator fun invoke(item: DownloadItem): Any? {
        return null
    }
}
