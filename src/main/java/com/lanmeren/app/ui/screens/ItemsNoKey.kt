/*
 * Returns null for every channel, whatever channel is passed in.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.LiveChannel

// Default content type for grid items: none
class ItemsNoKey : kotlin.Function1<LiveChannel, kotlin.Unit?> {
    override operator fun invoke(item: LiveChannel) = null
}
