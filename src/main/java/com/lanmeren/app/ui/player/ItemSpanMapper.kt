/*
 * Adapts a per-item lazy-grid span function to take an index, looking up `items[index]` and
 * passing the scope through unchanged.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.internal.Lambda

class ItemSpanMapper(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Lambda<GridItemSpan>(2),
    Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index outside `items` throws, as any `List` get does.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span.invoke(scope, items[index])
}
