/*
 * Holds one optional image URL, null when none is given.
 */
package com.lanmeren.app.data.model

data class ImageInfo(
    val url: String? = null
)
