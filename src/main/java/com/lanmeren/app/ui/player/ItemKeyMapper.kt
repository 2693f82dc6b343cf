/*
 * Adapts a per-item key function to take a list index, passing `items[index]` to it.
 */
package com.lanmeren.app.ui.player

import kotlin.jvm.internal.Lambda

class ItemKeyMapper(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
