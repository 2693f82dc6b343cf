/*
 * Adapts a per-channel key function to index lookup; an index outside items throws.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.LiveChannel

class ChannelKeyLookup(
    private val key: (LiveChannel) -> Any?,
    private val items: List<LiveChannel>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = key(items[index])
}
