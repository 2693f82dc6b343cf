/*
 * Key function that returns null for any item, whatever it is; a download item too.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.download.DownloadItem

object NullItemKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Nothing? = null

    operator fun invoke(item: DownloadItem): Any? {
        return null
    }
}
