/*
 * A key function that ignores its argument and always returns null.
 */
package com.lanmeren.app.ui.player

import kotlin.jvm.internal.Lambda

object DefaultItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
