/*
 * Content type function that returns null for every item given.
 */
package com.lanmeren.app.ui.screens

internal object ShortTvScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
