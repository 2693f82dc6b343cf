/*
 * Turns a per-section key function into an index lookup over the given sections.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.CatalogSection

class SectionKeyProvider(
    private val key: (CatalogSection) -> Any,
    private val items: List<CatalogSection>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
