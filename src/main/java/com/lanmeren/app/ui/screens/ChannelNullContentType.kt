/*
 * Returns null for every channel, whatever channel is passed in.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.LiveChannel

// Default content type for grid items: none
class ChannelNullContentType : (LiveChannel) -> Unit? {
    override operator fun invoke(item: LiveChannel) = null
}
