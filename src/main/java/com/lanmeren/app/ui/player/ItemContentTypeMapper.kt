/*
 * Adapts a per-item content type function to take a list index; a null result passes straight
 * through.
 */
package com.lanmeren.app.ui.player

import kotlin.jvm.internal.Lambda

class ItemContentTypeMapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
