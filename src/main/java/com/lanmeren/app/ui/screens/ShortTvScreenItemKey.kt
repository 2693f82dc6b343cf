/*
 * Turns a list index into the key computed for that item.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.CatalogSection

internal class ShortTvScreenItemKey(private val key: (CatalogSection) -> Any, private val items: List<CatalogSection>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
