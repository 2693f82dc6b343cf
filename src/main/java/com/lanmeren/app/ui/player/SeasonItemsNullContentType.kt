/*
 * Content-type function that ignores its item.
 */
package com.lanmeren.app.ui.player

// Default content type for lazy items: every item gets a null content type.
internal object SeasonItemsNullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type admits only null as a result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
