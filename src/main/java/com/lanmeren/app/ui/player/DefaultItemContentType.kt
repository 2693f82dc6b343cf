/*
 * Gives every item a null content type, so all items share one type.
 */
package com.lanmeren.app.ui.player

internal object DefaultItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
