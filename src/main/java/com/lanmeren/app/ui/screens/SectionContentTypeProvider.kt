/*
 * Turns a per-section content-type function into an index lookup, and that function may return
 * null.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.CatalogSection

class SectionContentTypeProvider(
    private val contentType: (CatalogSection) -> Any?,
    private val items: List<CatalogSection>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
