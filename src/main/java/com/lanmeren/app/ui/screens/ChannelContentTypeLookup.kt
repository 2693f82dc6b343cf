/*
 * Adapts a per-channel content type function to index lookup, so index 2 yields
 * contentType(items[2]).
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.LiveChannel

class ChannelContentTypeLookup(
    private val contentType: (LiveChannel) -> Any?,
    private val items: List<LiveChannel>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
