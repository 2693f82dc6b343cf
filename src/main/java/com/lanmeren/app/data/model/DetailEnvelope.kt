/*
 * Wraps a detail reply as a numeric code plus an optional DetailData payload.
 */
package com.lanmeren.app.data.model

data class DetailEnvelope(val code: Int = 0, val data: DetailData? = null)
